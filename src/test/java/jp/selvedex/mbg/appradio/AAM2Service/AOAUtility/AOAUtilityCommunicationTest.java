/*
 * Runs the AAM2 link through the protocol dispatcher's service, with AAM2HeadUnit connecting over
 * local TCP. setUp resets the singleton link and the authenticator. It then builds the dispatcher
 * service and makes binding to that component return the service's private binder. Next it wires
 * the state listener, main-looper handler and data receiver, connects the manager to the private
 * service and switches on the debug AOA service. mStateListener records link states in mStates,
 * and a dynamic proxy records every OnRemoteListener call in mMessages. waitFor polls these
 * synchronized lists while they are being appended to.
 */
package jp.selvedex.mbg.appradio.AAM2Service.AOAUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrelio.protocoldispatcher.ProtocolDispatcherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.selvedex.mbg.appradio.AAM2Service.app.AccessoryAuthor;
import jp.selvedex.mbg.appradio.AAM2Service.event.AOAPFDataReceiver;
import jp.selvedex.mbg.appradio.AAM2Service.event.SmartPhonePFEventSender;
import jp.selvedex.mbg.appradio.AAM2Service.protocol.SACProtocolMachine.SACProtocolCallBack.OnRemoteListener;
import jp.selvedex.mbg.appradio.aam2headunit.AAM2HeadUnit;

/** The AAM2 link through the protocol dispatcher's service, with the stand-in head unit over TCP on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AOAUtilityCommunicationTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * A singleton, so state survives between tests; setUp clears its handler and stops it before
	 * wiring it again.
	 */
	private final AOAUtilityCommunication mLink = AOAUtilityCommunication.instance();
	private final AAM2HeadUnit mHeadUnit = new AAM2HeadUnit();
	private final List<String> mStates = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mMessages = Collections.synchronizedList(new ArrayList<String>());
	private final AOAPFDataReceiver mReceiver = new AOAPFDataReceiver();
	private ServiceController<ProtocolDispatcherService> mDispatcher;
	private final AOAUtilityHandler.AOAListener mStateListener = new AOAUtilityHandler.AOAListener() {
		@Override
		public void handleException() {
			mStates.add("handleException");
		}

		@Override
		public void handleConnected() {
			mStates.add("handleConnected");
		}

		@Override
		public void handleConnecting() {
			mStates.add("handleConnecting");
		}

		@Override
		public void handleAccept() {
			mStates.add("handleAccept");
		}

		@Override
		public void handleReset() {
			mStates.add("handleReset");
		}
	};

	/**
	 * The proxy records every OnRemoteListener method without implementing each one. A call with
	 * no arguments is stored as its bare name, such as onRemoteVedioOutPut. A call with arguments
	 * is stored as the name plus Arrays.toString of them, such as onRemoteAuthEnd[true]. Returning
	 * null suits the void methods that the waits use.
	 */
	private final OnRemoteListener mRemoteListener = (OnRemoteListener) Proxy.newProxyInstance(
			OnRemoteListener.class.getClassLoader(), new Class<?>[] {OnRemoteListener.class}, (proxy, method, args) -> {
				mMessages.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			});

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper and sleeps 10 ms, for up to 500 rounds. The final
		// assertTrue turns a timeout into a failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Before
	public void setUp() {
		// Clears the singleton link and the authenticator's static state that an earlier test may
		// have left.
		mLink.setHanlder(null);
		mLink.stop();
		AccessoryAuthor.reset();
		mDispatcher = Robolectric.buildService(ProtocolDispatcherService.class).create();
		// Robolectric hands this binder to any bindService call for the dispatcher's component in
		// this package, so the manager's connect below reaches the service built here.
		shadowOf((Application) mContext).setComponentNameAndServiceForBindService(
				new ComponentName(mContext.getPackageName(), ProtocolDispatcherService.class.getName()),
				mDispatcher.get().onBind(new Intent(ProtocolDispatcherService.ACTION_BIND_PRIVATE)));
		AOAUtilityHandler.addListener(mStateListener);
		mLink.setHanlder(new AOAUtilityHandler(Looper.getMainLooper()));
		mLink.clearListener();
		mLink.addListener(mReceiver);
		mReceiver.init(true, mRemoteListener);
		AOAUtilityManager.getInstance().ConnectPDPrivateService(mContext);
		// Idling lets the bind's connection callback run on the main looper before the debug AOA
		// service is switched on.
		shadowOf(Looper.getMainLooper()).idle();
		AOAUtilityManager.getInstance().changeDebugAOAService(true);
	}

	@After
	public void tearDown() {
		mHeadUnit.close();
		mDispatcher.destroy();
		AOAUtilityManager.getInstance().disConnectPDPrivateService(mContext);
		AOAUtilityHandler.removeListener(mStateListener);
		mLink.setHanlder(null);
	}

	@Test
	public void headUnitLinksAuthenticatesTalksBothWaysAndLeaves() throws Exception {
		assertTrue(mLink.startToAccept());
		mHeadUnit.connect("127.0.0.1", 5000);
		waitFor(() -> mStates.contains("handleConnecting"));
		// Exactly two states so far, accept then connecting; handleConnected never appears in this
		// test, since only three states are seen in all.
		assertEquals(Arrays.asList("handleAccept", "handleConnecting"), mStates);
		assertTrue(mLink.isConnected());

		AccessoryAuthor.startAuth();
		// Each step waits for the remote message that the previous one triggers: the auth result,
		// then the video-output request, then the serial id, then parking.
		waitFor(() -> mMessages.contains("onRemoteAuthEnd[true]"));
		AccessoryAuthor.stopAuth(true);
		waitFor(() -> mMessages.contains("onRemoteVedioOutPut"));
		SmartPhonePFEventSender.instance().sendVedioOutPutReply();
		waitFor(() -> mMessages.contains("onRemoteHDMISerialId[HU-0001]"));
		mHeadUnit.parking(true);
		waitFor(() -> mMessages.contains("onRemoteBooleanParkingInfo[true]"));

		mHeadUnit.close();
		// The close adds a third state, handleAccept again, showing the link returns to accepting
		// once the head unit leaves.
		waitFor(() -> mStates.size() == 3);
		assertEquals("handleAccept", mStates.get(2));
		assertFalse(mLink.isConnected());
	}

	@Test
	public void aStoppedLinkRefusesTheHeadUnit() throws Exception {
		// setUp stopped the link and startToAccept is not called here, so the connection is
		// dropped from the phone's side and no state is reported.
		mHeadUnit.connect("127.0.0.1", 5000);
		waitFor(() -> mHeadUnit.isClosed());
		assertTrue(mStates.isEmpty());
	}
}
