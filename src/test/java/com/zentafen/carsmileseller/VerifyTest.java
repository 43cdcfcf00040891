/*
 * Exercises ticket checking: the keypad on VerifyFrame, verifying a typed ticket and its effect on
 * the order tabs and the Mine balance, scanning order QR codes in CaptureActivity, and
 * ConfirmConsumeActivity's count limits and consume request. A scan is simulated by drawing a real
 * QR code into a camera preview frame and handing it to the activity's camera shadow. The confirm
 * page is opened from an Order built from JSON. Later steps rely on ticket state changed on the
 * backend by earlier steps of the same test, such as a ticket refused once used or one ticket left
 * after two were consumed.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zentafen.carsmileseller.activity.CaptureActivity;
import com.zentafen.carsmileseller.activity.ConfirmConsumeActivity;
import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.entity.Order;
import com.zentafen.carsmileseller.fragment.MineFrame;
import com.zentafen.carsmileseller.fragment.OrderFrame;
import com.zentafen.carsmileseller.fragment.VerifyFrame;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VerifyTest extends AppTestBase {
	/**
	 * Indexed by digit value, so press maps '7' to R.id.num7 through digit - '0'.
	 */
	private static final int[] KEYS = { R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6,
			R.id.num7, R.id.num8, R.id.num9 };

	@Test
	public void keypadGroupsDigitsInFoursAndClears() {
		View verify = tab(start(MainActivity.class), VerifyFrame.class);
		press(verify, "123456789012");
		// Twelve digits show as three groups of four. A click on clear removes only the last digit
		// ("9012" becomes "901"), and a long press empties the field.
		assertEquals("1234 5678 9012", text(verify, R.id.result));
		verify.findViewById(R.id.ivClear).performClick();
		assertEquals("1234 5678 901", text(verify, R.id.result));
		press(verify, "3");
		assertEquals("1234 5678 9013", text(verify, R.id.result));
		verify.findViewById(R.id.ivClear).performLongClick();
		assertEquals("", text(verify, R.id.result));
	}

	@Test
	public void titleFollowsShopAndScanOpensCapture() throws Exception {
		MainActivity main = openMainSignedIn();
		View verify = tab(main, VerifyFrame.class);
		// The verify tab's title takes the shop name only once the shop data has loaded after
		// sign-in.
		waitFor(() -> "笑笑汽车美容店".equals(text(verify, R.id.tvNavBack)));
		verify.findViewById(R.id.tvNavFinish).performClick();
		started(main, CaptureActivity.class);
	}

	@Test
	public void typedTicketVerifiesOnceAndRefreshesOrdersAndBalance() throws Exception {
		MainActivity main = openMainSignedIn();
		View verify = tab(main, VerifyFrame.class);
		ViewGroup tabs = tab(main, OrderFrame.class).findViewById(R.id.indicator);
		// Child 2 of the order tab's indicator is the waiting tab, whose title carries the count:
		// 3 before, 2 after one order is finished.
		waitFor(() -> "待验证(3)".equals(text(tabs.getChildAt(2))));
		assertEquals("231", text(tab(main, MineFrame.class), R.id.tvBalance));

		// The last unused ticket of order 202503140011 (goods at 68.00) finishes that order.
		press(verify, "100000000021");
		verify.findViewById(R.id.btnVerify).performClick();
		waitForResult("恭喜你,验证成功,已验证1张笑券,共消费68.00元");
		waitFor(() -> "待验证(2)".equals(text(tabs.getChildAt(2)))
				&& "299".equals(text(tab(main, MineFrame.class), R.id.tvBalance)));
		confirmResult();
		// Confirming clears the entry, so the same ticket can be typed again from an empty field.
		assertEquals("", text(verify, R.id.result));

		press(verify, "100000000021");
		verify.findViewById(R.id.btnVerify).performClick();
		waitForResult("笑券无效或已被使用");
		confirmResult();

		// Verifying every other waiting ticket empties the 待验证 tab, which then shows no row.
		for (String ticket : new String[] { "100000000011", "100000000012", "100000000013", "100000000031", "100000000032" }) {
			// The entry is not shown to be empty after the refused ticket, so it is cleared before
			// each new ticket is typed.
			verify.findViewById(R.id.ivClear).performLongClick();
			press(verify, ticket);
			verify.findViewById(R.id.btnVerify).performClick();
			// Only the prefix is compared, because the total in the message depends on each
			// ticket's goods.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog
					.getLatestAlertDialog()).getMessage().toString().startsWith("恭喜你,验证成功,已验证1张笑券"));
			confirmResult();
		}
		waitFor(() -> "待验证(0)".equals(text(tabs.getChildAt(2))));
		ListView waiting = orderTab(main, 2).getRefreshableView();
		// Both the list's row count and any rendered order row must be gone.
		waitFor(() -> rows(waiting) == 0 && waiting.findViewById(R.id.tvOrderId) == null);
	}

	@Test
	public void scannedOrderCodeOpensConfirmForThatOrder() throws Exception {
		signIn();
		CaptureActivity capture = start(CaptureActivity.class);
		// An order with no unused ticket is refused and the camera keeps scanning.
		scan(capture, "202503090006");
		waitForToast("该订单没有可验证的笑券");
		scan(capture, "202503150012");
		// peek leaves the intent in place, so started below still finds it.
		waitFor(() -> shadowOf(capture).peekNextStartedActivity() != null);
		Intent next = started(capture, ConfirmConsumeActivity.class);
		Order order = (Order) next.getSerializableExtra("orderInfo");
		assertEquals("202503150012", order.getOrder_no());
		// The ticket count arrives as the text "3", not as a number.
		assertEquals("3", order.getTicket_count());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void scanWithUnknownTokenLogsOut() throws Exception {
		// The backend does not know this token: the app clears it to empty and sends the user to
		// login.
		LocSession.userToken = "stale";
		CaptureActivity capture = start(CaptureActivity.class);
		scan(capture, "202503150012");
		waitForToast("登录已失效,请重新登录");
		started(capture, LoginActivity.class);
		assertEquals("", LocSession.userToken);
	}

	@Test
	public void confirmShowsOrderAndConsumesTheChosenCount() throws Exception {
		signIn();
		ConfirmConsumeActivity page = confirm();
		assertEquals("精致洗车", text(page, R.id.tvGoodsName));
		assertEquals("￥25.00", text(page, R.id.tvPrice));
		assertEquals("顾客订单中有3张笑券可消费", text(page, R.id.tvTicketCount));
		// One click on add raises the count from 1 to 2, and 2 × 25.00 gives the 50.00 in the
		// result.
		page.findViewById(R.id.ivAdd).performClick();
		page.findViewById(R.id.btnConfirm).performClick();
		waitForResult("恭喜你,验证成功,已验证2张笑券,共消费50.00元");
		confirmResult();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

		// One ticket is left on the stand-in: asking for two fails and the page stays.
		ConfirmConsumeActivity again = confirm();
		// The new page is built from the same JSON and still says 3 tickets, but only 1 is left on
		// the backend, so a count of 2 is refused and the page stays open.
		again.findViewById(R.id.ivAdd).performClick();
		again.findViewById(R.id.btnConfirm).performClick();
		waitForResult("验证数量无效,该订单还有1张笑券");
		confirmResult();
		assertFalse(again.isFinishing());
	}

	@Test
	public void countStaysBetweenOneAndTheTicketCount() throws Exception {
		ConfirmConsumeActivity page = confirm();
		View minus = page.findViewById(R.id.ivMinus), add = page.findViewById(R.id.ivAdd);
		assertEquals("1", text(page, R.id.etShopNum));
		// The count starts at 1 with minus disabled; two adds reach the ticket count 3, which
		// disables add.
		assertFalse(minus.isEnabled());
		add.performClick();
		add.performClick();
		assertEquals("3", text(page, R.id.etShopNum));
		assertFalse(add.isEnabled());
		assertTrue(minus.isEnabled());
		minus.performClick();
		assertEquals("2", text(page, R.id.etShopNum));
		assertTrue(add.isEnabled());
		// Typed values above the ticket count are held at 3, including a 20-digit value larger
		// than Long.MAX_VALUE.
		type(page.findViewById(R.id.etShopNum), "5");
		assertEquals("3", text(page, R.id.etShopNum));
		type(page.findViewById(R.id.etShopNum), "12345678901234567890");
		assertEquals("3", text(page, R.id.etShopNum));

		// An empty or zero count is refused on confirm with a toast and no result dialog.
		for (String count : new String[] { "", "0" }) {
			resetAlerts();
			ShadowToast.reset();
			type(page.findViewById(R.id.etShopNum), count);
			page.findViewById(R.id.btnConfirm).performClick();
			assertEquals("请输入购买数量", lastToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelOrMissingOrderFinishes() throws Exception {
		ConfirmConsumeActivity page = confirm();
		page.findViewById(R.id.btnCancel).performClick();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		// Without the orderInfo extra the page finishes as soon as it is set up.
		assertTrue(start(ConfirmConsumeActivity.class).isFinishing());
	}

	/** The confirm page for order 202503150012 as ticket_detail describes it (3 tickets of goods 1). */
	private static ConfirmConsumeActivity confirm() throws Exception {
		// Order.getInfo reads these keys; the price and the ticket count are passed as strings.
		JSONObject json = new JSONObject().put("order_no", "202503150012").put("goods_title", "精致洗车")
				.put("goods_price", "25.00").put("ticket_count", "3").put("add_time", "2025-03-15 10:12:00");
		Intent intent = new Intent().putExtra("orderInfo", Order.getInfo(json));
		return Robolectric.buildActivity(ConfirmConsumeActivity.class, intent).setup().get();
	}

	/** Shows a QR code of the text to the camera as the Y plane of a 640x480 NV21 preview frame. */
	private static void scan(CaptureActivity capture, String text) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 holds a full-size Y plane (640*480 = 307200 bytes) and then interleaved chroma at a
		// quarter of that size, 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Y 255 gives a white background and chroma 128 is neutral, so the frame is plain
		// greyscale.
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				if (code.get(x, y)) {
					// Offsets 170 and 90 centre the 300-pixel code, as (640-300)/2 and
					// (480-300)/2; the top-left module lands at index 90*640+170 = 57770 and turns
					// black.
					frame[(y + 90) * 640 + x + 170] = 0;
				}
			}
		}
		// The activity keeps its Camera in a private field; reflection reaches it so the shadow
		// can call the registered preview callback with this frame, as a live preview would.
		Field camera = CaptureActivity.class.getDeclaredField("camera");
		camera.setAccessible(true);
		shadowOf((Camera) camera.get(capture)).invokePreviewCallback(frame);
	}

	private static void waitForResult(String message) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Matches only a showing dialog whose title is 验证结果 and whose message is exactly the
			// expected one.
			return dialog != null && dialog.isShowing() && "验证结果".equals(shadowOf(dialog).getTitle().toString())
					&& message.equals(shadowOf(dialog).getMessage().toString());
		});
	}

	private static void confirmResult() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the button's work, such as clearing the entry or finishing
		// the page, finish before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(View verify, String digits) {
		for (char digit : digits.toCharArray()) {
			// Only digits are passed; any other character would index outside KEYS.
			verify.findViewById(KEYS[digit - '0']).performClick();
		}
	}
}
