/*
 * Starts the app from its launcher intent, with BackendServer answering requests, and prints the
 * visible text of each screen it reaches. Each round of the loop in start taps the last
 * first-install page if that screen is showing, advances the main looper, and opens whatever
 * activity the current screen started. The loop stops at LoginActivity or after 20 rounds. open
 * builds each screen and describe walks its view tree into one printed line.
 */
package com.zentafen.carsmileseller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentafen.carsmileseller.activity.FirstInstallActivity;
import com.zentafen.carsmileseller.activity.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/**
 * The start, as the host does it: the backend stand-in runs, the proxy setting points the app at
 * it, Robolectric creates AppConfig from the manifest, and the manifest's launcher activity starts.
 * Prints each screen it reaches, tapping the last first-install page, until the login screen
 * shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server is stopped in the finally block, so a failed step does not leave it running.
		BackendServer server = BackendServer.start(0);
		server.setAsProxy();
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity screen = open(intent);
			// At most 20 rounds of 500 ms, that is 10 s of looper time, bound the loop if the
			// login screen never shows.
			for (int i = 0; i < 20 && !(screen instanceof LoginActivity); i++) {
				if (screen instanceof FirstInstallActivity) {
					tapLastPage((FirstInstallActivity) screen);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				Intent next = shadowOf(screen).getNextStartedActivity();
				// With no new activity the same screen stays current, so later delays on it can
				// still fire.
				if (next != null) {
					screen = open(next);
				}
			}
		} finally {
			server.stop();
		}
	}

	/** Swipes the first-install pages to the last one and taps it, as a new user does. */
	static void tapLastPage(FirstInstallActivity first) {
		ViewPager pager = first.findViewById(R.id.pager);
		// With three pages this selects item 2; idling lets the pager create that page's fragment
		// before the lookup by tag.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		first.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
				.getView().performClick();
	}

	private static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume, so its view tree is complete
		// before it is described.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		StringBuilder text = new StringBuilder();
		describe(activity.getWindow().getDecorView(), text);
		// The output reads like "[screen] LoginActivity | text | hint", one line per screen.
		System.out.println("[screen] " + type.getSimpleName() + text);
		return activity;
	}

	private static void describe(View view, StringBuilder out) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field prints its hint instead, so an empty form still shows what it asks
			// for.
			CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (shown != null && shown.length() > 0) {
				out.append(" | ").append(shown);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
