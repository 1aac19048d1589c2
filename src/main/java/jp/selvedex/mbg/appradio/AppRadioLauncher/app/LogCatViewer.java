/*
 * Shows log lines buffered by SDKStateManager in a scrolling text view and keeps that view
 * updated. onCreate drains the shared list once, scrolls to the bottom and starts a background
 * HandlerThread whose runnable polls the same list every second and hands any lines to the UI
 * thread; onCertifiedResult performs the same drain when called. Each drain joins the lines with
 * no separator, replaces the whole text, then empties the list so later drains see only lines
 * added since. onDestroy stops the thread and removes the pending runnable.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

public class LogCatViewer extends BaseActivity {

	private TextView tv = null;
	private ScrollView scrollView;
	
	/**
	 * Created in startRenewThread and quit in stopRenewThread; the handler below is built on this
	 * thread's looper, so the thread must exist first.
	 */
	private HandlerThread 	mRenewLogThread = null;			/* Logcatリフレッシュ用スレッド	*/
	private Handler			mRenewLogEventHandler = null;	/* Logcat用フレッシュ用ハンドル		*/
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logcatviewer);

		((AppRadiaoLauncherApp) this.getApplicationContext()).add(this);
		StringBuilder str = new StringBuilder();
		
		this.tv = (TextView) findViewById(R.id.logcatviewer);
		
		// A null list means there is no log buffer, so the else branch calls the GateWayConnect
		// start method instead of showing text.
		List<String> logcat = SDKStateManager.pgetLogcat();
		if (logcat != null) {
			for (int i = 0; i < logcat.size(); i++) {
				str.append(logcat.get(i));
			} 
			// Emptying the shared list after copying keeps the same lines from being appended
			// again on the next refresh.
			logcat.removeAll(logcat);
			
		}else
		{
			GateWayConnect.startPioneerKit(getApplicationContext());
		}
		
		// str is never null here; an empty builder leaves the layout's own text in place.
		if (str != null  && str.length() !=0) {	
			this.tv.setText(str.toString());
		}
		this.scrollView = (ScrollView)findViewById(R.id.scrollViewLogcat);
		// Posting the scroll lets it run after the new text is laid out, so fullScroll reaches the
		// real end.
		scrollView.post(new Runnable() {     
			   public void run() {
			        scrollView.fullScroll(ScrollView.FOCUS_DOWN);     
			   }     
		});  
		
		startRenewThread();
	}

@Override
	public void onCertifiedResult(boolean result){	
		StringBuilder str = new StringBuilder();

		// Unlike the periodic tick, an empty but non-null list here still replaces the text with
		// an empty string.
		List<String> logcat = SDKStateManager.pgetLogcat();
		if (logcat != null) {
			for (int i = 0; i < logcat.size(); i++) {
				str.append(logcat.get(i));
			} 
			
			this.tv.setText(str.toString());

			logcat.removeAll(logcat);
		}
		scrollView.post(new Runnable() {     

			   public void run() {     
			        scrollView.fullScroll(ScrollView.FOCUS_DOWN);     
			   } 
	    });  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((AppRadiaoLauncherApp) this.getApplicationContext()).remove(this);
		stopRenewThread();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


	//	Start thread for Log refresh
	public void startRenewThread(){
		// Each null check lets a repeat call reuse the running thread and handler instead of
		// starting a second poll loop.
		if (null == mRenewLogThread)
		{
			mRenewLogThread = new HandlerThread("RenewLogSts");
			mRenewLogThread.start();
		}
		if (null == mRenewLogEventHandler)
		{
			mRenewLogEventHandler = new Handler(mRenewLogThread.getLooper());
			// First posted 1000 ms after start; the runnable then reposts itself every 1000 ms.
			mRenewLogEventHandler.postDelayed(mRenewLogRunnable, 1000);
		}		
	}
	
	//	Stop thread for Log refresh
	public void stopRenewThread()
	{
		if (mRenewLogThread != null)
		{
			mRenewLogThread.quit();
			mRenewLogThread = null;
		}
		
		// Setting mRenewLogEventHandler to null is what stops the runnable from reposting itself,
		// since it reads this field on each tick.
		if (mRenewLogEventHandler != null)
		{
			mRenewLogEventHandler.removeCallbacks(mRenewLogRunnable);
			mRenewLogEventHandler = null;			
		}
	}

 
    private Runnable mRenewLogRunnable = new Runnable() {
        @Override
        public void run() {
        	// Copying the field into a local means the null check and the post use the same
        	// handler even if stopRenewThread clears the field in between.
        	Handler handler = mRenewLogEventHandler;
        	if (handler != null) {
        		handler.postDelayed(this, 1000);
        	}
	        // ログ画面更新
    		// 更新スレッドから(non-UI) Viewの更新(UI)に、スレッドをスイッチ
        	final List<String> logcat = SDKStateManager.pgetLogcat();
        	// The list is read on the worker thread, but the copying, display and clearing run on
        	// the UI thread, so the TextView is touched only from the main thread.
        	runOnUiThread(new Runnable() {
				public void run() {
					// A tick with no new lines keeps the text shown.
					if (logcat == null || logcat.isEmpty())
						return;
					StringBuilder str = new StringBuilder();
					
					if (logcat != null) {
						for (int i = 0; i < logcat.size(); i++) {
							str.append(logcat.get(i));
						} 
						
						tv.setText(str.toString());
				
						logcat.removeAll(logcat);
					}
					scrollView.post(new Runnable() {
						
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			});
        
        }
    };
}
