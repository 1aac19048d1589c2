/*
 * Drives the shared SACProtocolMachine singleton through the phases of a session and records what
 * it reports through a listener built by reflection. Each test follows the same order of calls:
 * startAuth with a challenge, process of an auth response, endAuth, and then further process
 * calls. The recorded listener calls show which frames reached the listener. The boolean that
 * process returns is expected to be true only for an ordinary frame inside a session that
 * authenticated and has not been terminated.
 */
package jp.selvedex.mbg.appradio.AAM2Service.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mbg.appradio.AAM2Service.event.AAM2Frame;
import jp.selvedex.mbg.appradio.AAM2Service.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine.SACProtocolCallBack.OnRemoteListener;

/** The session rules: who is heard before, during and after the authentication. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SACProtocolMachineTest {

	private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

	/**
	 * The same instance serves every test, so its state would leak between tests without the reset
	 * calls in setUp and tearDown.
	 */
	private final SACProtocolMachine mMachine = SACProtocolMachine.instance();
	private final List<String> mCalls = new ArrayList<String>();
	/**
	 * A dynamic proxy implements every OnRemoteListener method by recording the call. No
	 * hand-written stub has to follow changes to the interface, and each call returns null.
	 */
	private final OnRemoteListener mListener = (OnRemoteListener) Proxy.newProxyInstance(
			OnRemoteListener.class.getClassLoader(), new Class<?>[] {OnRemoteListener.class}, (proxy, method, args) -> {
				// For example, onRemoteAuthEnd(true) is recorded as "onRemoteAuthEnd[true]", and a
				// call without arguments is recorded as its bare name, such as
				// "onRemoteTerminate".
				mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			});

	@Before
	public void setUp() {
		mMachine.reset();
	}

	@After
	public void tearDown() {
		mMachine.reset();
	}

	/**
	 * Builds an auth-response body: the type is written with u8, followed by the digest bytes.
	 */
	private static byte[] authResponse(int type, byte[] digest) {
		return new AAM2Frame.Body().u8(type).bytes(digest).get();
	}

	@Test
	public void onlyAnAuthenticatedHeadUnitIsHeardUntilItTerminates() {
		// Before startAuth, neither an ordinary frame nor a correct auth response is acted on, and
		// the listener is never called.
		assertFalse(mMachine.process(AAM2Frame.PARKING, new byte[] {1}, mListener));
		assertFalse(mMachine.process(AAM2Frame.AUTH_RESPONSE, authResponse(8, AAM2Frame.authDigest(CHALLENGE)), mListener));
		assertTrue(mCalls.isEmpty());

		mMachine.startAuth(CHALLENGE);
		// While authentication is running, ordinary frames still return false. The correct digest
		// of CHALLENGE gives onRemoteAuthEnd with true and leaves type 8 as the accessory type.
		assertFalse(mMachine.process(AAM2Frame.PARKING, new byte[] {1}, mListener));
		assertFalse(mMachine.process(AAM2Frame.AUTH_RESPONSE, authResponse(8, AAM2Frame.authDigest(CHALLENGE)), mListener));
		assertEquals(Arrays.asList("onRemoteAuthEnd[true]"), mCalls);
		assertEquals(8, SmartPhonePFEventSender.getAccessorytype());

		// endAuth(true) opens the session, so PARKING now returns true. TERMINATE returns false,
		// reports onRemoteTerminate and closes the session, so the next PARKING is refused again.
		mMachine.endAuth(true);
		assertTrue(mMachine.process(AAM2Frame.PARKING, new byte[] {1}, mListener));
		assertFalse(mMachine.process(AAM2Frame.TERMINATE, new byte[0], mListener));
		assertEquals("onRemoteTerminate", mCalls.get(1));
		assertFalse(mMachine.process(AAM2Frame.PARKING, new byte[] {1}, mListener));
	}

	@Test
	public void aWrongDigestIsRejectedAndTheSessionStaysClosed() {
		mMachine.startAuth(CHALLENGE);
		byte[] wrong = AAM2Frame.authDigest(CHALLENGE);
		// Flipping the low bit of the first digest byte is enough to make the response fail to
		// match the challenge.
		wrong[0] ^= 1;

		mMachine.process(AAM2Frame.AUTH_RESPONSE, authResponse(8, wrong), mListener);
		// After a failed digest, endAuth(false) keeps the session closed.
		mMachine.endAuth(false);

		assertEquals(Arrays.asList("onRemoteAuthEnd[false]"), mCalls);
		assertFalse(mMachine.process(AAM2Frame.PARKING, new byte[] {1}, mListener));
	}
}
