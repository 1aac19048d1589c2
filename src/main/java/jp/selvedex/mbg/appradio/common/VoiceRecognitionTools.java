package jp.selvedex.mbg.appradio.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Voice input for the screen in front (set by InitResource in its onResume, released by
 * StopVoiceRcognizer): the phone's speech recognizer listens and hands the best text to the
 * registered TextListener. The head unit's voice state starts and stops it as well: VR on starts
 * listening; VR off, a failed VR reply or a VR terminate stop it.
 */
public class VoiceRecognitionTools implements RecognitionListener {
	private static VoiceRecognitionTools mInstance = null;

	private Activity mActivity;
	private SpeechRecognizer mRecognizer;
	private TextListener mTextListener;
	private boolean mListening = false;

	public interface TextListener {
		void onTextChange(String text);
	}

	public static synchronized VoiceRecognitionTools getInstance() {
		if (mInstance == null) {
			mInstance = new VoiceRecognitionTools();
		}
		return mInstance;
	}

	public void InitResource(Activity activity) {
		if (mActivity != activity) {
			release();
			mActivity = activity;
		}
	}

	public void StopVoiceRcognizer(Activity activity) {
		if (mActivity == activity) {
			release();
			mActivity = null;
		}
	}

	/** The listener of the voice button tapped last gets the text. */
	public void RegisterTextListener(TextListener listener) {
		mTextListener = listener;
	}

	public void StartVoiceRecognition() {
		if (mActivity == null || mListening) {
			return;
		}
		if (mRecognizer == null) {
			mRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
			mRecognizer.setRecognitionListener(this);
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		mListening = true;
		mRecognizer.startListening(intent);
	}

	public void onReceiveVRStateInfo(boolean active) {
		if (active) {
			StartVoiceRecognition();
		} else {
			cancel();
		}
	}

	/** result 0: the head unit could not serve the voice request. */
	public void onReceiveVRReply(int requestId, int result) {
		if (result == 0) {
			cancel();
		}
	}

	public void onReceiveVRTerminate() {
		cancel();
	}

	private void cancel() {
		if (mRecognizer != null && mListening) {
			mRecognizer.cancel();
		}
		mListening = false;
	}

	private void release() {
		cancel();
		if (mRecognizer != null) {
			mRecognizer.destroy();
			mRecognizer = null;
		}
	}

	public void onResults(Bundle results) {
		mListening = false;
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (texts != null && !texts.isEmpty() && mTextListener != null) {
			mTextListener.onTextChange(texts.get(0));
		}
	}

	public void onError(int error) {
		mListening = false;
	}

	public void onReadyForSpeech(Bundle params) {
	}

	public void onBeginningOfSpeech() {
	}

	public void onRmsChanged(float rmsdB) {
	}

	public void onBufferReceived(byte[] buffer) {
	}

	public void onEndOfSpeech() {
	}

	public void onPartialResults(Bundle partialResults) {
	}

	public void onEvent(int eventType, Bundle params) {
	}
}
