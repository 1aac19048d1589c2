/*
 * Feeds byte arrays built by AAM2Frame.encode straight into an AOAPFDataReceiver and records each
 * OnRemoteListener call as "name[args]" through a dynamic proxy. setUp sets the shared
 * authentication and channel state before init; tearDown resets it, with the remote display size
 * and the input manager, so the next test starts from a known state. The tests check frames split
 * across reads or joined in one read, skipping of bad bytes, and touch scaling together with the
 * channel check.
 */
package jp.selvedex.mbg.appradio.AAM2Service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.ce.aam2.AAM2Kit.common.event.EventDeliver;
import jp.selvedex.ce.aam2.AAM2Kit.common.event.PEventInputManager;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine.SACProtocolCallBack.OnRemoteListener;

/** The AAM2 frame rules on the receiving side, and the decoding of head-unit input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AOAPFDataReceiverTest {

	/**
	 * Filled during onDataReceived itself, since the tests assert right after each call.
	 */
	private final List<String> mCalls = new ArrayList<String>();
	private final AOAPFDataReceiver mReceiver = new AOAPFDataReceiver();

	@Before
	public void setUp() {
		SACProtocolMachine.instance().endAuth(true);
		LocalDefine.localAccessoryChanelEstablished(true);
		mReceiver.init(true, (OnRemoteListener) Proxy.newProxyInstance(OnRemoteListener.class.getClassLoader(),
				new Class<?>[] {OnRemoteListener.class}, (proxy, method, args) -> {
					mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
	}

	@After
	public void tearDown() {
		SACProtocolMachine.instance().reset();
		LocalDefine.localAccessoryChanelEstablished(false);
		LocalDefine.remoteDisplaySize(0, 0);
		EventDeliver.setPEventInputManager(null);
	}

	/**
	 * Joins whole frames and stray bytes into one read.
	 */
	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	@Test
	public void framesSplitAndJoinedAreDecodedInOrder() {
		byte[] stream = join(AAM2Frame.encode(AAM2Frame.PARKING, new byte[] {1}),
				AAM2Frame.encode(AAM2Frame.REMOTE_CTRL, new byte[] {5}));

		// Three bytes are not a whole frame, so nothing is decoded yet; the second read completes
		// the first frame and carries the second.
		mReceiver.onDataReceived(Arrays.copyOfRange(stream, 0, 3));
		assertTrue(mCalls.isEmpty());
		mReceiver.onDataReceived(Arrays.copyOfRange(stream, 3, stream.length));

		assertEquals(Arrays.asList("onRemoteBooleanParkingInfo[true]", "onRemoteCtrlInfo[5]"), mCalls);
	}

	@Test
	public void aBadFrameIsSkippedAndTheNextOneRead() {
		byte[] badChecksum = AAM2Frame.encode(AAM2Frame.PARKING, new byte[] {1});
		// XOR with 0x55 always changes the last byte, so the frame no longer matches.
		badChecksum[badChecksum.length - 1] ^= 0x55;
		// A LAUNCH_TOKEN frame with a single-byte body.
		byte[] shortBody = AAM2Frame.encode(AAM2Frame.LAUNCH_TOKEN, new byte[] {1});

		// Two stray bytes, the broken frame and the short frame come first; only the HDMI serial
		// frame is delivered.
		mReceiver.onDataReceived(join(new byte[] {0x13, 0x00}, badChecksum, shortBody,
				AAM2Frame.encode(AAM2Frame.HDMI_SERIAL, "HU-1".getBytes())));

		assertEquals(Arrays.asList("onRemoteHDMISerialId[HU-1]"), mCalls);
	}

	@Test
	public void touchIsScaledToThePhoneAndTakenOnlyOnAnEstablishedChannel() {
		final List<MotionEvent> touches = new ArrayList<MotionEvent>();
		EventDeliver.setPEventInputManager(new PEventInputManager() {
			@Override
			public boolean init(Context context) {
				return true;
			}

			@Override
			public boolean injectPointerEvent(MotionEvent event, boolean sync) {
				return touches.add(event);
			}

			@Override
			public boolean injectKeyEvent(KeyEvent event, boolean sync) {
				return false;
			}

			@Override
			public boolean injectTrackballEvent(MotionEvent event, boolean sync) {
				return false;
			}
		});
		Context context = RuntimeEnvironment.getApplication();
		// Reads the phone's window size, which is the target of touch scaling.
		LocalDefine.localWindowSize(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The unit's display is 800 x 480, so the touch at 400, 240 is its centre and must land at
		// the phone's centre.
		mReceiver.onDataReceived(AAM2Frame.encode(AAM2Frame.DISPLAY_INFO, new AAM2Frame.Body().u16(800).u16(480).get()));
		// Touch body: action as u16, two u8 fields, then x and y as u16.
		byte[] touch = AAM2Frame.encode(AAM2Frame.TOUCH,
				new AAM2Frame.Body().u16(MotionEvent.ACTION_DOWN).u8(1).u8(0).u16(400).u16(240).get());

		mReceiver.onDataReceived(touch);
		// With the channel no longer established, the same touch must be dropped.
		LocalDefine.localAccessoryChanelEstablished(false);
		mReceiver.onDataReceived(touch);

		assertEquals(1, touches.size());
		assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
		assertEquals(dm.widthPixels / 2f, touches.get(0).getX(), 0.5f);
		assertEquals(dm.heightPixels / 2f, touches.get(0).getY(), 0.5f);
		// The display info reaches the listener, while touches go only to the input manager.
		assertEquals(Arrays.asList("onRemoteDisplayInfo"), mCalls);
	}
}
