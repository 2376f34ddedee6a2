/*
 * Buffers pushed messages in a bounded blocking queue and starts a daemon thread that loops while
 * the run flag is set, sleeping 100 ms on each pass where the queue is empty. When the queue is
 * full, push schedules a DelayedRunnable on a Handler, and that runnable calls push again. A
 * message is therefore reposted every delayMilli until it fits. close clears the volatile flag so
 * the loop ends at its next check.
 */
package com.alderen.mobile.android.fzzs.patient.queue;

import android.os.Handler;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.LogUtil;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Holds up to MESSAGE_QUEUE_LIMIT messages, and a daemon thread polls while the run flag is true.
 */
public class MessageQueue implements Runnable {

	private final String TAG = "MessageQueue";
	private BlockingQueue<MessageInfoEntity> msgQueue = null;
	private Thread mqThread = null;
	private volatile boolean run = true;
	private Handler handler;
	private static MessageQueue instance;
	private long delayMilli = 500;

	private FZZSApplication application;

	public MessageQueue(FZZSApplication application) {
		this.application = application;
		init();
	}

	/**
	 * The first call builds the instance; later calls return that same instance and ignore their
	 * argument.
	 */
	public static MessageQueue getInstance(FZZSApplication application) {
		if (instance == null) {
			instance = new MessageQueue(application);
		}
		return instance;
	}

	private void init() {
		this.run = true;
		// new Handler() binds to the calling thread's Looper, so the queue must be created on a
		// thread that has one, and delayed retries run on that thread.
		handler = new Handler();
		msgQueue = new ArrayBlockingQueue<MessageInfoEntity>(Constants.MESSAGE_QUEUE_LIMIT);
		mqThread = new Thread(this, "Message Queue Thread");
		// As a daemon the thread does not keep the process alive on its own.
		mqThread.setDaemon(true);
		mqThread.start();
	}

	public void run() {

		while (this.run) {

			if (msgQueue.size() == 0) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	public boolean push(MessageInfoEntity msgInfo) {
		boolean added = false;
		LogUtil.log("MessageQueue push()", String.valueOf(msgInfo));
		if (msgInfo != null) {
			// Uses the same bound, MESSAGE_QUEUE_LIMIT, as the queue's capacity. When the queue is
			// full, false is returned, but the message is retried after delayMilli (500 ms).
			if (msgQueue.size() < Constants.MESSAGE_QUEUE_LIMIT) {
				msgQueue.add(msgInfo);
				added = true;
			} else {
				// queue is full: retry later on the handler
				try {
					handler.postDelayed(new DelayedRunnable(msgInfo), delayMilli);
				} catch (Exception e) {
					LogUtil.log(TAG, e.toString());
				}
			}
		}
		return added;
	}

	private class DelayedRunnable implements Runnable {

		private MessageInfoEntity messageInfo;

		public DelayedRunnable(MessageInfoEntity messageInfo) {
			this.messageInfo = messageInfo;
		}

		@Override
		public void run() {
			push(messageInfo);
		}

	}

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	/**
	 * Replacing the queue does not change the limit push checks, which stays MESSAGE_QUEUE_LIMIT.
	 */
	public void setQueue(BlockingQueue<MessageInfoEntity> msgQueue) {
		this.msgQueue = msgQueue;
	}

	public void close() throws Exception {
		setRun(false);
	}

}
