/*
 * Robolectric tests for the Mine tab's shop centre, the balance logs, the goods list and sign-out
 * on an expired token. cells reduces the six-cell grid to one string, such as "3+ 0-", so a badge
 * layout is checked in a single assert, and assertStarted checks the next started activity and,
 * optionally, one extra. Signed-out tests expect every control to open LoginActivity with
 * from=mine; signed-in tests read figures and list pages from the server and expect row counts
 * plus one extra adapter item.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.zentafen.carsmileseller.activity.AllCommentActivity;
import com.zentafen.carsmileseller.activity.BalanceLogActivity;
import com.zentafen.carsmileseller.activity.GoodsListActivity;
import com.zentafen.carsmileseller.activity.LoginActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.activity.MessageTypeActivity;
import com.zentafen.carsmileseller.activity.MyAccountActivity;
import com.zentafen.carsmileseller.activity.OrderListActivity;
import com.zentafen.carsmileseller.activity.RedPacketLogActivity;
import com.zentafen.carsmileseller.activity.WaitReplyCommentActivity;
import com.zentafen.carsmileseller.config.AppConfig;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.fragment.MineFrame;
import com.yobn.baselib.util.PreferencesUtils;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MineTest extends AppTestBase {

	/** Count text and badge visibility of each Mine grid cell, e.g. "3+" or "0-". */
	private static String cells(View mine) {
		GridView grid = mine.findViewById(R.id.gvMine);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			boolean badge = cell.findViewById(R.id.layPoint).getVisibility() == View.VISIBLE;
			// A hidden badge writes "0-" whatever the count text says, so only visible badges show
			// their number.
			sb.append(badge ? text(cell, R.id.tvCount) + "+" : "0-").append(' ');
		}
		// trim drops the space left after the last cell.
		return sb.toString().trim();
	}

	/**
	 * Checks that the next started activity is cls; when key is null, only the class is checked.
	 */
	private static void assertStarted(Activity from, Class<?> cls, String key, Object value) {
		Intent intent = started(from, cls);
		if (key != null) {
			assertEquals(value, intent.getExtras().get(key));
		}
	}

	@Test
	public void signedOutShowsPromptAndEveryTapOpensLogin() {
		MainActivity main = start(MainActivity.class);
		View mine = tab(main, MineFrame.class);
		// Signed out, the name shows a prompt, the balance is hidden and no cell carries a badge.
		waitFor(() -> text(mine, R.id.tvUserName).equals("你还没有登录~"));
		assertEquals(View.GONE, mine.findViewById(R.id.tvBalance).getVisibility());
		assertEquals("0- 0- 0- 0- 0- 0-", cells(mine));
		for (int id : new int[] { R.id.layRight, R.id.laySet, R.id.layUserMore, R.id.ivUserPic, R.id.layBalance,
				R.id.layFavor, R.id.layComment }) {
			mine.findViewById(id).performClick();
			assertStarted(main, LoginActivity.class, "from", "mine");
		}
	}

	@Test
	public void shopCentreReplyAfterLeavingTheTabsIsStillTaken() throws Exception {
		signIn();
		// A controller is kept so the test can pause, stop and destroy the activity later.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> LocSession.userInfo != null);
		// The first load fills userInfo; clearing it means a later non-null value can only come
		// from the reload below.
		LocSession.userInfo = null;
		// A verification reloads the shop centre (the shop has no picture); the tabs close before
		// its reply is taken.
		View mine = tab(main.get(), MineFrame.class);
		main.get().sendBroadcast(new Intent("broadcast_verify_order_success"));
		// Runs main-looper tasks one at a time, at most 100, until the balance shows the loading
		// text, meaning the reload has started; the bound stops the loop if it never does.
		for (int i = 0; i < 100 && !"正在加载...".equals(text(mine, R.id.tvBalance)); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Thread.sleep(500);
		// The activity is destroyed before the reply is handled, and the wait that follows shows
		// the reply still sets userInfo.
		main.pause().stop().destroy();
		waitFor(() -> LocSession.userInfo != null);
		assertEquals("笑笑汽车美容店", LocSession.userInfo.getName());
	}

	@Test
	public void shopCentreShowsFiguresAndOpensItsScreens() throws Exception {
		MainActivity main = openMainSignedIn();
		View mine = tab(main, MineFrame.class);
		waitFor(() -> text(mine, R.id.tvUserName).equals("笑笑汽车美容店"));
		assertEquals("231", text(mine, R.id.tvBalance));
		assertEquals("381", text(mine, R.id.tvComment));
		assertEquals("93", text(mine, R.id.tvFavor));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.layMsgCount).getVisibility());
		assertEquals("3", text(mine, R.id.tvMsgCount));
		// Cells 0, 1, 3 and 4 have badges with counts 3, 3, 5 and 3; cells 2 and 5 have none.
		assertEquals("3+ 3+ 0- 5+ 3+ 0-", cells(mine));

		GridView grid = mine.findViewById(R.id.gvMine);
		// Each entry holds the target class, an extra key and its expected value, and a null key
		// skips the extra check.
		Object[][] cells = { { OrderListActivity.class, "type", "1" }, { OrderListActivity.class, "type", "2" },
				{ AllCommentActivity.class, "curId", "1" }, { WaitReplyCommentActivity.class, null, null },
				{ RedPacketLogActivity.class, null, null }, { GoodsListActivity.class, null, null } };
		for (int i = 0; i < 6; i++) {
			// The grid has no extra item, so the position equals the index.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
			assertStarted(main, (Class<?>) cells[i][0], (String) cells[i][1], cells[i][2]);
		}
		Object[][] buttons = { { R.id.layRight, MessageTypeActivity.class, null }, { R.id.laySet, MyAccountActivity.class, null },
				{ R.id.layBalance, BalanceLogActivity.class, BalanceLogActivity.ACTION_BALANCE },
				{ R.id.layComment, BalanceLogActivity.class, BalanceLogActivity.ACTION_POINT },
				{ R.id.layFavor, BalanceLogActivity.class, BalanceLogActivity.ACTION_SMILE } };
		for (Object[] b : buttons) {
			mine.findViewById((Integer) b[0]).performClick();
			// Entries without an action value pass a null key, so only the started class is
			// compared.
			assertStarted(main, (Class<?>) b[1], b[2] == null ? null : "action", b[2]);
		}
	}

	@Test
	public void logsShowRowsByActionAndPage() throws Exception {
		signIn();
		// The server dates the first log row today at 00:02:00, so the expected text is built from
		// the current date.
		String today = LocalDate.now().toString();
		String[] titles = { "账户余额记录", "总收入", "今日收入" };
		// Actions 1 to 3 list 8, 6 and 2 rows, and each adapter adds one item.
		int[] counts = { 8, 6, 2 };
		for (int action = 1; action <= 3; action++) {
			BalanceLogActivity log = Robolectric.buildActivity(BalanceLogActivity.class,
					new Intent().putExtra("action", action)).setup().get();
			assertEquals(titles[action - 1], text(log, R.id.tvNavBack));
			ListView list = ((PullToRefreshListView) log.findViewById(R.id.pull_refresh_list)).getRefreshableView();
			int rows = counts[action - 1] + 1;
			waitFor(() -> list.getAdapter().getCount() == rows);
			View first = row(list, 0);
			assertEquals("笑券验证", text(first, R.id.tvName));
			assertEquals(today + " 00:02:00", text(first, R.id.tvDate));
			assertEquals("+68.00", text(first, R.id.tvValue));
			assertEquals("余额:231.00", text(first, R.id.tvbalance));
			if (action == 1) {
				// Index 7 is the last of the 8 balance rows, the oldest entry, where value and
				// balance are both 120.00.
				View last = row(list, 7);
				assertEquals("+120.00 余额:120.00", text(last, R.id.tvValue) + " " + text(last, R.id.tvbalance));
				// Pulling from the end with every row loaded shows the app_loading_more toast and
				// leaves the count unchanged.
				pull(log.findViewById(R.id.pull_refresh_list), false);
				waitForToast(AppConfig.context.getString(R.string.app_loading_more));
				assertEquals(rows, list.getAdapter().getCount());
			}
		}
	}

	@Test
	public void goodsListPagesOnPullFromEnd() throws Exception {
		signIn();
		GoodsListActivity goods = start(GoodsListActivity.class);
		View pullView = goods.findViewById(R.id.pull_refresh_list);
		ListView list = ((PullToRefreshListView) pullView).getRefreshableView();
		// The first page has 10 rows, and pulling from the end adds 2, so index 11 is the last
		// row.
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("精致洗车", text(row(list, 0), R.id.tvGoodsName));
		pull(pullView, false);
		waitFor(() -> list.getAdapter().getCount() == 13);
		View last = row(list, 11);
		assertEquals("机油更换 门市价:￥299.00", text(last, R.id.tvGoodsName) + " " + text(last, R.id.tvCashBack));
	}

	@Test
	public void unknownTokenSignsOutToLogin() {
		// A token the server rejects makes MainActivity show a toast, finish, open LoginActivity
		// and clear both the session token and the stored credentials.
		LocSession.userToken = "expired";
		MainActivity main = start(MainActivity.class);
		waitFor(() -> "登录已失效,请重新登录".equals(lastToast()));
		assertTrue(main.isFinishing());
		started(main, LoginActivity.class);
		assertEquals("", LocSession.userToken);
		assertEquals("", PreferencesUtils.getString(main, main.getString(R.string.uCredentials)));
	}
}
