package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the backend replacement on the ports that the server setting names (the pom hands
 * them to the tests), the main looper, and the program's own start and login screens.
 */
public final class TestApp {
	public static final String PHONE = "13800000000", PASSWORD = "123456";
	private static Backend backend;

	/** The backend replacement, started once per test run. */
	public static synchronized Backend backend() {
		if (backend == null) {
			backend = Backend.start(port("fzzs.server.health"), port("fzzs.server.im"));
		}
		return backend;
	}

	private static int port(String key) {
		return URI.create(System.getProperty(key)).getPort();
	}

	/** Runs the main looper (and what it waits for) until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Lets answers still on their way reach the screens now, so that none lands in the next test's start.
	 * The image loader is one per process and keeps the folders of the program that set it up; it is
	 * closed so that the next test's program sets it up with its own, as a real start does.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Waits until the activity starts another one, and creates, starts and resumes that. */
	public static Activity next(Activity from) throws Exception {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the program at its launcher, lets the splash timer run and returns the screen it routes to. */
	public static Activity start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return next(splash);
	}

	/** A start after the welcome guide was seen: the first-run flag is written as the guide writes it. */
	public static Activity startSeen() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("original_table", Context.MODE_PRIVATE).edit()
				.putBoolean("fzzsp_open_first_time", false).commit();
		return start();
	}

	/** Types the phone and password on the login screen and presses sign in. */
	public static void signIn(Activity login, String phone, String password) {
		((EditText) login.findViewById(R.id.login_layout_et_user_name)).setText(phone);
		((EditText) login.findViewById(R.id.login_layout_et_password)).setText(password);
		login.findViewById(R.id.login_layout_btn_sign_in).performClick();
	}

	/** Logs the seeded patient in from the start and returns the home screen. */
	public static MainActivity login() throws Exception {
		backend();
		Activity login = startSeen();
		signIn(login, PHONE, PASSWORD);
		return (MainActivity) next(login);
	}
}
