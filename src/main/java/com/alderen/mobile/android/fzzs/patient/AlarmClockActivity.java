/*
 * Shows a full-screen alarm alert over the lock screen, with the reminder remark and its time as
 * HH:mm taken from the launching intent. It vibrates in a repeating pattern until the OK button is
 * pressed. Vibration starts in onCreate and again in onResume, and it is cancelled in onPause,
 * onRestart, on the OK button and on the home key. Back presses and outside touches do nothing,
 * the screen is kept on once attached, and on destroy the CPU lock is released through
 * AlarmAlertWakeLock.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.util.AlarmAlertWakeLock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmClockActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by startVibrate; the lifecycle and click handlers cancel it and rely on startVibrate
     * having already run in onCreate.
     */
    private Vibrator vibrator;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window win = getWindow();
        // Together with the empty back handler, this leaves the OK button as the way to close the
        // alert.
        setFinishOnTouchOutside(false);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_alarm_clock);
        findViewById(R.id.activity_alarm_clock_btn_ok).setOnClickListener(this);
        initData();
        initAlarm();
    }

    private void initAlarm() {
        startVibrate();//震动
    }

    @Override
    protected void onPause() {
        super.onPause();
        vibrator.cancel();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStart and onResume follow a restart, and onResume starts the pattern again, so this
        // cancel clears any leftover vibration first.
        vibrator.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startVibrate();
    }

    private void initData() {
        TextView tvName = (TextView) findViewById(R.id.text);
        String remark = getIntent().getStringExtra("Remark");
        // A missing or empty Remark extra falls back to a default reminder label.
        if (remark == null || "".equals(remark))
            remark = "吃药提醒";
        tvName.setText(remark);
        // A missing Calendar extra gives 0 milliseconds.
        long time = getIntent().getLongExtra("Calendar", 0);
        TextView tvTime = (TextView) findViewById(R.id.text2);
        tvTime.setText(Utils.getDateFmtFromTime(time));
        // This HH:mm text replaces the full date set just above, so only the hour and minute are
        // shown.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        String createTime = sdf.format(new Date(time));
        tvTime.setText(createTime);
    }

    private void startVibrate() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Values alternate off and on in milliseconds, starting with a wait: 0 off, 200 on, 3000
        // off, 500 on, 2000 off, 1000 on. A repeat index of 4 means that after one full pass only
        // the last two repeat, 2000 ms off then 1000 ms on, until cancel is called.
        long[] pattern = {0, 200, 3000, 500, 2000, 1000};   // 停止 开启 停止 开启
        vibrator.vibrate(pattern, 4);           //从下标4开始循环

    }

    /**
     * Left empty so that the back key cannot dismiss the alert.
     */
    @Override
    public void onBackPressed() {

    }

    private void playAlarm() {

        mMediaPlayer = new MediaPlayer();
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        try {
            mMediaPlayer.setDataSource(this, alert);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mMediaPlayer.setLooping(true);
        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        AlarmAlertWakeLock.releaseCpuLock();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        vibrator.cancel();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu shows a toast and returns false, home stops the vibration before the default
        // handling, and all other keys get the default handling.
        boolean b;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                Toast.makeText(this, "监听菜单键MENU", Toast.LENGTH_SHORT).show();
                b = false;
                break;
            case KeyEvent.KEYCODE_HOME:
                vibrator.cancel();
                b = super.onKeyDown(keyCode, event);
                break;
            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }

    /**
     * Keeps the display on while the alert is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
