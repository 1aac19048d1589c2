package com.solrelio.protocoldispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The protocol dispatcher's service (process com.solrelio.aam2.pdservice): runs a ProtocolDispatcherImpl
 * while it lives and hands out its private binder (AAM2 service) or its public binder (video client apps)
 * by the bind action.
 */
public class ProtocolDispatcherService extends Service {

	public static final String ACTION_BIND_PRIVATE = "solrelio.intent.action.bindProtocolDispatcherPrivateService";
	public static final String ACTION_BIND_PUBLIC = "solrelio.intent.action.bindProtocolDispatcherService";

	private ProtocolDispatcherImpl m_dispatcher;

	@Override
	public void onCreate() {
		super.onCreate();
		m_dispatcher = new ProtocolDispatcherImpl(this);
		m_dispatcher.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (ACTION_BIND_PRIVATE.equals(intent.getAction())) {
			return m_dispatcher.getPrivatePDInterface().asBinder();
		}
		return m_dispatcher.getPublicPDInterface().asBinder();
	}

	@Override
	public void onDestroy() {
		m_dispatcher.stop();
		super.onDestroy();
	}
}
