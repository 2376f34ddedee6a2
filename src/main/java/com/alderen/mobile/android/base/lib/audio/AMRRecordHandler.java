/*
 * Records microphone audio to a file with a MediaRecorder and, while it runs, reports the volume
 * level and an overlong recording to a Handler. start calls record to build and start the
 * recorder, then keeps one poll task queued. The poll re-posts itself every POLL_INTERVAL ms until
 * stop removes it and releases the recorder. recordTime is updated only by the poll, and
 * recordFinished passes that value to the TaskCallback.
 */
package com.alderen.mobile.android.base.lib.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.LogUtil;

import java.io.File;

/**
 * Records mono 8000 Hz AMR-NB from the microphone into the given path. While recording, a 100 ms
 * poll posts RECEIVE_MAX_VOLUME with the peak amplitude and RECORD_AUDIO_TOO_LONG once
 * MAX_SOUND_RECORD_TIME (60 s) has passed.
 */
public class AMRRecordHandler {
	private static final int POLL_INTERVAL = 100;// 轮询间隔时间
	private volatile boolean isRecording;
	private String fileName = null;// 音频录制文件路径
	private long startTime = 0;// 开始时间
	private long endTime = 0;// 结束时间
	/**
	 * Static, so every instance shares this value; it advances in poll-sized steps and not
	 * continuously.
	 */
	private static float recordTime = 0;// 记录时间
	private MediaRecorder recordInstance = null;// 录音引擎实例
	private TaskCallback mCallback = null;
	private Handler handler;

	public AMRRecordHandler(String recordPathName, Handler handler,
			TaskCallback mCallback) {
		this.fileName = recordPathName;
		this.mCallback = mCallback;
		this.handler = handler;
	}

	/**
	 * 功能描述：录音 音频源:MIC 输出格式:DEFAULT 编码格式:AMR_NB 单声道 8000Hz
	 */
	public void record() {
		try {
			LogUtil.log("start record,file path" + this.fileName);
			// 提高线程的优先级
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				// While a recorder exists, a second call does nothing, so the output file is not
				// reopened.
				if (recordInstance == null) {
					isRecording = true;
					recordInstance = new MediaRecorder();
					recordInstance.setAudioSource(MediaRecorder.AudioSource.MIC);
					recordInstance
							.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					recordInstance
							.setAudioChannels(1);
					recordInstance.setAudioSamplingRate(8000);
					recordInstance
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					// 创建录音文件
					File amrFile = new File(this.fileName);
					if (amrFile.exists()) {
						// An older recording at the same path is removed before the new one is
						// written.
						amrFile.delete();
					}
					recordInstance.setOutputFile(this.fileName);
					// 开始录音
					recordInstance.prepare();
					recordInstance.start();
					LogUtil.log("start record");
					// 开始录音时间
					recordTime = 0;
					this.startTime = System.currentTimeMillis();
					handler.postDelayed(mPollTask, POLL_INTERVAL);
				}
			} catch (Exception e) {
				// 录音初始化或启动失败
				e.printStackTrace();
				if (recordInstance != null) {
					recordInstance.release();
					recordInstance = null;
				}
				// On failure recordInstance ends up null, so start posts no poll.
				isRecording = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置最大音量
	 * 
	 * @param maxVolume
	 */
	private void setMaxVolume(int maxVolume) {
		try {
			Message msg = new Message();
			msg.what = Constants.RECEIVE_MAX_VOLUME;
			// The amplitude goes out boxed as an Integer.
			msg.obj = maxVolume;
			this.handler.sendMessage(msg);
		} catch (Exception e) {
			LogUtil.log(AMRRecordHandler.class.toString(), e.getMessage());
		}
	}

	/**
	 * 功能描述：录音分析线程
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			endTime = System.currentTimeMillis();
			// 当前录音时间
			recordTime = (endTime - startTime) / 1000f;
			// Elapsed milliseconds become seconds, so 60,500 ms gives 60.5, which passes the
			// limit; from then on the message repeats on every poll until stop.
			if (recordTime >= Constants.MAX_SOUND_RECORD_TIME) {
				handler.sendEmptyMessage(Constants.RECORD_AUDIO_TOO_LONG);// 录音时间达到60s
			}
			// recordInstance must be non-null here, which holds because stop removes this task
			// before it nulls the recorder.
			setMaxVolume(recordInstance.getMaxAmplitude());// 获取最大振幅
			handler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * @return the recordTime
	 */
	public float getRecordTime() {
		return recordTime;
	}

	/**
	 * @param recordTime
	 *            the recordTime to set
	 */
	public void setRecordTime(float recordTime) {
		// This writes the static field, so it changes the time that every instance reports.
		this.recordTime = recordTime;
	}

	/**
	 * 功能描述：开始
	 */
	public void start() {
		record();
		// record has already queued a poll, and removing it before re-posting leaves just one
		// pending, so polls do not double up.
		handler.removeCallbacks(mPollTask);
		if (recordInstance != null) {
			handler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	}

	/**
	 * 功能描述：停止
	 */
	public void stop() {
		try {
			// Done first so that a queued poll cannot call getMaxAmplitude on a released recorder.
			handler.removeCallbacks(mPollTask);
			if (recordInstance != null) {
				isRecording = false;
				recordInstance.stop();
				recordInstance.reset();
				recordInstance.release();
				recordInstance = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void recordFinished() {
		// Passes the last polled time in seconds, boxed as a Float.
		this.mCallback.callback(getRecordTime());
	}

	public boolean isRecording() {
		return isRecording;
	}
}
