package jp.selvedex.mbg.appradio.AAM2Service.app;

import android.content.Context;
import android.media.AudioManager;

/**
 * Takes the music audio focus when the head unit asks for it and gives it back when the link ends.
 * Both answer AudioManager's result (AUDIOFOCUS_REQUEST_GRANTED / FAILED).
 */
public class AudioFocusManager {

	private static final AudioFocusManager s_instance = new AudioFocusManager();

	private final AudioManager.OnAudioFocusChangeListener mListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	public static AudioFocusManager getInstance() {
		return s_instance;
	}

	public int requestAudioFocus(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public int abandonAudioFocus(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.abandonAudioFocus(mListener);
	}
}
