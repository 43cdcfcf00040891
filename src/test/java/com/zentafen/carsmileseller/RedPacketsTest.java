/*
 * Robolectric tests for red packets: the log list, the detail screen with its phone dialog, the
 * grab log, pausing and starting, time checks and publishing, including a picture upload.
 * openDetail and openSet chain the screens the way the app does: the set screen is built from the
 * intent the detail's button started, so it receives the detail's packet. pickTime, choose and
 * turn drive the wheel dialogs and popup lists, and pickFromAlbum delivers a picked file as an
 * activity result. Tests that stop the server check the failure text shown afterwards.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;
import com.zentafen.carsmileseller.activity.RedPacketDetailActivity;
import com.zentafen.carsmileseller.activity.RedPacketLogActivity;
import com.zentafen.carsmileseller.activity.RedPacketReceiveLogActivity;
import com.zentafen.carsmileseller.activity.RedPacketSetActivity;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.entity.RedPacket;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RedPacketsTest extends AppTestBase {

	@Test
	public void listShowsPacketsAndOpensOne() throws Exception {
		signIn();
		RedPacketLogActivity log = start(RedPacketLogActivity.class);
		ListView list = listOf(log);
		waitFor(() -> rows(list) == 3);
		View running = row(list, 1);
		assertEquals("发放中", text(running, R.id.tvState));
		assertEquals("2025-03-01 09:00:00", text(running, R.id.tvDate));
		assertEquals("20个升级红包", text(running, R.id.tvGoodsName));
		assertEquals("剩余 8", text(running, R.id.tvGoodsPrice));
		assertEquals("未开始", text(row(list, 0), R.id.tvState));

		// The first row is clicked at position 1 to skip the extra item, and opens packet id "1".
		list.performItemClick(row(list, 0), 1, 0);
		Intent opened = started(log, RedPacketDetailActivity.class);
		assertEquals("1", opened.getStringExtra("hongbaoId"));
	}

	@Test
	public void detailShowsPacketAndDialsAChosenPhone() throws Exception {
		signIn();
		RedPacketDetailActivity detail = openDetail("2");
		assertEquals("进店洗车立减", text(detail, R.id.tvGreet));
		// The count line shows claimed out of total, 12 of 20.
		assertEquals("已领12/20个", text(detail, R.id.tvPrice));
		assertEquals("笑笑汽车美容店", text(detail, R.id.tvShopName));
		assertEquals("深圳市南山区科技园南路88号", text(detail, R.id.tvShopAddress));

		ListView phones = openPhones(detail);
		// The dialog lists two numbers followed by a cancel entry.
		assertEquals(3, phones.getAdapter().getCount());
		assertEquals("13800138001", text(phones.getAdapter().getView(0, null, phones), R.id.dialog_content));
		assertEquals("取消", text(phones.getAdapter().getView(2, null, phones), R.id.dialog_content));
		phones.performItemClick(phones.getAdapter().getView(1, null, phones), 1, 0);
		// Choosing a number dismisses the dialog and dials it; choosing cancel dismisses it and
		// starts nothing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent dial = nextStarted(detail);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0755-26000000", dial.getDataString());

		phones = openPhones(detail);
		phones.performItemClick(phones.getAdapter().getView(2, null, phones), 2, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(nextStarted(detail));

		// The finish button opens the set screen with the whole RedPacket as a serializable extra,
		// and the share button opens the grab log with the packet id.
		detail.findViewById(R.id.tvNavFinish).performClick();
		Intent set = started(detail, RedPacketSetActivity.class);
		assertEquals("2", ((RedPacket) set.getSerializableExtra("redPacket")).getId());
		detail.findViewById(R.id.tvNavShare).performClick();
		Intent grabs = started(detail, RedPacketReceiveLogActivity.class);
		assertEquals("2", grabs.getStringExtra("id"));
	}

	@Test
	public void grabLogLoadsMoreFromTheEnd() throws Exception {
		signIn();
		RedPacketReceiveLogActivity grabs = Robolectric.buildActivity(RedPacketReceiveLogActivity.class,
				new Intent().putExtra("id", "2")).setup().get();
		ListView list = listOf(grabs);
		// The first page shows 10 grabs, and a pull from the end adds 2, so index 11 is the last.
		waitFor(() -> rows(list) == 10);
		View first = row(list, 0);
		assertEquals("李先生", text(first, R.id.tvGoodsName));
		assertEquals("2.50元", text(first, R.id.tvState));
		assertEquals("领取时间:2025-03-15 10:01:00", text(first, R.id.tvDate));

		pull(grabs.findViewById(R.id.pull_refresh_list), false);
		waitFor(() -> rows(list) == 12);
		assertEquals("林女士", text(row(list, 11), R.id.tvGoodsName));
	}

	@Test
	public void pauseAndStartChangeTheStandInAndReloadTheList() throws Exception {
		signIn();
		RedPacketLogActivity log = start(RedPacketLogActivity.class);
		ListView list = listOf(log);
		waitFor(() -> rows(list) == 3);

		// The button's label names the next action, so it flips after each successful call, and
		// the open log list reloads to show the new state of row 1.
		TextView operate = openSet(openDetail("2")).findViewById(R.id.btnOperhb);
		assertEquals("暂停发放", operate.getText().toString());
		operate.performClick();
		waitForToast("红包已暂停发放");
		assertEquals("开始发放", operate.getText().toString());
		waitFor(() -> rows(list) == 3 && "已暂停".equals(text(row(list, 1), R.id.tvState)));

		TextView again = openSet(openDetail("2")).findViewById(R.id.btnOperhb);
		assertEquals("开始发放", again.getText().toString());
		again.performClick();
		waitForToast("红包已开始发放");
		assertEquals("暂停发放", again.getText().toString());
		waitFor(() -> rows(list) == 3 && "发放中".equals(text(row(list, 1), R.id.tvState)));

		// A reload that fails leaves no row of the old list on screen.
		server.stop();
		log.sendBroadcast(new Intent(Constant.BROADCAST_PUBLISH_HB_SUCCESS));
		// Once the reload fails, the loading tip shows app_loading_fail and no row view is left in
		// the list.
		String fail = log.getString(R.string.app_loading_fail);
		waitFor(() -> fail.equals(text(log, R.id.app_loading_tip)) && list.findViewById(R.id.tvState) == null);
	}

	@Test
	public void timesStayAfterNowAndStartNotAfterStop() throws Exception {
		signIn();
		RedPacketSetActivity set = openSet(openDetail("1"));
		assertEquals("2030-01-31 21:00", text(set, R.id.tvStopTime));

		// Values go to the year, month, day, hour and minute wheels in order; a start later than
		// the stop is reported, and the stop is set equal to the new start.
		pickTime(set, R.id.layStartTime, 2030, 2, 15, 10, 30);
		waitForToast("开始时间不能大于结束时间");
		assertEquals("2030-02-15 10:30", text(set, R.id.tvStartTime));
		assertEquals("2030-02-15 10:30", text(set, R.id.tvStopTime));

		SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The time is read before and after the pick, so a minute that rolls over during the step
		// cannot fail the check.
		String before = minutes.format(new Date());
		// The first minute of the current year lies in the past, so the start is reset to the
		// current time and the stop stays as it was.
		pickTime(set, R.id.layStartTime, Calendar.getInstance().get(Calendar.YEAR), 1, 1, 0, 0);
		waitForToast("选择的时间不能小于当前系统时间");
		String start = text(set, R.id.tvStartTime);
		assertTrue(start, start.equals(before) || start.equals(minutes.format(new Date())));
		assertEquals("2030-02-15 10:30", text(set, R.id.tvStopTime));
	}

	@Test
	public void publishCommonStoresGreetingAndTimes() throws Exception {
		signIn();
		RedPacketDetailActivity detail = openDetail("1");
		RedPacketSetActivity set = openSet(detail);
		assertEquals("普通红包", text(set, R.id.tvType));
		// A common packet hides the advanced conditions.
		assertEquals(View.GONE, set.findViewById(R.id.layAdvance).getVisibility());
		type(set.findViewById(R.id.etContent), "周末洗车送蜡");
		pickTime(set, R.id.layStopTime, 2031, 6, 30, 18, 0);
		set.findViewById(R.id.tvNavFinish).performClick();
		waitForToast("红包发布成功");
		assertTrue(set.isFinishing());

		// Publishing updates the open detail screen, and reopening the set screen shows the new
		// greeting, the kept start and the new stop.
		waitFor(() -> "周末洗车送蜡".equals(text(detail, R.id.tvGreet)));
		RedPacketSetActivity again = openSet(detail);
		assertEquals("周末洗车送蜡", text(again, R.id.etContent));
		assertEquals("2030-01-01 09:00", text(again, R.id.tvStartTime));
		assertEquals("2031-06-30 18:00", text(again, R.id.tvStopTime));
	}

	@Test
	public void publishAdvancedStoresTheChosenConditions() throws Exception {
		signIn();
		RedPacketSetActivity set = openSet(openDetail("2"));
		assertEquals("男", text(set, R.id.tvSex));
		assertEquals("广东省 深圳市 南山区", text(set, R.id.tvArea));
		// Index 2 of the sex list gives the shown text with tag "2"; the age and car price choices
		// are checked after publishing.
		choose(set, R.id.laySex, 2);
		choose(set, R.id.layAge, 3);
		choose(set, R.id.layCarPrice, 1);
		assertEquals("女", text(set, R.id.tvSex));
		assertEquals("2", set.findViewById(R.id.tvSex).getTag());

		set.findViewById(R.id.layArea).performClick();
		Dialog area = ShadowDialog.getLatestDialog();
		// Turning each address wheel to index 1 picks the second province, city and district, and
		// the tag joins their codes with dashes.
		turn(area.findViewById(R.id.wv_address_province), 1);
		turn(area.findViewById(R.id.wv_address_city), 1);
		turn(area.findViewById(R.id.wv_address_area), 1);
		area.findViewById(R.id.btn_myinfo_sure).performClick();
		assertEquals("浙江省 宁波市 江北区", text(set, R.id.tvArea));
		assertEquals("2-22-222", set.findViewById(R.id.tvArea).getTag());

		set.findViewById(R.id.tvNavFinish).performClick();
		waitForToast("红包发布成功");

		RedPacketSetActivity again = openSet(openDetail("2"));
		// The greeting and start time the test did not change keep their stored values.
		assertEquals("进店洗车立减", text(again, R.id.etContent));
		assertEquals("2025-03-01 09:00", text(again, R.id.tvStartTime));
		assertEquals("女", text(again, R.id.tvSex));
		assertEquals("36岁以上", text(again, R.id.tvAge));
		assertEquals("10万以下", text(again, R.id.tvCarPrice));
		assertEquals("浙江省 宁波市 江北区", text(again, R.id.tvArea));
	}

	@Test
	public void albumPictureIsUploadedAndPublishedOrAskedToRetry() throws Exception {
		signIn();
		// Writes a 64 × 48 JPEG under external storage, which needs the storage shadow to report
		// it as mounted.
		File jpeg = new File(Environment.getExternalStorageDirectory(), "DCIM/car.jpg");
		jpeg.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		RedPacketDetailActivity detail = openDetail("3");
		// Packet 3 starts without an advert, and the area appears after a picture is published.
		assertEquals(View.GONE, detail.findViewById(R.id.layAdvert).getVisibility());
		RedPacketSetActivity set = openSet(detail);
		TextView state = set.findViewById(R.id.tvState);

		pickFromAlbum(set, jpeg);
		// The uploading text shows as soon as the result arrives and hides once the upload ends,
		// and the delete icon then appears.
		assertEquals("正在上传", state.getText().toString());
		assertEquals(View.VISIBLE, state.getVisibility());
		waitFor(() -> state.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, set.findViewById(R.id.ivDel).getVisibility());
		set.findViewById(R.id.tvNavFinish).performClick();
		waitForToast("红包发布成功");
		waitFor(() -> detail.findViewById(R.id.layAdvert).getVisibility() == View.VISIBLE);

		RedPacketSetActivity retry = openSet(detail);
		TextView retryState = retry.findViewById(R.id.tvState);
		// The old picture is removed and the server is stopped, so the next upload fails and the
		// state text asks to retry and stays visible.
		retry.findViewById(R.id.ivDel).performClick();
		server.stop();
		pickFromAlbum(retry, jpeg);
		waitForToast("上传失败");
		assertEquals("请重试", retryState.getText().toString());
		assertEquals(View.VISIBLE, retryState.getVisibility());
	}

	private static RedPacketDetailActivity openDetail(String id) {
		RedPacketDetailActivity detail = Robolectric.buildActivity(RedPacketDetailActivity.class,
				new Intent().putExtra("hongbaoId", id)).setup().get();
		// A filled-in name shows the detail has loaded.
		waitFor(() -> text(detail, R.id.tvName).length() > 0);
		return detail;
	}

	/** The settings screen as the detail's set button opens it, with the detail's packet. */
	private static RedPacketSetActivity openSet(RedPacketDetailActivity detail) {
		detail.findViewById(R.id.tvNavFinish).performClick();
		// The set screen is built from the intent the detail started, so it gets the same extras
		// the app would pass.
		return Robolectric.buildActivity(RedPacketSetActivity.class, nextStarted(detail)).setup().get();
	}

	private static ListView openPhones(RedPacketDetailActivity detail) {
		detail.findViewById(R.id.layCallTel).performClick();
		return ShadowDialog.getLatestDialog().findViewById(R.id.lvBook);
	}

	/**
	 * values must hold at least five numbers, one for each wheel in year, month, day, hour, minute
	 * order.
	 */
	private static void pickTime(Activity set, int row, int... values) throws Exception {
		set.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] wheels = { R.id.wv_birth_year, R.id.wv_birth_month, R.id.wv_birth_day, R.id.wv_birth_hour,
				R.id.wv_birth_minute };
		for (int i = 0; i < wheels.length; i++) {
			turn(dialog.findViewById(wheels[i]), values[i]);
		}
		dialog.findViewById(R.id.btn_myinfo_sure).performClick();
	}

	/** Sets a wheel the way a fling does, telling its value listener. */
	private static void turn(NumberPicker wheel, int value) throws Exception {
		// setValue does not call the wheel's value-change listener, so the internal method is
		// reached by reflection with notify set to true.
		Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		set.setAccessible(true);
		set.invoke(wheel, value, true);
	}

	private static void choose(Activity set, int row, int index) {
		set.findViewById(row).performClick();
		// The option list opens in a popup window; an item is clicked there, then OK applies it.
		View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView options = window.findViewById(R.id.listView);
		options.performItemClick(options.getAdapter().getView(index, null, options), index, index);
		window.findViewById(R.id.btnOK).performClick();
	}

	private static void pickFromAlbum(RedPacketSetActivity set, File jpeg) {
		set.findViewById(R.id.layAddPic).performClick();
		// Item 1 of the picture dialog is the album choice, which must start ACTION_PICK on
		// external images before the file is returned as the result.
		shadowOf(latestDialog()).clickOnItem(1);
		Intent pick = nextStarted(set);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
	}

	private static ListView listOf(Activity activity) {
		// Returns the list inside the screen's pull-to-refresh view.
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}
}
