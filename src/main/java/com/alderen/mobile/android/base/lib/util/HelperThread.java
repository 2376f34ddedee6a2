/*
 * Sends one Message carrying a stored what and obj to a Handler from a background thread, either
 * after a 500 ms sleep or at once. A loop keeps running only while mThread still points to its own
 * thread, which is how stop() ends it; suspend() toggles a pause flag, and a paused loop waits on
 * this object's monitor until the next suspend() call.
 */
package com.alderen.mobile.android.base.lib.util;

import android.os.Handler;
import android.os.Message;

public class HelperThread {
    private Thread mThread;

    private int what;
    private Object obj;
    private long interval = 500;

    private Handler handler;

    public HelperThread(Handler handler) {
        this.handler = handler;
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                while (mThread == thisThread) {
                    // A pause is noticed only after the sleep; on resume the loop sleeps a full
                    // interval again, so pausing at 300 ms and resuming at 1000 ms posts at about
                    // 1500 ms.
                    Thread.sleep(interval);
                    if (threadSuspended) {
                        if (mThread == thisThread) {
                            // 挂起时等待 suspend() 恢复后重新计时
                            synchronized (HelperThread.this) {
                                while (threadSuspended && mThread == thisThread) {
                                    HelperThread.this.wait();
                                }
                            }
                            continue;
                        }
                    }
                    // The what and obj values are read now, not when start() ran, and the Handler
                    // receives the Message on its Looper's thread.
                    Message msg = handler.obtainMessage();
                    msg.what = what;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                    // Clearing mThread lets the loop exit; the interrupt it sends only flags this
                    // thread, which ends at the break.
                    stop();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Runnable noDelayedRunnable = new Runnable() {
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                while (mThread == thisThread) {
                    if (threadSuspended) {
                        if (mThread == thisThread) {
                            // 挂起时等待 suspend() 恢复
                            synchronized (HelperThread.this) {
                                while (threadSuspended && mThread == thisThread) {
                                    HelperThread.this.wait();
                                }
                            }
                            continue;
                        }
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = what;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                    stop();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void start(int what, Object obj) {
        this.what = what;
        this.obj = obj;
        mThread = new Thread(runnable);
        mThread.start();
    }

    public void startForNoDelayed(int what, Object obj) {
        this.what = what;
        this.obj = obj;
        mThread = new Thread(noDelayedRunnable);
        mThread.start();
    }

    public synchronized void stop() {
        if (mThread != null) {
            Thread threadHandin = mThread;
            mThread = null;
            threadHandin.interrupt();
        }
    }

    private volatile boolean threadSuspended;

    /**
     * Each call flips the flag, so calls pause and resume alternately; notify on resume wakes the
     * waiter, which rechecks the flag in its while loop.
     */
    public synchronized void suspend() {
        threadSuspended = !threadSuspended;
        if (!threadSuspended) {
            notify();
        }
    }
}
