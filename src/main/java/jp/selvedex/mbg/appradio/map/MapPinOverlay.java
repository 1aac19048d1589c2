/*
 * Shows map pins on a MapView, lets the user long-press a pin and drag it elsewhere, and plays
 * drop-in animations for placed pins. Items live in mapOverlays, and each change to it is followed
 * by populate() so ItemizedOverlay re-reads them through size() and createItem(). Unless a drag is
 * underway, touches go to a GestureDetector whose onLongPress lifts a hit pin out of the list into
 * a floating ImageView. ACTION_MOVE keeps that image under the finger and ACTION_UP turns it back
 * into an item. Dragging needs setDragPinImage first, and pintype decides whether
 * startPinAnimation drops one pin or all search results.
 */
package jp.selvedex.mbg.appradio.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import jp.selvedex.mbg.appradio.map.view.PinBubbleView;
import jp.selvedex.mbg.pioneerkit.common.ExtScreenHelper;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

class MapPinOverlay extends ItemizedOverlay<OverlayItem> implements GestureDetector.OnDoubleTapListener,
                GestureDetector.OnGestureListener {
        /**
         * Values for pintype: type_Search fits the map to every item and animates them all, while
         * type_DropPin animates only the first item.
         */
        public static final int type_Search = 1;
        public static final int type_DropPin = 2;
        
        /**
         * Backing list for the overlay, read by createItem and size, so populate() has to follow
         * any add or removal for the drawn pins to match it.
         */
        protected ArrayList<OverlayItem> mapOverlays    = new ArrayList<OverlayItem>();
        protected MapView mMapView;
        protected MapController mMapController;
        protected Context mContext;  
        protected Drawable mmarker  = null;
        protected ImageView mdragImage = null;
        protected ArrayList<PinBubbleView.PinTapListener> pinTapListener = new ArrayList<PinBubbleView.PinTapListener>();
        /**
         * Half the marker width and its full height, set in setDragPinImage. Subtracting them from
         * a point turns a bottom-center anchor into the image's top-left margin.
         */
        protected int xDragImageOffset = 0;
        protected int yDragImageOffset = 0;
        /**
         * Offset from the pressed item's screen anchor to the finger at pickup. It is kept for the
         * whole drag so the pin does not jump, and it is subtracted again when the drop pixel is
         * turned back into a GeoPoint.
         */
        protected int xDragTouchOffset = 0;
        protected int yDragTouchOffset = 0;
        /**
         * Item lifted by a long press. While non-null it is out of mapOverlays, and mlongtouch
         * stays true until the drop clears both.
         */
        protected OverlayItem inDrag = null;
        protected boolean mlongtouch = false;
        protected GestureDetector mGesture = new GestureDetector(this);
        /**
         * Stays false until setDragPinImage, so without a drag image no pin can be picked up or
         * dropped.
         */
        protected boolean mmoveable = false;
        protected int pintype = type_Search;
        protected RelativeLayout mRelativeLayout;
        /**
         * Number of search-pin animations still running. Each end decrements it, and the one that
         * reaches zero hides the layout.
         */
        protected int searchcount = 0;
        
        /**
         * boundCenterBottom anchors the marker at its bottom center, so a pin's tip sits on its
         * GeoPoint; populate() then registers the still-empty list.
         */
        public MapPinOverlay(Drawable marker, MapView mapview, Context c) {
                super(boundCenterBottom(marker));
                mContext = c;
                mMapView = mapview;
                mMapController = mMapView.getController();
                mmarker = marker;
                this.populate();
        }
       

        /**
         * onTap calls listeners in insertion order, so a listener added twice fires twice.
         */
        public void addPinTapListener(PinBubbleView.PinTapListener listener) {
            pinTapListener.add(listener);
        }
        
        /**
         * Needs AndroidStyleMainMapActivity.getInstance() to return an activity whose layout holds
         * relativeLayoutPin, which hosts the drag image. It also switches pintype to type_DropPin.
         */
        public void setDragPinImage(ImageView image) {
            mdragImage = image;
            
            xDragImageOffset = mmarker.getIntrinsicWidth()/2;
            yDragImageOffset = mmarker.getIntrinsicHeight();
            mmoveable = true;
                
            AndroidStyleMainMapActivity androidMainmap = AndroidStyleMainMapActivity.getInstance();
            
            mRelativeLayout = (RelativeLayout)androidMainmap.findViewById(R.id.relativeLayoutPin);
            pintype = type_DropPin;
        }
        
        public void setSearchType(int type) {
            pintype = type;
        }
        
        //
        // ItemizedOverlay
        //
        
        @Override
        protected OverlayItem createItem(int i) {
                return mapOverlays.get(i);
        }

        @Override
        public int size() {
                return mapOverlays.size();
        }
        
        
        public void addOverlay(OverlayItem overlay) {
                mapOverlays.add(overlay);
                this.populate();
        }
        
        public void clearOverlay(){
            mapOverlays.clear();
                this.populate();
        }
        

        //
        // Listener
        //
        
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {                        
            int x = (int)event.getX();
            int y = (int)event.getY();
            ExtScreenHelper.ExtLog_Debug( "onTouchEvent :" + event);
            
            int action = event.getAction();
            
            // Returning true consumes the move, so the map does not pan while a pin is dragged.
            if(mmoveable && mlongtouch && action == MotionEvent.ACTION_MOVE && inDrag != null) {
                setDragImagePosition(x,y);
                return true;
            } else if(mmoveable && action == MotionEvent.ACTION_UP && inDrag != null) {
                
                // On release the finger point minus the pickup offset becomes the new anchor. For
                // example, a release at (300,420) with offset (10,-10) puts the pin's tip on the
                // map point under pixel (290,430).
                mdragImage.setVisibility(View.GONE);

                GeoPoint pt = mMapView.getProjection().fromPixels(x  - xDragTouchOffset,
                        y -  yDragTouchOffset);
                // The original was removed in onLongPress, so adding a new item with the same
                // title and snippet moves the pin rather than copying it.
                OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(),
                        inDrag.getSnippet());
                mapOverlays.add(toDrop);
                this.populate();
                inDrag = null;
                mlongtouch = false;
                return true;
            } else {
                // Outside a drag the detector's result is returned to the map, and every callback
                // below except onLongPress returns false.
                return mGesture.onTouchEvent(event);
            }
        }
        
        /**
         * The detector passes the down event that began the press, so the ACTION_DOWN check holds.
         * Each item's GeoPoint is projected to pixels, the touch is hit-tested relative to that
         * point against the marker, and the first hit is lifted.
         */
        public void onLongPress(MotionEvent e) {
            int action = e.getAction();
            
            int x = (int)e.getX();
            int y = (int)e.getY();
            
            if(mmoveable && action == MotionEvent.ACTION_DOWN) {
                for( OverlayItem item : mapOverlays) {
                    Point p = new Point(0,0);
                    
                    mMapView.getProjection().toPixels(item.getPoint(), p);
                    
                    if (hitTest(item, mmarker, x-p.x, y-p.y)) {
                        inDrag = item;
                        // The break right after this removal ends the loop before the iterator
                        // advances, which would otherwise throw ConcurrentModificationException.
                        mapOverlays.remove(inDrag);
                    
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);                
                    
                        // The layout is emptied so it holds only the drag image, and it stays
                        // invisible until setDragImagePosition has placed that image.
                        mRelativeLayout.removeAllViews();
                        mRelativeLayout.addView(mdragImage, params);
                        mRelativeLayout.setVisibility(View.INVISIBLE);

                        xDragTouchOffset = x-p.x;
                        yDragTouchOffset = y-p.y;
                    
                        setDragImagePosition(x,y);
                        
                        mlongtouch = true;
                        
                        populate();
                        break;
                    }
                }                
            }
            
            
        }
        
        /**
         * Needs mdragImage already inside mRelativeLayout so its params are RelativeLayout ones.
         * Example with a 40x60 marker, touch (200,300) and item anchor (190,310): the offset is
         * (10,-10) and the margins are (200-20-10, 300-60+10) = (170,250). That keeps the image's
         * bottom center on (190,310).
         */
        protected void setDragImagePosition(int x,int y) {
            RelativeLayout.LayoutParams lp;
            lp = (RelativeLayout.LayoutParams) mdragImage.getLayoutParams();
            lp.setMargins(x-xDragImageOffset - xDragTouchOffset,
                y-yDragImageOffset - yDragTouchOffset, 0,0);              
            
            mdragImage.setLayoutParams(lp);
            mdragImage.setVisibility(View.VISIBLE);
            
            mRelativeLayout.setVisibility(View.VISIBLE);
        }
        
        
        /**
         * These gesture callbacks do nothing and return false, leaving those touches to the map.
         */
        public void onShowPress(MotionEvent e) {   
            
            
        }

        public boolean onSingleTapUp(MotionEvent e) {
            
        	 
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
        
        
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
            return false;
        }
        
        
        //
        // Animation
        //
        
        protected void zoomInBounds() {
            
            // Bounding box of all items in E6 microdegree units. An empty list leaves these start
            // values in place, and get(0) below then throws IndexOutOfBoundsException.
            int minLatitude = Integer.MAX_VALUE;                    
            int minLongitude = Integer.MAX_VALUE;                    
            int maxLatitude = Integer.MIN_VALUE;                    
            int maxLongitude = Integer.MIN_VALUE;    
            
            // For example, items at latitudes 35,680,000 and 35,690,000 give a latitude span of
            // 10,000 for zoomToSpan.
            for (OverlayItem item : mapOverlays) {
                minLatitude = Math.min(item.getPoint().getLatitudeE6(),    minLatitude);
                minLongitude = Math.min(item.getPoint().getLongitudeE6(), minLongitude);
                maxLatitude = Math.max(item.getPoint().getLatitudeE6(),    maxLatitude);
                maxLongitude = Math.max(item.getPoint().getLongitudeE6(),    maxLongitude);
            }                
    
            // zoom to span
            mMapController.zoomToSpan(Math.abs(minLatitude - maxLatitude),
                Math.abs(minLongitude - maxLongitude));
            // animate to the first point
            mMapController.animateTo(new GeoPoint(
                mapOverlays.get(0).getPoint().getLatitudeE6(),
                mapOverlays.get(0).getPoint().getLongitudeE6()));
        }
        
        /**
         * Both branches stretch relativeLayoutPin over its parent so temporary pin views can fall
         * anywhere on screen. Pin positions come from the main activity's mapView projection.
         */
        public void startPinAnimation() {
            if(pintype == type_DropPin) {
                GeoPoint point = mapOverlays.get(0).getPoint();            
            
                final AndroidStyleMainMapActivity androidMainmap = AndroidStyleMainMapActivity.getInstance();
            
                final RelativeLayout mDroplayout = (RelativeLayout)androidMainmap.findViewById(R.id.relativeLayoutPin);
            
                Drawable pinDraw = androidMainmap.getResources().getDrawable(R.drawable.search_pin);
                // Example with a 30x50 pin and a point at pixel (240,400): x stays at 225 and y
                // falls from 0 to 352, so the pin's bottom lands at 402.
                int pintailfdistance = pinDraw.getIntrinsicHeight() - 2;
                int pinhalfwidth = pinDraw.getIntrinsicWidth() / 2;
            
                final ImageView locPin = new ImageView(androidMainmap);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);                

                ViewGroup.LayoutParams parentParams = mDroplayout.getLayoutParams();   
                parentParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
                parentParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
                mDroplayout.setLayoutParams(parentParams);
            
                mDroplayout.setVisibility(View.VISIBLE);
                mDroplayout.addView(locPin, params);
                locPin.setBackgroundResource(R.drawable.search_pin);
            
                Point pt = new Point();
                androidMainmap.mapView.getProjection().toPixels(point, pt);
            
                // Offsets are relative to the view's own position, which is the layout's top-left
                // because its params set no rules or margins.
                TranslateAnimation ta = new TranslateAnimation(
                    pt.x-pinhalfwidth,pt.x-pinhalfwidth,0,pt.y-pintailfdistance);
            
                ta.setDuration(500);
                ta.setRepeatCount(0);            
            
                mDroplayout.bringToFront();                

                locPin.startAnimation(ta);
                // The falling view is only temporary; when it ends the layout is emptied and
                // hidden, the map layer is redrawn and the drop button is enabled again.
                ta.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        mDroplayout.removeAllViews();
                        mDroplayout.setVisibility(View.GONE);
                    
                        androidMainmap.setLayerDrawFlag(2);
                        androidMainmap.drawMapLayer();
                    
                        ImageButton im = (ImageButton)androidMainmap.findViewById(R.id.drop_pin_btn);
                        im.setEnabled(true);
                    }
                
                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }                
                });            
            } else if(pintype == type_Search) {                
                final AndroidStyleMainMapActivity androidMainmap = AndroidStyleMainMapActivity.getInstance();
                final RelativeLayout mDroplayout = (RelativeLayout)androidMainmap.findViewById(R.id.relativeLayoutPin);
                mDroplayout.removeAllViews();
                mDroplayout.setVisibility(View.VISIBLE);
                
                ViewGroup.LayoutParams parentParams = mDroplayout.getLayoutParams();
                parentParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
                parentParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
                mDroplayout.setLayoutParams(parentParams); 

                Drawable pinDraw = androidMainmap.getResources().getDrawable(R.drawable.search_pin);
                int pintailfdistance = pinDraw.getIntrinsicHeight() - 2;
                int pinhalfwidth = pinDraw.getIntrinsicWidth() / 2;            
                
                // This is set before any animation starts so each listener counts down from the
                // full number. With three results the count goes 3, 2, 1, 0, and cleanup runs only
                // at the third end.
                searchcount = mapOverlays.size(); 

                zoomInBounds();
                
                for(int i = 0 ; i < mapOverlays.size() ; i++) {                                                                             
                    
                    GeoPoint point = mapOverlays.get(i).getPoint();            
                
                    final ImageView locPin = new ImageView(androidMainmap);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);                

                    mDroplayout.addView(locPin, params);
                    locPin.setBackgroundResource(R.drawable.search_pin);
                
                    Point pt = new Point();
                    androidMainmap.mapView.getProjection().toPixels(point, pt);
                                                                                                
                    TranslateAnimation ta = new TranslateAnimation(
                        pt.x - pinhalfwidth,pt.x - pinhalfwidth,0,pt.y-pintailfdistance);
                
                    ta.setDuration(500);
                    ta.setRepeatCount(0);            
                                    
                    locPin.startAnimation(ta);
                    ta.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {

                            searchcount--;
                            
                            if(searchcount == 0 ) {
                                mDroplayout.removeAllViews();
                                mDroplayout.setVisibility(View.GONE);
                                
                                androidMainmap.setLayerDrawFlag(4);
                                androidMainmap.drawMapLayer();
                            }
                        }
                    
                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }                
                    });
                }                
            }

        }
        
        //
        // ItemizedOverlay
        //
        
        @Override
        protected boolean onTap(int index) {
            // Every registered listener receives the tapped item before ItemizedOverlay's own tap
            // handling runs and supplies the return value.
            if (mapOverlays.size() <= 0) {
                return false;
            }
            
            OverlayItem item = mapOverlays.get(index);
            int i = 0;
            for(;i < pinTapListener.size() ; i++)
                pinTapListener.get(i).onTap(item);
            
            return super.onTap(index);
        }
        
        @Override
        public void draw ( Canvas canvas , MapView mapView , boolean shadow ) {
            // Skipping the shadow pass draws each marker once, without a shadow.
            if(shadow)
                return;
            
            super.draw(canvas, mapView, shadow);
        }                
}
