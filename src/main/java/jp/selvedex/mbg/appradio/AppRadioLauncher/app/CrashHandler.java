package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;

/**
 * Handler of uncaught exceptions: while saving is on it writes the stack trace to
 * crash/crash-&lt;time&gt;.txt in the app's external files folder (else its files folder) and to
 * the log buffer, then hands the exception to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler sInstance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	private volatile boolean mSaveLog;

	public static CrashHandler getInstance() {
		return sInstance;
	}

	public void init(Context context, boolean saveLog) {
		mContext = context;
		mSaveLog = saveLog;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (mSaveLog) {
			saveLog(thread, ex);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveLog(Thread thread, Throwable ex) {
		StringWriter text = new StringWriter();
		PrintWriter printer = new PrintWriter(text);
		printer.println("Thread: " + thread.getName());
		ex.printStackTrace(printer);
		printer.flush();
		SDKStateManager.addLog(text.toString());
		File base = mContext.getExternalFilesDir(null);
		File dir = new File(base != null ? base : mContext.getFilesDir(), "crash");
		dir.mkdirs();
		try {
			FileWriter out = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt"));
			try {
				out.write(text.toString());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
