/*
 * Base class for the Robolectric app tests. Before each test it starts a BackendServer, routes the
 * app's traffic to it, and clears the static session and toast state that would otherwise leak in
 * from an earlier test. Its helpers type into fields, pull lists, read rows and toasts, and wait
 * on the main looper while background answers arrive. The usual order is signIn or
 * openMainSignedIn, then start a screen, act, and call waitForToast.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yobn.baselib.view.pullrefresh.PullToRefreshBase;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;
import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.fragment.OrderFrame;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Each test gets a fresh backend stand-in from its seed, with the JVM's proxy setting pointing the
 * app's backend host at it, and a clean toast throttle (AppConfig's statics outlive a test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String USER = "seller";
	public static final String PASSWORD = "seller123";

	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = BackendServer.start(0);
		server.setAsProxy();
		// LocSession's fields are static, so without this one test's sign-in would carry into the
		// next.
		LocSession.userToken = null;
		LocSession.userInfo = null;
		resetAlerts();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Lets the next AppConfig.alert show at once. */
	protected static void resetAlerts() throws Exception {
		for (String name : new String[] { "preShowTime", "toast" }) {
			Field field = AppConfig.class.getDeclaredField(name);
			field.setAccessible(true);
			// The field named toast is set to null and preShowTime to 0; both names must match
			// AppConfig's private fields exactly, or getDeclaredField throws.
			field.set(null, name.equals("toast") ? null : 0L);
		}
	}

	/** Runs the main looper until the condition holds (background HTTP calls post back to it). */
	protected static void waitFor(BooleanSupplier condition) {
		// Up to 500 rounds of idling and then sleeping 20 ms, about ten seconds in all before the
		// final assertion fails; the sleep gives background threads time to finish.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text and clears the throttle for the next one. */
	protected static void waitForToast(String text) throws Exception {
		// Only the latest toast is compared, so waiting twice in a row for the same text matches
		// at once unless ShadowToast.reset() runs in between, as CommentsTest does.
		waitFor(() -> text.equals(lastToast()));
		resetAlerts();
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		// setup() takes the activity through create, start and resume, with no intent extras.
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	protected static void type(View view, String text) {
		((EditText) view).setText(text);
	}

	/** A pull gesture on a pull-to-refresh list, scrolled first to its start (pulling down) or end (pulling up). */
	protected static void pull(View pullView, boolean fromStart) {
		ListView list = (ListView) ((PullToRefreshBase<?>) pullView).getRefreshableView();
		int direction = fromStart ? -1 : 1;
		// Scrolls half a list height at a time until the list cannot move further that way, so the
		// gesture begins at that edge.
		while (list.canScrollList(direction)) {
			list.scrollListBy(direction * list.getHeight() / 2);
		}
		// Pulling down drags from y 100 to y 400 and pulling up from 400 to 100, at x 50, in four
		// events 50 ms apart.
		float from = fromStart ? 100 : 400, to = fromStart ? 400 : 100;
		long now = SystemClock.uptimeMillis();
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, from, 0));
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, (from + to) / 2, 0));
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, to, 0));
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, to, 0));
	}

	protected static String text(View textView) {
		return ((TextView) textView).getText().toString();
	}

	protected static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	protected static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/** Data row index of a pull-to-refresh list (after its one header row). */
	protected static View row(ListView list, int index) {
		// Passing null asks the adapter for a new row view built from its current data, so checks
		// see fresh data rather than the view on screen.
		return list.getAdapter().getView(index + 1, null, list);
	}

	protected static int rows(ListView list) {
		// A list holding only its header row gives 0.
		return list.getAdapter().getCount() - 1;
	}

	/** The view of the MainActivity tab showing this fragment type. */
	protected static View tab(MainActivity main, Class<?> fragmentType) {
		// Returns the view of the first matching fragment and fails the test if none is attached.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragmentType.isInstance(fragment)) {
				return fragment.getView();
			}
		}
		throw new AssertionError(fragmentType.getSimpleName() + " not shown");
	}

	/** The list of the order tab at this page of OrderFrame's pager (all, waiting for payment, waiting for verification). */
	protected static PullToRefreshListView orderTab(MainActivity main, int page) {
		ViewPager pager = tab(main, OrderFrame.class).findViewById(R.id.pager);
		// The page's fragment must already have its view, or getView returns null and the lookup
		// fails.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.lvOrder);
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so each started screen can be read only once;
		// started() consumes it the same way.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The next screen this one started, which must be of that class. */
	protected static Intent started(Activity from, Class<?> next) {
		Intent intent = nextStarted(from);
		assertNotNull(intent);
		// Only the target class name is compared, not the extras.
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Signs in, opens the main tabs and waits until the Mine tab has loaded the shop centre. */
	protected MainActivity openMainSignedIn() throws Exception {
		signIn();
		MainActivity main = start(MainActivity.class);
		waitFor(() -> LocSession.userInfo != null);
		// Clears any toast throttle left over from loading, so the test's first toast shows at
		// once.
		resetAlerts();
		return main;
	}

	/** Signs in through the app's own login screen and waits for the stand-in's token. */
	protected void signIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("from", "test")).setup().get();
		type(login.findViewById(R.id.etLoginName), USER);
		type(login.findViewById(R.id.etPwd), PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.isFinishing());
		resetAlerts();
	}
}
