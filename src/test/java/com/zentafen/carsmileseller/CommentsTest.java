/*
 * Tests the comment screens against the server's seeded comments: the three-tab list with its
 * counts, replying from a dialog, the list of comments waiting for a reply, and the picture viewer
 * that opens from a thumbnail and saves pictures. Rows are read through fresh adapter views, and
 * replies go through the dialog opened from a row's reply area. Each step waits on a toast or on
 * row counts, because loading runs in the background.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentafen.carsmileseller.activity.AllCommentActivity;
import com.zentafen.carsmileseller.activity.MallImageActivity;
import com.zentafen.carsmileseller.activity.WaitReplyCommentActivity;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.fragment.CommentTotalFrame;
import com.yobn.baselib.view.pullrefresh.PullToRefreshListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends AppTestBase {

	/**
	 * Prefix of the seeded comment picture URLs; PIC + "c.png" is saved by the viewer as
	 * cmt7c.png.
	 */
	private static final String PIC = Constant.ROMATE_NAME + "upload/cmt7";

	@Test
	public void tabsShowCountsRowsAndPages() throws Exception {
		signIn();
		AllCommentActivity screen = openAll();
		// The seed holds 8 comments, 3 of them bad and 5 unread, and each tab title must repeat
		// its count.
		assertEquals(8, rows(tab(screen, CommentTotalFrame.TYPE_ALL)));
		assertEquals(3, rows(tab(screen, CommentTotalFrame.TYPE_BAD)));
		assertEquals(5, rows(tab(screen, CommentTotalFrame.TYPE_UNREAD)));
		ViewGroup titles = screen.findViewById(R.id.indicator);
		assertEquals("全部评价(8)", text(titles.getChildAt(0)));
		assertEquals("差评(3)", text(titles.getChildAt(1)));
		assertEquals("未读(5)", text(titles.getChildAt(2)));

		ListView all = tab(screen, CommentTotalFrame.TYPE_ALL);
		View first = row(all, 0);
		assertEquals("洗得很干净,服务态度好", text(first, R.id.tvComment));
		assertEquals(5f, ((RatingBar) first.findViewById(R.id.ratBarEvaluate)).getRating(), 0);
		assertEquals(2, ((ViewGroup) first.findViewById(R.id.layImgs)).getChildCount());
		// An unreplied comment shows the reply button, while row 2 already has a reply.
		assertEquals(View.VISIBLE, first.findViewById(R.id.tvReplyBtn).getVisibility());
		View replied = row(all, 2);
		CharSequence reply = ((TextView) replied.findViewById(R.id.tvReply)).getText();
		assertEquals("商家回复: 非常抱歉,欢迎再次到店免费复洗", reply.toString());
		// The first colour span must cover exactly the five characters of 商家回复: in red.
		ForegroundColorSpan red = ((Spanned) reply).getSpans(0, reply.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.rgb(235, 99, 99), red.getForegroundColor());
		assertEquals(5, ((Spanned) reply).getSpanEnd(red));
		assertEquals(View.GONE, replied.findViewById(R.id.tvReplyBtn).getVisibility());
		// A replied comment takes no click on its reply area, so it cannot be answered twice.
		assertFalse(replied.findViewById(R.id.layReply).hasOnClickListeners());
		assertEquals(View.GONE, row(all, 3).findViewById(R.id.layImgs).getVisibility());

		// Page 2 is empty: the list stays and the screen says there is no more.
		pull((View) all.getParent(), false);
		// Pulling up past the end asks for page 2; the toast carries the app_loading_more text and
		// the list stays at 8 rows.
		waitForToast(screen.getString(R.string.app_loading_more));
		assertEquals(8, rows(all));

		// Without the curId and action extras the screen must finish at once.
		AllCommentActivity bare = start(AllCommentActivity.class);
		assertTrue(bare.isFinishing());
	}

	@Test
	public void replyReloadsEveryTab() throws Exception {
		signIn();
		AllCommentActivity screen = openAll();
		ListView unread = tab(screen, CommentTotalFrame.TYPE_UNREAD);
		Dialog dialog = openReply(unread, 0);
		dialog.findViewById(R.id.btnConfirm).performClick();
		// An empty reply must be refused without reloading the list.
		waitForToast("回复内容不能为空");
		assertEquals(5, rows(unread));

		dialog = openReply(unread, 0);
		type(dialog.findViewById(R.id.etMessage), "感谢光临");
		dialog.findViewById(R.id.btnConfirm).performClick();
		waitForToast("回复成功");
		ViewGroup titles = screen.findViewById(R.id.indicator);
		// A reply must reload both the unread tab, now one row shorter, and the all tab, whose
		// first row then shows the new reply.
		waitFor(() -> "未读(4)".equals(text(titles.getChildAt(2))) && rows(unread) == 4);
		waitFor(() -> rows(tab(screen, CommentTotalFrame.TYPE_ALL)) == 8);
		assertEquals("商家回复: 感谢光临", text(row(tab(screen, CommentTotalFrame.TYPE_ALL), 0), R.id.tvReply));

		// Replying to the other four empties the 未读 tab, which then shows no row.
		for (int left = 3; left >= 0; left--) {
			int expected = left;
			// Waits for the reload from the previous reply before opening row 0, since row views
			// are built from the adapter's current data; left runs from 3 down to 0, so four more
			// replies go out.
			waitFor(() -> rows(unread) == expected + 1);
			dialog = openReply(unread, 0);
			type(dialog.findViewById(R.id.etMessage), "感谢光临");
			dialog.findViewById(R.id.btnConfirm).performClick();
			waitForToast("回复成功");
		}
		waitFor(() -> "未读(0)".equals(text(titles.getChildAt(2))));
		// No tvComment view under the list means no data row is laid out.
		waitFor(() -> rows(unread) == 0 && unread.findViewById(R.id.tvComment) == null);
	}

	@Test
	public void waitReplyListsUnrepliedAndShowsTheReply() throws Exception {
		signIn();
		WaitReplyCommentActivity screen = start(WaitReplyCommentActivity.class);
		ListView rows = listOf(screen.findViewById(R.id.pull_refresh_list));
		waitFor(() -> rows(rows) == 5);
		assertEquals("打蜡不均匀,还等了很久", text(row(rows, 1), R.id.tvComment));

		Dialog dialog = openReply(rows, 1);
		type(dialog.findViewById(R.id.etMessage), "抱歉,下次为您免费补蜡");
		dialog.findViewById(R.id.btnConfirm).performClick();
		waitForToast("回复成功");
		// The replied row is updated in place, and a screen opened afterwards loads one comment
		// fewer, which shows the reply reached the server.
		assertEquals("商家回复: 抱歉,下次为您免费补蜡", text(row(rows, 1), R.id.tvReply));

		ListView again = listOf(start(WaitReplyCommentActivity.class).findViewById(R.id.pull_refresh_list));
		waitFor(() -> rows(again) == 4);

		// Replies to all but the last leave one comment without a reply. A pull from the top, then a
		// reply to the last row, go out before either answer is taken: the reload keeps that one
		// comment, and the reply still lands on its own comment.
		for (int i : new int[] { 0, 2, 3 }) {
			// The first list still holds its five rows, so replies to 0, 2 and 3, after row 1
			// earlier, leave row 4 as the only comment without a reply.
			reply(rows, i);
			waitForToast("回复成功");
		}
		pull(screen.findViewById(R.id.pull_refresh_list), true);
		// Sleeping without idling the main looper lets the reload request go out while its answer
		// is not yet handled.
		Thread.sleep(500);
		reply(rows, 4);
		waitForToast("回复成功");
		assertEquals(1, rows(rows));

		// Once every comment has its reply, a pull from the top empties the list and says so.
		pull(screen.findViewById(R.id.pull_refresh_list), true);
		String none = screen.getString(R.string.app_net_loading_none);
		// With nothing left, the loading view stays visible with the app_net_loading_none text and
		// no rows.
		waitFor(() -> none.equals(text(screen, R.id.app_loading_tip)));
		assertEquals(0, rows(rows));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.app_loading).getVisibility());
	}

	@Test
	public void thumbnailOpensTheViewerAtItsPicture() throws Exception {
		signIn();
		WaitReplyCommentActivity screen = start(WaitReplyCommentActivity.class);
		ListView list = listOf(screen.findViewById(R.id.pull_refresh_list));
		waitFor(() -> rows(list) == 5);
		ViewGroup thumbs = row(list, 1).findViewById(R.id.layImgs);
		assertEquals(3, thumbs.getChildCount());
		thumbs.getChildAt(1).performClick();
		Intent opened = started(screen, MallImageActivity.class);
		// Tapping the second thumbnail must pass every picture of that comment together with index
		// 1; the viewer counts positions from 1, so it shows 2/3.
		assertEquals(Arrays.asList(PIC + "a.png", PIC + "b.png", PIC + "c.png"), opened.getStringArrayListExtra("imageUrls"));
		assertEquals(1, opened.getIntExtra("imageIndex", -1));

		MallImageActivity viewer = Robolectric.buildActivity(MallImageActivity.class, opened).setup().get();
		waitFor(() -> "2/3".equals(text(viewer, R.id.tvIntro2)));

		// The viewer finishes when it gets no image list or an empty one.
		assertTrue(start(MallImageActivity.class).isFinishing());
		Intent none = new Intent().putStringArrayListExtra("imageUrls", new ArrayList<String>());
		assertTrue(Robolectric.buildActivity(MallImageActivity.class, none).setup().get().isFinishing());
	}

	@Test
	public void savesTheShownPictureOnce() throws Exception {
		File saved = new File(Constant.downLoadPath, "cmt7c.png");
		// Deleted first so that the first tap downloads the picture instead of finding the file.
		saved.delete();
		Intent intent = new Intent().putExtra("imageIndex", 2).putStringArrayListExtra("imageUrls",
				new ArrayList<String>(Arrays.asList(PIC + "a.png", PIC + "b.png", PIC + "c.png")));
		MallImageActivity viewer = Robolectric.buildActivity(MallImageActivity.class, intent).setup().get();
		waitFor(() -> "3/3".equals(text(viewer, R.id.tvIntro2)));

		viewer.findViewById(R.id.layDownPic).performClick();
		waitForToast("保存成功");
		byte[] served;
		// Reads the same URL straight from the server so the saved bytes can be compared exactly.
		try (InputStream in = new URL(PIC + "c.png").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(saved.toPath()));

		viewer.findViewById(R.id.layDownPic).performClick();
		// A second tap must report that the picture already exists.
		waitForToast("图片已存在");

		// A download that fails leaves no file, so the next tap tries again.
		File first = new File(Constant.downLoadPath, "cmt7a.png");
		first.delete();
		server.stop();
		// putExtra changes the same intent, which now points at index 0 and keeps its earlier
		// extras.
		MallImageActivity offline = Robolectric.buildActivity(MallImageActivity.class, intent.putExtra("imageIndex", 0)).setup().get();
		waitFor(() -> "1/3".equals(text(offline, R.id.tvIntro2)));
		for (int i = 0; i < 2; i++) {
			// Reset before each tap because the same failure toast is awaited twice, and
			// waitForToast only looks at the latest toast.
			ShadowToast.reset();
			offline.findViewById(R.id.layDownPic).performClick();
			waitForToast("保存失败");
			assertFalse(first.exists());
		}

		// Without its storage the phone says so.
		MountedStorageShadow.mounted = false;
		try {
			offline.findViewById(R.id.layDownPic).performClick();
			waitForToast("SD卡不可用");
		} finally {
			// Restored in finally so that a failed wait cannot leave later tests without storage.
			MountedStorageShadow.mounted = true;
		}
	}

	private AllCommentActivity openAll() {
		AllCommentActivity screen = Robolectric.buildActivity(AllCommentActivity.class,
				new Intent().putExtra("curId", "1").putExtra("action", 1)).setup().get();
		// loaded returns true only once all three tabs have views and rows, so a seed with an
		// empty tab would make this wait fail.
		waitFor(() -> loaded(screen));
		return screen;
	}

	private static boolean loaded(AllCommentActivity screen) {
		List<Fragment> tabs = screen.getSupportFragmentManager().getFragments();
		if (tabs == null || tabs.size() < 3) {
			return false;
		}
		for (Fragment f : tabs) {
			if (f.getView() == null || rows(tab(screen, f.getArguments().getInt("type"))) == 0) {
				return false;
			}
		}
		return true;
	}

	/** The list of the comment tab whose "type" argument is given. */
	private static ListView tab(AllCommentActivity screen, int type) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			// Tabs are matched by their type argument, which every fragment must carry, or
			// getArguments returns null.
			if (f.getArguments().getInt("type") == type) {
				return listOf(f.getView().findViewById(R.id.pull_refresh_list));
			}
		}
		throw new AssertionError("no tab " + type);
	}

	private static ListView listOf(View pullView) {
		return ((PullToRefreshListView) pullView).getRefreshableView();
	}

	/** Sends a reply to that row, with no toast shown yet. */
	private static void reply(ListView list, int index) {
		Dialog dialog = openReply(list, index);
		type(dialog.findViewById(R.id.etMessage), "感谢光临");
		// Cleared before the click so the next waitForToast cannot match the toast of an earlier
		// reply with the same text.
		ShadowToast.reset();
		dialog.findViewById(R.id.btnConfirm).performClick();
	}

	private static Dialog openReply(ListView list, int index) {
		// Tapping the row's reply area opens the reply dialog, which is then picked up as the
		// latest dialog.
		row(list, index).findViewById(R.id.layReply).performClick();
		return ShadowDialog.getLatestDialog();
	}
}
