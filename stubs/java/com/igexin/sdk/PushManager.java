// Stand-in for Getui's PushManager: the push service's client. No push service runs: pushes reach the app
// only as the broadcasts com.getui.demo.PushDemoReceiver reads, sent by whoever stands in for the service
// (a run/test): extra "action" 10001 with "payload" (byte[]), "taskid", "messageid", or 10002 with "clientid".
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	/** Starts the push service: there is none to start. */
	public void initialize(Context context) {
	}

	/** Stops the push service: there is none to stop. */
	public void stopService(Context context) {
	}

	/** Receipt for a push message: there is no service to send it to. */
	public void sendFeedbackMessage(Context context, String taskid, String messageid, int actionId) {
	}
}
