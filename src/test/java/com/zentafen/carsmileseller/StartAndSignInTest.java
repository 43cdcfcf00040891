/*
 * Drives the app's start path under Robolectric: the application's startup work (storage folder,
 * version info, push token, image loader), the launcher that shows the first-install pages once
 * and the login screen after that, the ad screen, the sign-in form's checks and token handling,
 * and the main screen's tabs, update offer and double back press. Several tests depend on the
 * backend's answers: the shop name, the wrong-password message and the update notice. Helpers
 * inherited from AppTestBase do the waiting and the reading of toasts. StartApp.tapLastPage is
 * shared, so both classes leave the first-install pages the same way.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yobn.baselib.util.PreferencesUtils;
import com.zentafen.carsmileseller.activity.ADActivity;
import com.zentafen.carsmileseller.activity.FirstInstallActivity;
import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.activity.WelComeActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.fragment.MineFrame;
import com.zentafen.carsmileseller.service.UpdateVersionService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The start, the sign-in and the main tabs. */
public class StartAndSignInTest extends AppTestBase {

	/**
	 * Preference key under which a successful sign-in stores the user token; reading null means
	 * nothing was stored, as after a refused password.
	 */
	private static final String CREDENTIALS = "uCredentials";

	@Test
	public void applicationSetsUpStorageVersionPushAndImageLoader() throws Exception {
		// The data folder sits directly under external storage and must already exist here, before
		// any activity runs, so the application creates it during its own startup.
		File dir = new File(Environment.getExternalStorageDirectory(), "carsmileseller");
		assertEquals(dir.getAbsolutePath(), AppConfig.sdcardDataDir);
		assertTrue(dir.isDirectory());
		// Version code 1 and name "1.0" are also copied into the phoneInfo JSON under "version",
		// next to system_name "Android".
		assertEquals(1, AppConfig.versionCode);
		assertEquals("1.0", AppConfig.versionName);
		assertEquals("1.0", AppConfig.phoneInfo.getString("version"));
		assertEquals("Android", AppConfig.phoneInfo.getString("system_name"));
		// A non-empty push token shows that registration finished during application startup.
		assertFalse(AppConfig.xgToken.isEmpty());
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void launcherOpensFirstInstallPagesOnceThenLogin() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelComeActivity.class.getName(), launch.getComponent().getClassName());
		WelComeActivity welcome = Robolectric.buildActivity(WelComeActivity.class, launch).setup().get();
		// A back press during the welcome delay is ignored, so the screen must not finish early.
		welcome.onBackPressed();
		assertFalse(welcome.isFinishing());
		// Advances the main looper 1.6 s so the welcome screen's delayed move to the next screen
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertOpened(welcome, FirstInstallActivity.class);

		FirstInstallActivity first = start(FirstInstallActivity.class);
		ViewPager pager = first.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Only the last page reacts to taps, so the first page carries no click listener.
		assertFalse(page(first, 0).hasOnClickListeners());
		StartApp.tapLastPage(first);
		// Tapping the last page stores version 1, the same value as AppConfig.versionCode, in
		// baselib_preferences; the second launch below reads it.
		assertEquals(1, first.getSharedPreferences("baselib_preferences", Context.MODE_PRIVATE).getInt("version", 0));
		assertOpened(first, LoginActivity.class);

		// Same launch intent again: with the version stored, the welcome screen goes straight to
		// LoginActivity and skips the first-install pages.
		WelComeActivity again = Robolectric.buildActivity(WelComeActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertOpened(again, LoginActivity.class);
	}

	@Test
	public void adShowsPictureThenOpensLogin() {
		ADActivity ad = Robolectric.buildActivity(ADActivity.class,
				new Intent().putExtra("imageUrl", Constant.ROMATE_NAME + "upload/goods1.png")).setup().get();
		// The ad screen shows the picture named by the imageUrl extra, then moves on to login
		// after the same 1.6 s wait.
		View picture = ad.findViewById(R.id.ivAdvert);
		assertEquals(View.VISIBLE, picture.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertOpened(ad, LoginActivity.class);
	}

	@Test
	public void signInChecksInputBeforeSending() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// Each row holds a name, a password and the expected toast. A name of spaces only fails
		// the name check. Passwords of 5 and 17 characters fail the password check, while the
		// 6-character password in the wrong-password test gets past the check to the backend.
		String[][] cases = { { "  ", PASSWORD, login.getString(R.string.loginNameCheck) },
				{ USER, "12345", login.getString(R.string.loginPwdCheck) },
				{ USER, "12345678901234567", login.getString(R.string.loginPwdCheck) } };
		for (String[] c : cases) {
			resetAlerts();
			submit(login, c[0], c[1]);
			assertEquals(c[2], lastToast());
		}
		// No dialog and no next activity: a refused input sends nothing and stays on the form.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(nextStarted(login));
		assertFalse(login.isFinishing());
	}

