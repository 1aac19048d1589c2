/*
 * Popup bubble for the map that starts hidden and holds a title and an image inflated from a
 * layout chosen by screen resolution. showMsg sets the title, works out its maximum width from the
 * resolution code, makes the bubble visible and calls the VisibilityChangeListener's onShow;
 * hideMsg hides it and calls onHide. Taps on the bubble and on its image go to the
 * GestureLisenter. Both listeners are set and read while holding the view's own lock.
 */
package jp.selvedex.mbg.appradio.map.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.DensityUtil;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.ScreenInfo;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class PopBaseView extends RelativeLayout {
	private ViewGroup m_objBubble = null;
	private TextView	m_objTitle = null;
	private ImageView  m_objImg = null;
	private VisibilityChangeListener m_objStatusListener = null;
	private GestureLisenter m_objActionListener = null;
	

    public interface GestureLisenter {
        public void onTap();
        public void onTapOnImage();
    }
	
	public interface VisibilityChangeListener {
		public void onHide();
		public void onShow();
	};
	
	public PopBaseView(Context context) {
		super(context);

		// Stays hidden until showMsg is called.
		this.setVisibility(View.GONE);
        
        // Code 0 and any unlisted code both use map_bubble.
        if(ScreenInfo.SCREEN_RESOULUTION == 0){
			m_objBubble = (ViewGroup)View.inflate(context, R.layout.map_bubble, null);
		}else if(2 == ScreenInfo.SCREEN_RESOULUTION){
			m_objBubble = (ViewGroup)View.inflate(context, R.layout.map_bubble_960, null);
		}else if(3 == ScreenInfo.SCREEN_RESOULUTION){
			m_objBubble = (ViewGroup)View.inflate(context, R.layout.map_bubble_1280, null);
		}else if(4 == ScreenInfo.SCREEN_RESOULUTION){
			m_objBubble = (ViewGroup)View.inflate(context, R.layout.map_bubble_1184, null);
		}else{
			m_objBubble = (ViewGroup)View.inflate(context, R.layout.map_bubble, null);
		}
        m_objTitle = (TextView)m_objBubble.findViewById(R.id.bubble_title);
        m_objImg = (ImageView)m_objBubble.findViewById(R.id.bubble_image);
        
        DensityUtil m_DensityUtils = new DensityUtil();        
        // Overwrites the global resolution code after the layout above was already chosen with the
        // earlier value; showMsg and any view built later read the new value.
        ScreenInfo.SCREEN_RESOULUTION = m_DensityUtils.getDefaultDisplay(context);
      
        
        addView(m_objBubble);
        
        // Taps go straight to the listener from setGestureLisenter, so it has to be set before the
        // bubble can be tapped.
        m_objBubble.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				m_objActionListener.onTap();
			}
        });
        
        m_objImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				m_objActionListener.onTapOnImage();
			}
        });
	}

    public void setVisibilityListener (VisibilityChangeListener listener) {
        // Locks on this so the assignment pairs with the locked reads in showMsg and hideMsg.
        synchronized (this) {
            m_objStatusListener = listener;
        }
    }

    public void setGestureLisenter(GestureLisenter listener) {
        synchronized (this) {
            m_objActionListener = listener;
        }
    }
    
    public void setImageVisibility(int nIsShow) {
        // The instanceof test is true whenever m_objImg is non-null, so it serves as a null check.
        if (m_objImg instanceof View) {
            m_objImg.setVisibility(nIsShow);
        }
    }

    public void showMsg (String strTitle, String strSubtitle) {
        // A null or empty title hides the title line, but the bubble itself is still shown.
        if (strTitle != null && 0 < strTitle.length()) {
            m_objTitle.setText(strTitle);
            m_objTitle.requestLayout();
            m_objTitle.setVisibility(View.VISIBLE); 
            
            // The maximum width is the screen width for the code, minus the image's intrinsic
            // width, minus 20; for example, code 2 with a 40-pixel drawable gives 960 - 40 - 20 =
            // 900. Code 4 and unknown codes use 854. The image must have a drawable.
            switch(ScreenInfo.SCREEN_RESOULUTION) {
                case 0: {
                    m_objTitle.setMaxWidth(800 - m_objImg.getDrawable().getIntrinsicWidth() - 20);
                }
                break;

                case 1: {
                	m_objTitle.setMaxWidth(854 - m_objImg.getDrawable().getIntrinsicWidth() - 20);
                }
                break;
                
                case 2: {
                	m_objTitle.setMaxWidth(960 - m_objImg.getDrawable().getIntrinsicWidth() - 20);
                }
                break;

                case 3: {
                	m_objTitle.setMaxWidth(1280 - m_objImg.getDrawable().getIntrinsicWidth() - 20);
                }
                break;

                default: {
                	m_objTitle.setMaxWidth(854 - m_objImg.getDrawable().getIntrinsicWidth() - 20);
                }
                break;
            }
            
        }
        else {
        	m_objTitle.setVisibility(View.GONE);
        }
        
        this.requestLayout();
        this.setVisibility(View.VISIBLE);
        // The image is made visible on every show, even if setImageVisibility hid it before.
        setImageVisibility(View.VISIBLE);
        
        synchronized (this) {
        	// The instanceof test also works as a null check, and the listener runs while the lock
        	// is held.
        	if (m_objStatusListener instanceof VisibilityChangeListener) {
        		m_objStatusListener.onShow();
        	} 
        }
    }
    
    public void hideMsg () {
    	// Only the visibility changes; the title and image keep their state for the next showMsg.
    	this.setVisibility(View.GONE);    
    	
    	synchronized (this) {
        	if (m_objStatusListener instanceof VisibilityChangeListener) {
        		m_objStatusListener.onHide();
        	}           
        }
    }
}
