/*
 * Drives the account screens against the local BackendServer: editing the shop name, changing the
 * password, uploading a head picture and logging out. Each test signs in first and then checks
 * both the toast shown and the state left behind in LocSession, in preferences or on the server,
 * the last by rebuilding screens that reload from it.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.activity.ModifyNickActivity;
import com.zentafen.carsmileseller.activity.ModifyPWDActivity;
import com.zentafen.carsmileseller.activity.MyAccountActivity;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.config.LocSession;
import com.yobn.baselib.util.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	/**
	 * Like AppTestBase.signIn but without waiting, so callers can check a refused sign-in toast as
	 * well as a successful one.
	 */
	private static LoginActivity login(String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("from", "test")).setup().get();
		type(login.findViewById(R.id.etLoginName), USER);
		type(login.findViewById(R.id.etPwd), password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void editFieldSavesItOnTheServer() throws Exception {
		openMainSignedIn();
		ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
		MyAccountActivity account = controller.get();
		assertEquals("笑笑汽车美容店 13800138001 0755-26000000",
				text(account, R.id.tvUserName) + " " + text(account, R.id.tvMobile) + " " + text(account, R.id.tvPhone));
		int[] rows = { R.id.layUserName, R.id.layService, R.id.layMobile, R.id.layPhone };
		String[] actions = { "name", "service", "mobile", "phone" };
		Intent edit = null;
		// Every row must open ModifyNickActivity with its own action; only the intent from the
		// first, name row is kept for the edit below.
		for (int i = 0; i < rows.length; i++) {
			account.findViewById(rows[i]).performClick();
			Intent started = started(account, ModifyNickActivity.class);
			assertEquals(actions[i], started.getStringExtra("action"));
			edit = i == 0 ? started : edit;
		}

		ModifyNickActivity nick = Robolectric.buildActivity(ModifyNickActivity.class, edit).setup().get();
		assertEquals("笑笑汽车美容店", text(nick, R.id.etOldPWD));
		// A name of a single space must be refused with the prompt toast, just as an empty one
		// would be.
		type(nick.findViewById(R.id.etOldPWD), " ");
		nick.findViewById(R.id.btnEditPWD).performClick();
		waitForToast("请输入用户名");
		type(nick.findViewById(R.id.etOldPWD), "笑笑洗车旗舰店");
		nick.findViewById(R.id.btnEditPWD).performClick();
		waitForToast("修改成功");
		assertTrue(nick.isFinishing());
		// The account screen is not rebuilt, so the new name must appear after pause and resume
		// alone.
		controller.pause().resume();
		assertEquals("笑笑洗车旗舰店", text(account, R.id.tvUserName));

		// Clearing the cached user and opening MainActivity makes the app fetch the user again,
		// which proves the name was saved on the server and not just locally.
		LocSession.userInfo = null;
		start(MainActivity.class);
		waitFor(() -> LocSession.userInfo != null);
		assertEquals("笑笑洗车旗舰店", LocSession.userInfo.getName());
	}

	@Test
	public void changePasswordChecksInputAndSignsInWithTheNewOne() throws Exception {
		signIn();
		ModifyPWDActivity pwd = start(ModifyPWDActivity.class);
		// Each case holds the old password, the new password, the confirmation and the expected
		// toast. Only the last case succeeds, so every earlier one must leave the stored password
		// unchanged. The length cases are 7 and 21 characters, just outside 8 to 20, and abcd_1234
		// fails on its underscore.
		String[][] cases = { { "", "", "", "请输入原密码" }, { "seller123", "", "", "请输入新密码" },
				{ "seller123", "abc1234", "", "新密码长度必须8-20位" }, { "seller123", "abcd_1234", "", "新密码必须是字母或数字" },
				{ "seller123", "abcdefghij1234567890x", "", "新密码长度必须8-20位" }, { "seller123", "abcd1234", "", "请输入确认密码" },
				{ "seller123", "abcd1234", "abcd12345", "新密码与确认密码必须相同" }, { "wrong999", "abcd1234", "abcd1234", "原密码错误" },
				{ "seller123", "abcd1234", "abcd1234", "修改成功" } };
		for (String[] c : cases) {
			type(pwd.findViewById(R.id.etOldPWD), c[0]);
			type(pwd.findViewById(R.id.etNewPWD), c[1]);
			type(pwd.findViewById(R.id.etConfirmPWD), c[2]);
			pwd.findViewById(R.id.btnEditPWD).performClick();
			waitForToast(c[3]);
		}
		assertTrue(pwd.isFinishing());
		// The old password must now be refused and the new one accepted.
		login(PASSWORD);
		waitForToast("用户名或密码错误");
		LoginActivity login = login("abcd1234");
		waitFor(login::isFinishing);
	}

	@Test
	public void headPictureFromAlbumIsUploadedAndSet() throws Exception {
		openMainSignedIn();
		MyAccountActivity account = start(MyAccountActivity.class);
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/album.jpg");
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		account.findViewById(R.id.layHeadPic).performClick();
		// Item 1 of the chooser must start the album pick that is checked just below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity shadow = shadowOf(account);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The saved JPEG is returned as the pick result; handling it must upload the picture and
		// set the server's thumbnail path as the user's image.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitForToast("修改成功");
		assertEquals(Constant.ROMATE_NAME + "upload/u1_thumb.jpg", LocSession.userInfo.getImg_url());

		// A camera (request 1001) that comes back without its picture leaves that picture's path no
		// folder. Its start is not run: it needs the phone's media store, which Robolectric lacks.
		File head = new File(Constant.cachePath, "head.jpg");
		// Deleting any earlier file first means a directory at that path afterwards could only
		// come from handling this result.
		head.delete();
		account.onActivityResult(1001, Activity.RESULT_OK, new Intent());
		assertFalse(head.isDirectory());
	}

	@Test
	public void logoutForgetsTheTokenAndOpensLogin() throws Exception {
		MainActivity main = openMainSignedIn();
		MyAccountActivity account = start(MyAccountActivity.class);
		account.findViewById(R.id.btnLogout).performClick();
		waitForToast("退出成功");
		// The token becomes an empty string while userInfo becomes null, and the stored
		// credentials preference is emptied as well.
		assertEquals("", LocSession.userToken);
		assertEquals(null, LocSession.userInfo);
		assertEquals("", PreferencesUtils.getString(account, account.getString(R.string.uCredentials)));
		started(account, LoginActivity.class);
		// Logout must finish the main screen as well as the account screen, not just open login on
		// top of them.
		assertTrue(main.isFinishing() && account.isFinishing());
	}
}
