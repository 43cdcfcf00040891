/*
 * Robolectric tests for the order tabs, the order lists opened from the Mine grid, the edit state,
 * order cancel and order delete. Tests sign in, wait for an adapter count of rows plus one extra
 * item, then drive pulls, broadcasts, clicks or OrderListActivity.operateOrder and check toasts
 * and the rows that remain. The delete test first finishes an order through
 * ConfirmConsumeActivity, so the same operateOrder call is refused and then accepted.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;
import com.zentafen.carsmileseller.activity.ConfirmConsumeActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.activity.OrderListActivity;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.entity.Order;
import com.zentafen.carsmileseller.fragment.MineFrame;
import com.zentafen.carsmileseller.fragment.OrderFrame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrdersTest extends AppTestBase {

	@Test
	public void orderTabsShowCountsAndRows() throws Exception {
		MainActivity main = openMainSignedIn();
		ViewGroup tabs = tab(main, OrderFrame.class).findViewById(R.id.indicator);
		// Tab titles carry the server's counts: 12 in all, 3 waiting for payment and 3 waiting for
		// verification.
		waitFor(() -> "全部(12)".equals(text(tabs.getChildAt(0))));
		assertEquals("待付款(3)", text(tabs.getChildAt(1)));
		assertEquals("待验证(3)", text(tabs.getChildAt(2)));

		ListView all = orderTab(main, 0).getRefreshableView();
		// The first page of the "all" tab shows 10 of the 12 orders.
		waitFor(() -> all.getAdapter().getCount() == 11);
		View row = row(all, 0);
		assertEquals("订单编号[202503150012]", text(row, R.id.tvOrderId));
		assertEquals("待验证", text(row, R.id.tvOrderState));
		assertEquals("精致洗车", text(row, R.id.tvGoodsName));
		assertEquals("3", text(row, R.id.tvCount));
		assertEquals("￥25.00", text(row, R.id.tvUnitePrice));
		// The total is count times unit price: 3 × 25.00 = 75.00.
		assertEquals("￥75.00", text(row, R.id.tvTotalPrice));
		assertEquals("李先生", text(row, R.id.tvUserName));
		assertEquals("2025-03-15 10:12:00", text(row, R.id.tvTime));
		assertEquals(R.drawable.img_user_grade3,
				shadowOf(((ImageView) row.findViewById(R.id.ivGrade)).getDrawable()).getCreatedFromResId());

		ListView waitPay = orderTab(main, 1).getRefreshableView();
		// Three rows plus the extra item, matching the 3 in the tab title.
		waitFor(() -> waitPay.getAdapter().getCount() == 4);
		assertEquals("订单编号[202503120009]", text(row(waitPay, 0), R.id.tvOrderId));
	}

	@Test
	public void pullsLoadPagesAndVerificationReloads() throws Exception {
		MainActivity main = openMainSignedIn();
		PullToRefreshListView pullView = orderTab(main, 0);
		ListView rows = pullView.getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 11);
		// A pull from the end adds the last 2 orders (13 = 12 + 1), a second one shows
		// app_loading_more, a pull from the top reloads the first page of 10, and a further end
		// pull pages again.
		pull(pullView, false);
		waitFor(() -> rows.getAdapter().getCount() == 13);
		pull(pullView, false);
		waitForToast(main.getString(R.string.app_loading_more));
		pull(pullView, true);
		waitFor(() -> rows.getAdapter().getCount() == 11);
		pull(pullView, false);
		waitFor(() -> rows.getAdapter().getCount() == 13);

		// The verify-success broadcast reloads the list back to its first page of 10.
		main.sendBroadcast(new Intent(Constant.BROADCAST_VERIFY_ORDER_SUCCESS));
		waitFor(() -> rows.getAdapter().getCount() == 11);
	}

	@Test
	public void mineGridOpensOrderListsByState() throws Exception {
		MainActivity main = openMainSignedIn();
		GridView grid = tab(main, MineFrame.class).findViewById(R.id.gvMine);
		String[] titles = { "待付款", "待验证" };
		for (int i = 0; i < 2; i++) {
			// Cells 0 and 1 open OrderListActivity with type "1" and "2", and each page's title
			// matches that state.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			Intent intent = nextStarted(main);
			assertEquals(String.valueOf(i + 1), intent.getStringExtra("type"));
			OrderListActivity page = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
			assertEquals(titles[i], text(page, R.id.tvNavBack));
			ListView rows = ((PullToRefreshListView) page.findViewById(R.id.lvOrder)).getRefreshableView();
			waitFor(() -> rows.getAdapter().getCount() == 4);
			// Row 2 is the last of the three rows, and its state text equals the page title.
			assertEquals(titles[i], text(row(rows, 2), R.id.tvOrderState));
		}
	}

	@Test
	public void editStateCancelsAnOrderWaitingForPayment() throws Exception {
		signIn();
		OrderListActivity page = orderList("1");
		ListView rows = ((PullToRefreshListView) page.findViewById(R.id.lvOrder)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 4);
		TextView edit = page.findViewById(R.id.tvNavFinish);
		// The delete area stays hidden until edit mode is on.
		assertEquals(View.GONE, row(rows, 0).findViewById(R.id.layDelOrder).getVisibility());
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.layDelOrder).getVisibility());
		// In edit mode, back only leaves edit mode and does not finish the page.
		page.onBackPressed();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.GONE, row(rows, 0).findViewById(R.id.layDelOrder).getVisibility());
		assertFalse(page.isFinishing());

		edit.performClick();
		// In a type "1" list the delete area cancels the order: one row goes and the next order
		// moves to index 0.
		row(rows, 0).findViewById(R.id.layDelOrder).performClick();
		waitForToast("订单已取消");
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("订单编号[202503110008]", text(row(rows, 0), R.id.tvOrderId));

		// A fresh list also shows two rows, so the cancel reached the server.
		ListView reloaded = ((PullToRefreshListView) orderList("1").findViewById(R.id.lvOrder)).getRefreshableView();
		waitFor(() -> reloaded.getAdapter().getCount() == 3);
		page.onBackPressed();
		// The first back leaves edit mode and the second finishes the page.
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	/**
	 * The delete area asks to delete only orders of status 3, 9 or 11, which OrderListActivity never
	 * lists (type 1 and 2), and OrderTotalFrame never enters the edit state: operateOrder is the way in.
	 */
	@Test
	public void deleteRemovesOnlyAFinishedOrder() throws Exception {
		signIn();
		OrderListActivity page = orderList("2");
		ListView rows = ((PullToRefreshListView) page.findViewById(R.id.lvOrder)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 4);
		page.findViewById(R.id.tvNavFinish).performClick();
		// Clearing toasts first makes the null check below prove the click showed none.
		ShadowToast.reset();
		row(rows, 1).findViewById(R.id.layDelOrder).performClick();
		// Runs every pending main-looper task, so any reply to the click would already have been
		// handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, rows.getAdapter().getCount());
		assertNull(lastToast());

		// Called directly on row 1, delete is refused while the order is unfinished.
		page.operateOrder(OrderListActivity.ORDER_OP_DELETE, 1);
		waitForToast("该订单不能删除");
		assertEquals(4, rows.getAdapter().getCount());

		// Consuming the last ticket of 202503140011 finishes it (status 3) on the stand-in.
		JSONObject json = new JSONObject().put("order_no", "202503140011").put("ticket_count", "1");
		// Order.getInfo builds the order from the JSON, and confirming with ticket_count 1
		// consumes its last ticket; the dialog's message prefix marks success.
		ConfirmConsumeActivity confirm = Robolectric.buildActivity(ConfirmConsumeActivity.class,
				new Intent().putExtra("orderInfo", Order.getInfo(json))).setup().get();
		confirm.findViewById(R.id.btnConfirm).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("恭喜你"));

		// The same delete now succeeds, and the next order moves up into index 1.
		page.operateOrder(OrderListActivity.ORDER_OP_DELETE, 1);
		waitForToast("订单已删除");
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("订单编号[202503130010]", text(row(rows, 1), R.id.tvOrderId));
	}

	private static OrderListActivity orderList(String type) {
		// The list type is passed as a string extra, "1" or "2".
		return Robolectric.buildActivity(OrderListActivity.class, new Intent().putExtra("type", type)).setup().get();
	}
}
