/*
 * Handles a fired alarm broadcast by first cancelling the matching pending broadcast. If the alarm
 * time in the "Calendar" extra is recent, it then holds a CPU wake lock and opens
 * AlarmClockActivity with the remark and that time.
 */
package com.alderen.mobile.android.fzzs.patient.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alderen.mobile.android.fzzs.patient.AlarmClockActivity;
import com.alderen.mobile.android.fzzs.patient.util.AlarmAlertWakeLock;

import java.util.Calendar;

public class AlarmClockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, getResultCode(),
				new Intent(context, AlarmClockReceiver.class), 0));

        // A missing extra yields 0, which makes the age very large, so nothing is shown.
        long time = intent.getLongExtra("Calendar", 0);

		Calendar calendar = Calendar.getInstance();

		// only show the alarm if it fired within the last two minutes
		if ((calendar.getTimeInMillis() - time) < 1000 * 120) {
            AlarmAlertWakeLock.acquireCpuWakeLock(context);
			Intent i = new Intent(context, AlarmClockActivity.class);
            i.putExtra("Remark", intent.getStringExtra("Remark"));
			i.putExtra("Calendar", time);
			// Required because a receiver's context is not an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
