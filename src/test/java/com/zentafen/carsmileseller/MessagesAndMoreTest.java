/*
 * Robolectric tests for the message list, the local message store, the More tab and the about, web
 * and suggestion screens. Most tests sign in, start a screen, wait for the list adapter to reach a
 * count, then tap views and check the intent, toast or dialog that follows. The helpers share one
 * convention: a list's adapter holds one extra item before the rows, so counts are rows plus one
 * and tap positions are indexes plus one. Static state carries between steps: LocSession.userInfo
 * gates the More tab's dial action, MsgDBAdmin.sqliteManager holds the store, and the
 * application's cache directory drives the cache size.
 */
package com.zentafen.carsmileseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.carsmileseller.activity.AboutUsActivity;
import com.zentafen.carsmileseller.activity.BalanceLogActivity;
import com.zentafen.carsmileseller.activity.MainActivity;
import com.zentafen.carsmileseller.activity.MessageTypeActivity;
import com.zentafen.carsmileseller.activity.RedPacketDetailActivity;
import com.zentafen.carsmileseller.activity.SuggestionActivity;
import com.zentafen.carsmileseller.activity.WebActivity;
import com.zentafen.carsmileseller.config.LocSession;
import com.zentafen.carsmileseller.config.Constant;
import com.zentafen.carsmileseller.dbhelp.MsgDBAdmin;
import com.zentafen.carsmileseller.entity.Message;
import com.zentafen.carsmileseller.fragment.MoreFrame;
import com.yobn.baselib.view.pullrefresh.PullToRefreshSideslipListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessagesAndMoreTest extends AppTestBase {

	@Test
	public void messagesShowTypeAndUnreadAndOpenTheirPage() throws Exception {
		signIn();
		MessageTypeActivity screen = start(MessageTypeActivity.class);
		// Six rows are awaited, so the adapter must report seven before the list is used.
		ListView list = messages(screen, 6);
		assertEquals("余额变动", text(row(list, 0), R.id.contact_book_name));
		// Each of the first five rows has its own icon in this order; the test compares the
		// drawable resource the icon was inflated from.
		int[] icons = { R.drawable.img_msg_balance, R.drawable.img_msg_hb, R.drawable.img_msg_order, R.drawable.img_msg_notice,
				R.drawable.img_msg_system };
		for (int i = 0; i < 5; i++) {
			ImageView icon = row(list, i).findViewById(R.id.adapter_contact_book_list_logo);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// The unread dot follows each message's read flag from the server: row 3 is still unread
		// and row 4 is already read.
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.ivRedPonit).getVisibility());
		assertEquals(View.GONE, row(list, 4).findViewById(R.id.ivRedPonit).getVisibility());

		// tap returns the intent the screen started, so each check reads the target class and its
		// extras.
		Intent opened = tap(screen, list, 0);
		assertEquals(BalanceLogActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(BalanceLogActivity.ACTION_BALANCE, opened.getIntExtra("action", 0));
		opened = tap(screen, list, 1);
		assertEquals(RedPacketDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("2", opened.getStringExtra("hongbaoId"));
		opened = tap(screen, list, 3);
		assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Constant.ROMATE_NAME + "pages/rules.html", opened.getStringExtra("domainUrl"));
		// Row 2 starts no screen, so nextStarted yields null.
		assertNull(tap(screen, list, 2));
		// The taps marked the tapped ones read: their replies are taken before the stand-in stops.
		for (int i = 0; i < 4; i++) {
			// The lambda needs an effectively final copy of the loop index.
			int index = i;
			waitFor(() -> row(list, index).findViewById(R.id.ivRedPonit).getVisibility() == View.GONE);
		}
	}

	@Test
	public void openingMarksAMessageRead() throws Exception {
		signIn();
		MessageTypeActivity screen = start(MessageTypeActivity.class);
		ListView list = messages(screen, 6);
		tap(screen, list, 1);
		waitFor(() -> row(list, 1).findViewById(R.id.ivRedPonit).getVisibility() == View.GONE);
		// A freshly started screen loads the list again, so a hidden dot on row 1 shows the read
		// state was kept beyond the first screen, while the untapped row 0 still shows its dot.
		ListView again = messages(start(MessageTypeActivity.class), 6);
		assertEquals(View.GONE, row(again, 1).findViewById(R.id.ivRedPonit).getVisibility());
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.ivRedPonit).getVisibility());
	}

	@Test
	public void dragHandleDeletesOneMessage() throws Exception {
		signIn();
		ListView list = messages(start(MessageTypeActivity.class), 6);
		// The drag handle deletes its row at once; seven items become six, and the row that was at
		// index 2 moves up to index 1.
		row(list, 1).findViewById(R.id.drag_handle).performClick();
		waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("新订单", text(row(list, 1), R.id.contact_book_name));
		// A new screen lists only five rows, so the delete outlasted the screen that made it.
		ListView again = messages(start(MessageTypeActivity.class), 5);
		assertEquals("新订单", text(row(again, 1), R.id.contact_book_name));

		// Two deletes sent before either reply is handled each remove their own message.
		row(again, 1).findViewById(R.id.drag_handle).performClick();
		// The pause lets the first delete be under way while the second click still targets index
		// 2 of the unchanged list, so the two requests name two different messages.
		Thread.sleep(500);
		row(again, 2).findViewById(R.id.drag_handle).performClick();
		waitFor(() -> again.getAdapter().getCount() == 4);
		assertEquals("余额变动", text(row(again, 0), R.id.contact_book_name));
		// The three rows left on screen are checked against a fresh load of three rows, so the
		// local list and the reloaded one agree on which message sits at index 1.
		assertEquals(text(row(messages(start(MessageTypeActivity.class), 3), 1), R.id.contact_book_name),
				text(row(again, 1), R.id.contact_book_name));
	}

	@Test
	public void clearAsksThenEmptiesTheList() throws Exception {
		signIn();
		MessageTypeActivity screen = start(MessageTypeActivity.class);
		ListView list = messages(screen, 6);
		// The finish button opens a confirmation dialog, and its negative button performs the
		// clear.
		screen.findViewById(R.id.tvNavFinish).performClick();
		AlertDialog ask = latestDialog();
		assertEquals("清除", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		String none = screen.getString(R.string.app_net_loading_none);
		// An adapter count of 1 leaves only the extra item, and the loading tip then shows the
		// app_net_loading_none text.
		waitFor(() -> list.getAdapter().getCount() == 1 && none.equals(text(screen, R.id.app_loading_tip)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.app_loading).getVisibility());

		MessageTypeActivity empty = start(MessageTypeActivity.class);
		waitFor(() -> none.equals(text(empty, R.id.app_loading_tip)));
		empty.findViewById(R.id.tvNavFinish).performClick();
		// On an empty list the button opens no new dialog, so the latest dialog is still the one
		// from the first screen.
		assertSame(ask, latestDialog());
	}

	@Test
	public void localStoreKeepsMessages() {
		// The static field is cleared before getInstance, so this test obtains the store through
		// getInstance for its own application rather than holding one set earlier.
		MsgDBAdmin.sqliteManager = null;
		MsgDBAdmin store = MsgDBAdmin.getInstance(RuntimeEnvironment.getApplication());
		store.insert(message("1", "false"));
		store.insert(Arrays.asList(message("2", "false"), message("3", "true")));
		// Rows come back in insertion order: id 1, then ids 2 and 3 from the batch insert.
		List<Message> all = store.queryAll();
		assertEquals(3, all.size());
		Message second = all.get(1);
		// message("2", "false") gives type "1" and value, title and content "v2", "t2", "c2", and
		// its post time is the fixed prefix followed by "2".
		assertEquals(Arrays.asList("2", "1", "v2", "t2", "c2", "false", "2025-03-02"),
				Arrays.asList(second.getId(), second.getType(), second.getValue(), second.getTitle(), second.getContent(),
						second.getIs_read(), second.getPost_time()));
		// update marks only the named message read; id 1 at index 0 stays "false".
		store.update("2");
		assertEquals("true", store.queryAll().get(1).getIs_read());
		assertEquals("false", store.queryAll().get(0).getIs_read());
		// After id 1 is deleted, id 2 moves to index 0 and two rows remain.
		store.delete("1");
		assertEquals("2", store.queryAll().get(0).getId());
		assertEquals(2, store.queryAll().size());
		store.deleteAll();
		assertEquals(0, store.queryAll().size());
	}

	@Test
	public void moreTabShowsAndClearsTheCache() throws Exception {
		TextView size = more(openMainSignedIn()).findViewById(R.id.tvCacheSize);
		// With nothing written to the cache directory yet, the size label is empty.
		assertEquals("", size.getText().toString());

		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures.bin");
		// Writes 2 × 1024 × 1024 = 2,097,152 zero bytes, which the label shows as "2.0MB", so the
		// size is divided by 1024 twice. MainActivity is started again because the size is read
		// when the tab is built.
		Files.write(cached.toPath(), new byte[2 * 1024 * 1024]);
		View more = more(start(MainActivity.class));
		size = more.findViewById(R.id.tvCacheSize);
		assertEquals("2.0MB", size.getText().toString());
		// This row clears the cache: a toast reports success, the label empties and the file is
		// deleted.
		more.findViewById(R.id.layCheckUpdate).performClick();
		waitForToast("缓存清除成功");
		assertEquals("", size.getText().toString());
		assertFalse(cached.exists());
		// With the cache already empty, a second click gives a different toast instead of clearing
		// again.
		more.findViewById(R.id.layCheckUpdate).performClick();
		waitForToast("没有缓存,不需要清除");
	}

	@Test
	public void moreTabDialsTheShopAndOpensPages() throws Exception {
		MainActivity main = openMainSignedIn();
		View more = more(main);
		more.findViewById(R.id.layJoin).performClick();
		// layJoin dials a fixed shop number through ACTION_DIAL; the dialer is only opened, never
		// called directly.
		Intent dial = nextStarted(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800138000", dial.getDataString());
		more.findViewById(R.id.layAboutUs).performClick();
		started(main, AboutUsActivity.class);
		more.findViewById(R.id.laySuggest).performClick();
		started(main, SuggestionActivity.class);

		// Without user info, layJoin shows the not-signed-in toast and starts nothing.
		LocSession.userInfo = null;
		more.findViewById(R.id.layJoin).performClick();
		waitForToast("您还没有登录");
		assertNull(nextStarted(main));
	}

	@Test
	public void aboutShowsVersionAndOpensWebAndDialer() {
		AboutUsActivity about = start(AboutUsActivity.class);
		// The info line is the app name followed by "V1.0".
		assertEquals(about.getString(R.string.app_name) + "V1.0", text(about, R.id.tvAppinfo));
		about.findViewById(R.id.layAboutUs).performClick();
		Intent web = started(about, WebActivity.class);
		// The about page opens WebActivity without extras, which sends it to its default address,
		// as the first check below shows.
		assertNull(web.getExtras());
		about.findViewById(R.id.layJoin).performClick();
		assertEquals(Intent.ACTION_DIAL, nextStarted(about).getAction());
	}

	@Test
	public void webPageLoadsItsUrlAndReloads() {
		WebView rules = start(WebActivity.class).findViewById(R.id.wvBrowse);
		// With no domainUrl extra the page loads Constant.ROMATE_RELE_URL.
		assertEquals(Constant.ROMATE_RELE_URL, shadowOf(rules).getLastLoadedUrl());

		String page = Constant.ROMATE_NAME + "pages/notice.html";
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("domainUrl", page)).setup().get();
		WebView view = web.findViewById(R.id.wvBrowse);
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		// The refresh button reloads the domainUrl given at start, not whatever the view loaded
		// last.
		view.loadUrl("about:blank");
		web.findViewById(R.id.btnResfrsh).performClick();
		assertEquals(page, shadowOf(view).getLastLoadedUrl());

		// Pages may not read local files; a link to another site opens in the browser, not beside "dbmall".
		assertFalse(view.getSettings().getAllowFileAccess());
		assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// ROMATE_RELE_URL is loaded inside the view, while a URL on another host leaves the view's
		// last URL unchanged and is handed to ACTION_VIEW.
		client.shouldOverrideUrlLoading(view, Constant.ROMATE_RELE_URL);
		assertEquals(Constant.ROMATE_RELE_URL, shadowOf(view).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(view, "https://other.example/page.html");
		assertEquals(Constant.ROMATE_RELE_URL, shadowOf(view).getLastLoadedUrl());
		Intent browser = nextStarted(web);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://other.example/page.html", browser.getDataString());
		// The dbmall bridge is added for a page under ROMATE_NAME but not for a page on another
		// host.
		assertNotNull(shadowOf(view).getJavascriptInterface("dbmall"));
		WebView other = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("domainUrl", "https://other.example/page.html")).setup().get().findViewById(R.id.wvBrowse);
		assertEquals("https://other.example/page.html", shadowOf(other).getLastLoadedUrl());
		assertNull(shadowOf(other).getJavascriptInterface("dbmall"));
	}

	@Test
	public void suggestionIsSentAfterFixingThePhone() throws Exception {
		SuggestionActivity form = start(SuggestionActivity.class);
		type(form.findViewById(R.id.etContent), "希望增加夜间服务");
		// Ten digits fail the phone check, and nothing reaches the server.
		type(form.findViewById(R.id.etPhone), "1380013800");
		form.findViewById(R.id.btnSubmit).performClick();
		waitForToast(form.getString(R.string.suggestionPhoneErrorCheck));
		assertNull(server.lastAdvice());

		type(form.findViewById(R.id.etPhone), "13800138000");
		form.findViewById(R.id.btnSubmit).performClick();
		// A valid submission finishes the form with RESULT_OK after the server stores the advice.
		waitFor(form::isFinishing);
		assertEquals("希望增加夜间服务", server.lastAdvice());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("感谢您的反馈", lastToast());
	}

	@Test
	public void suggestionAsksForContentBeforePhone() throws Exception {
		SuggestionActivity form = start(SuggestionActivity.class);
		// Empty content is reported first, even with an invalid phone; once content is present, a
		// blank phone gets its own message.
		type(form.findViewById(R.id.etPhone), "abc");
		form.findViewById(R.id.btnSubmit).performClick();
		waitForToast(form.getString(R.string.suggestionContentCheck));
		type(form.findViewById(R.id.etContent), "好用");
		type(form.findViewById(R.id.etPhone), " ");
		form.findViewById(R.id.btnSubmit).performClick();
		waitForToast(form.getString(R.string.suggestionPhoneCheck));
		assertNull(server.lastAdvice());
	}

	/**
	 * Finds the list inside the pull-to-refresh view and waits until the adapter holds count rows
	 * plus the extra item.
	 */
	private static ListView messages(Activity screen, int count) {
		PullToRefreshSideslipListView pull = screen.findViewById(R.id.pull_refresh_list_sideslip);
		ListView list = pull.getRefreshableView();
		waitFor(() -> list.getAdapter().getCount() == count + 1);
		return list;
	}

	/**
	 * Clicks the row at position index + 1 to skip the extra item, then returns the next started
	 * intent, or null if none was started.
	 */
	private static Intent tap(Activity screen, ListView list, int index) {
		list.performItemClick(row(list, index), index + 1, 0);
		return nextStarted(screen);
	}

	/**
	 * Waits until all four main fragments are attached, so the More fragment exists before tab
	 * looks it up.
	 */
	private static View more(MainActivity main) {
		waitFor(() -> main.getSupportFragmentManager().getFragments() != null
				&& main.getSupportFragmentManager().getFragments().size() == 4);
		return tab(main, MoreFrame.class);
	}

	/**
	 * Builds a message whose value, title, content and post time are all derived from its id, so
	 * assertions can predict every field; the post time is a valid date only for one-digit ids.
	 */
	private static Message message(String id, String read) {
		Message m = new Message();
		m.setId(id);
		m.setType("1");
		m.setValue("v" + id);
		m.setTitle("t" + id);
		m.setContent("c" + id);
		m.setIs_read(read);
		m.setPost_time("2025-03-0" + id);
		return m;
	}
}
