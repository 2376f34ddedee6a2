/*
 * Dispatches JPush broadcasts by their action. Arriving notifications are re-sent as in-app
 * broadcasts chosen by the message's "Model" field and also forwarded to PushProcessService with
 * an "isReceive" flag. Opened notifications go to the same service without that flag and are then
 * cleared from the tray. Registration, rich-push callback, connection-change and unknown actions
 * are only logged.
 */
package com.alderen.mobile.android.fzzs.patient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.fzzs.patient.service.PushProcessService;
import com.alderen.mobile.android.lib.util.JSONUtil;

public class MessagePushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	private int lastChatNotifactionId = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every branch except the connection change reads from this bundle.
		Bundle bundle = intent.getExtras();
		Log.d("test","test ");
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {//获取registrationid
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) { //接收到自定义消息，不会在通知栏显示
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {//收到通知
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			// The in-app broadcast goes out before the service starts, and "isReceive" is added to
			// the bundle only afterwards.
			sendBroadcast(context, bundle, notifactionId);
			Intent pushIntent = new Intent();
			pushIntent.setClass(context, PushProcessService.class);
			// Only this path sets the flag; the opened-notification path forwards the bundle
			// without it.
			bundle.putBoolean("isReceive", true);
			pushIntent.putExtras(bundle);
			context.startService(pushIntent);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) { //点击通知
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			Intent pushIntent = new Intent();
			pushIntent.setClass(context, PushProcessService.class);
			pushIntent.putExtras(bundle);
			context.startService(pushIntent);
			// Clearing uses the same notification ID the service was given in the bundle.
			JPushInterface.clearNotificationById(context, notifactionId);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is missing.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	private void processCustomMessage(Context context, Bundle bundle) {

	}

	/**
	 * Reads the "Model" field from the JSON in EXTRA_EXTRA and rebroadcasts the raw message with a
	 * matching action. A null extra sends nothing. Any parse or send exception is logged and
	 * not rethrown.
	 */
	private void sendBroadcast(Context context, Bundle bundle, int notifactionId) {
		try {   
			String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if(message != null) {
				String model = JSONUtil.getJSONValue(JSONUtil.getJSONObject(message),"Model");

				Intent mIntent = new Intent();
				// Setting the package limits delivery to receivers inside this app.
				mIntent.setPackage(context.getPackageName());
                mIntent.putExtra("extra_data", message);
				mIntent.putExtra("extra_notification_id", notifactionId);
                // Role 1 is attached to every broadcast this receiver sends, whatever its action.
                mIntent.putExtra("extra_app_role", 1);

				// Example: a Model of "IM" yields push_chat_message_action. A value outside the
				// five listed leaves the action unset, yet the intent is still sent.
				if("Contact".equals(model)) {
                    mIntent.setAction("push_new_friend_action");
                } else if("IM".equals(model)) {
                    mIntent.setAction("push_chat_message_action");
				} else if("Show".equals(model)) {
					mIntent.setAction("push_circle_remind_someone_action");
				} else if("Questionnaire".equals(model)) {
					mIntent.setAction("push_received_questionnaire_action");
				}  else if("My".equals(model)) {
					mIntent.setAction("push_membership_expires_action");
				}
				context.sendBroadcast(mIntent);
			}
		} catch (Exception e){
			Log.e(TAG, "[MyReceiver] sendBroadcast failed", e);
		}
	}

}
