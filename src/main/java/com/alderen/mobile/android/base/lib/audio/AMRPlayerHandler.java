/*
 * Plays one audio file at a time through a shared MediaPlayer and reports each end of playback to
 * a Handler as a HANDLER_STOP_PLAY message whose obj is the current key. startPlay tears down any
 * earlier player before building a new one, stopPlayer ends playback early, and the completion
 * listener covers playback that runs to its end.
 */
package com.alderen.mobile.android.base.lib.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.util.LogUtil;

/**
 * Process-wide singleton that holds at most one MediaPlayer. Both stopping and natural completion
 * post message HANDLER_STOP_PLAY with the current key.
 */
public class AMRPlayerHandler {
	private static AMRPlayerHandler instance = null;

	private String fileName = null;

	private String key = null;

	private MediaPlayer mediaPlayer = null;

	private Handler handler;

	public synchronized static AMRPlayerHandler getInstance() {
		if (instance == null) {
			instance = new AMRPlayerHandler();
		}
		return instance;
	}

	public void stopPlayer(Handler handler) {
		try {
			if (this.handler != handler) {
				this.handler = handler;
			}
			// Only a player that is playing right now is released and reported, but the handler
			// passed in is stored in either case.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				// 发回停止播放的消息
				sendMessage(handler);
			}
		} catch (Exception e) {
			LogUtil.log(AMRPlayerHandler.class.toString(), e.getMessage());
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	
	public synchronized boolean startPlay(String fileName, final String key,
			final Handler handler) {
		
		boolean result = true;
			try {
				
				if (mediaPlayer != null) {
					// Read before teardown so that the old listener gets a stop message only if
					// audio was really playing; a player that had already completed has sent its
					// message, so it does not get a second one.
					boolean wasPlaying = mediaPlayer.isPlaying();
					if (wasPlaying) {
						mediaPlayer.stop();
					}
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
					
					if (wasPlaying) {
						// This runs before key and handler are replaced, so the old handler gets
						// the old key.
						sendMessage(this.handler);
					}
				}
				if (this.handler != handler) {
					this.handler = handler;
				}
				this.fileName = fileName;
				this.key = key;
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(this.fileName);
				// prepare is synchronous, so startPlay blocks until the file is opened; a missing
				// or unreadable path throws into the catch.
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								// Uses the handler given to this call, with whatever key is stored
								// when playback completes.
								sendMessage(handler);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				// By this point fileName, key and handler already hold the new values.
				result = false;
			}
		
		return result;
	}

	private void sendMessage(Handler handler) {
		Message message = Message.obtain();
		message.what = Constants.HANDLER_STOP_PLAY;
		message.obj = key;
		handler.sendMessage(message);
	}

}
