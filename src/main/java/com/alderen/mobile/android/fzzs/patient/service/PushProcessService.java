/*
 * Handles JPush notification intents sent to this started service and either records them or opens
 * a screen. When the intent carries an "isReceive" key, the notification id is stored under the
 * message's "Model" value in an in-memory map. Otherwise the intent is treated as a tap: a
 * "Consulting" model opens the conversation screen with ids read from the extras JSON, and any
 * other model opens the splash screen. Any exception is caught and printed, and the service asks
 * to be restarted as sticky. Tag and alias results are shown as a toast.
 */
package com.alderen.mobile.android.fzzs.patient.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alderen.mobile.android.fzzs.patient.ConversationMainActivity;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.SplashActivity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushProcessService extends Service implements TagAliasCallback {
    /**
     * 消息通知Map
     **/
    private Map<String, List<Integer>> notificationMap = new HashMap<>();
    private static final String TAG = "PushProcessService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A sticky service restarted by the system receives a null intent, which is ignored
            // here.
            if (intent != null) {
                Bundle data = intent.getExtras();
                // With no JPush extras string, nothing is recorded and no screen opens.
                String extras = data.getString(JPushInterface.EXTRA_EXTRA);
                if (extras != null) {
                    JSONObject extrasJSON = JSONUtil.getJSONObject(extras);
                    String model = JSONUtil.getJSONValue(extrasJSON, "Model");
                    if (data.containsKey("isReceive")) {
                        // Creating the list on a model's first id means the get below never
                        // returns null.
                        if (!notificationMap.containsKey(model)) {
                            notificationMap.put(model, new ArrayList<Integer>());
                        }
                        // Bundle.getInt yields 0 when the id key is absent.
                        notificationMap.get(model).add(data.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    } else {
                        Intent startIntent = new Intent();
                        // NEW_TASK is needed because the activity is started from a service
                        // context, not an activity.
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if ("Consulting".equals(model)) {
                            startIntent.setClass(getApplicationContext(), ConversationMainActivity.class);
                            ConversationTopicEntity entity = new ConversationTopicEntity();
                            entity.setId(JSONUtil.getJSONValue(extrasJSON, "Id"));
                            startIntent.putExtra("extra_patient_id", JSONUtil.getJSONValue(extrasJSON, "PId"));
                            startIntent.putExtra("extra_doctor_id", JSONUtil.getJSONValue(extrasJSON, "UserId"));
                            startIntent.putExtra("extra_data", entity);
                            // A non-numeric "CType" throws NumberFormatException, which the outer
                            // catch swallows, so no screen opens.
                            startIntent.putExtra("visit_item_type", Integer.parseInt(JSONUtil.getJSONValue(extrasJSON, "CType")));
                            startIntent.putExtra("extra_status", FZZSPApplication.getInstance().hasCurrentActivity());
                            getApplicationContext().startActivity(startIntent);
                        } else {
                            // Any other model, null included, replaces the flags so that
                            // activities above an existing SplashActivity in its task are cleared.
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startIntent.setClass(getApplicationContext(), SplashActivity.class);
                            getApplicationContext().startActivity(startIntent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void gotResult(int i, String s, Set<String> set) {
        // Shows the three callback values joined by "--" as a long toast.
        Toast.makeText(getApplicationContext(), i + "--" + s + "--" + set.toString(), Toast.LENGTH_LONG).show();
    }
}