	@Test
	public void signInSavesTokenOpensMainAndMineShowsShop() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		submit(login, USER, PASSWORD);
		// The sign-in answer arrives asynchronously, so the test polls until the screen finishes
		// instead of asserting at once.
		waitFor(login::isFinishing);
		// The token held in memory must equal the stored preference, so a later start can restore
		// it.
		assertEquals(LocSession.userToken, PreferencesUtils.getString(login, CREDENTIALS));
		assertFalse(LocSession.userToken.isEmpty());
		Intent next = started(login, MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		View mine = tab(main, MineFrame.class);
		// The Mine tab fills in the shop name from a later answer, hence the wait.
		waitFor(() -> "笑笑汽车美容店".equals(text(mine, R.id.tvUserName)));
	}

	@Test
	public void signInWithWrongPasswordShowsBackendMessage() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		submit(login, USER, "123456");
		waitForToast("用户名或密码错误");
		// A refused sign-in leaves the preference unset, so the next start still shows the form.
		assertNull(PreferencesUtils.getString(login, CREDENTIALS));
		assertNull(nextStarted(login));
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedTokenSkipsFormUnlessOpenedFromAScreen() throws Exception {
		PreferencesUtils.putString(RuntimeEnvironment.getApplication(), CREDENTIALS, "saved");
		// A stored token is read at start: LoginActivity copies it into LocSession.userToken and
		// forwards to MainActivity without inflating the form, which is why btnLogin is absent.
		LoginActivity skipped = start(LoginActivity.class);
		assertOpened(skipped, MainActivity.class);
		assertNull(skipped.findViewById(R.id.btnLogin));
		assertEquals("saved", LocSession.userToken);

		// With from=mine the form shows even though a token is stored; a successful sign-in then
		// returns RESULT_OK to the caller instead of starting MainActivity.
		LoginActivity from = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("from", "mine")).setup().get();
		submit(from, USER, PASSWORD);
		waitFor(from::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
		assertNull(nextStarted(from));
	}

	@Test
	public void mainTabsShowTitlesAndSwitchIcons() throws Exception {
		MainActivity main = openMainSignedIn();
		// The order tab holds an indicator of its own: take the main layout's.
		ViewGroup root = (ViewGroup) main.findViewById(R.id.pager).getParent();
		// The tab strip is the last child of the pager's parent, and its four children match the
		// titles in order.
		ViewGroup tabs = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		String[] titles = { "验证", "订单", "我的", "更多" };
		assertEquals(4, tabs.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], text(tabs.getChildAt(i)));
		}
		// Only the selected tab shows its _active icon: tab 0 is selected at start, and clicking
		// tab 2 moves the pager to item 2 and swaps both icons.
		assertIcon(tabs, 0, R.drawable.img_one_active);
		assertIcon(tabs, 2, R.drawable.img_third);
		tabs.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertIcon(tabs, 0, R.drawable.img_one);
		assertIcon(tabs, 2, R.drawable.img_third_active);
	}

	@Test
	public void newerVersionOffersUpdateThatDownloadsAndInstalls() throws Exception {
		MainActivity main = openMainSignedIn();
		// Main asks for the latest version by itself after it opens, and the dialog appears once
		// that answer arrives.
		waitFor(() -> latestDialog() != null);
		AlertDialog dialog = latestDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		assertEquals("新版本:验证更快,修复已知问题", shadowOf(dialog).getMessage().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's work, so the service start is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(main).getNextStartedService();
		assertEquals(UpdateVersionService.class.getName(), update.getComponent().getClassName());
		assertEquals(Constant.ROMATE_NAME + "download/carsmileseller_v2.apk", update.getStringExtra("url"));

		ServiceController<UpdateVersionService> service = Robolectric.buildService(UpdateVersionService.class, update);
		// Robolectric does not run started services by itself, so the service is built from the
		// recorded intent and given one start command (flags 0, startId 1).
		service.create().startCommand(0, 1);
		// A one-element array lets the lambda keep the install intent it finds, because a plain
		// local would have to be effectively final.
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		File apk = new File(Constant.downLoadPath, "carsmileseller_v2.apk");
		// The file holds exactly the body served for that path, proving that the service saved the
		// download in Constant.downLoadPath under the URL's file name.
		assertEquals("update package download/carsmileseller_v2.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(Uri.fromFile(apk), install[0].getData());
		// The service stops itself after handing the package to the installer.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesMain() throws Exception {
		MainActivity main = openMainSignedIn();
		// The first press only warns; the second, with no time advanced in between, finishes the
		// activity.
		main.onBackPressed();
		assertEquals("再按一次退出", lastToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private static void submit(LoginActivity login, String name, String password) {
		type(login.findViewById(R.id.etLoginName), name);
		type(login.findViewById(R.id.etPwd), password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	private static void assertOpened(Activity from, Class<? extends Activity> next) {
		// Adds to started the check that the screen which launched the next one is finishing.
		started(from, next);
		assertTrue(from.isFinishing());
	}

	private static View page(FirstInstallActivity first, int position) {
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so a
		// page's view is found without going through the adapter.
		return first.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private static void assertIcon(ViewGroup tabs, int tab, int icon) {
		// getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon above
		// the tab title; the shadow tells which resource built it.
		assertEquals(icon, shadowOf(((TextView) tabs.getChildAt(tab)).getCompoundDrawables()[1]).getCreatedFromResId());
	}
}
