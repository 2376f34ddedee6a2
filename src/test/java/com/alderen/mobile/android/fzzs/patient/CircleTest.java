/*
 * Robolectric tests of the doctor circle tab and the collections screen, run against the test
 * backend's seeded posts and users. Shared static helpers select the tab, force a layout so that a
 * row's view holder exists, open a post's action popup and drive the chooser and comment dialogs.
 * The tests act through these helpers and then compare the rows on screen with the rows the
 * backend stored. Circle positions start at 1 because position 0 is the header, and user 20 is the
 * logged-in account throughout.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.EmojiLib;
import com.alderen.mobile.android.base.lib.view.CircleCommentDialog;
import com.alderen.mobile.android.base.lib.view.CommonDialog;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.adapter.CircleAdapter;
import com.alderen.mobile.android.fzzs.patient.adapter.CollectionAdapter;
import com.alderen.mobile.android.fzzs.patient.async.SingleRequestQueue;
import com.alderen.mobile.android.fzzs.patient.fragment.DoctorCircleFragment;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.android.volley.RequestQueue;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doctor circle (tab 1): posts, likes, comments, collecting, photos, shared links; the collections list. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}
	// the seeded posts the patient's doctors (10, 11) wrote, newest first; 84 is by a doctor not bound to him
	static final String SUGAR = "控糖小贴士：主食定量，粗细搭配，饭后散步半小时。";
	static final String CLINIC = "本周三全天门诊，需要复诊的患者请提前预约。";
	static final String WINTER = "天气转冷，心脑血管疾病进入高发期，外出注意保暖，按时服药。";
	static final String SHARED = "推荐大家看看这篇文章。";

	/** Selects the circle tab and returns its list once the posts are stored and shown. */
	static RecyclerView circle(MainActivity main) throws Exception {
		((SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs)).getTabAt(1).performClick();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.doctor_circle_layout_rv_list);
		// getDataCount counts posts without the header; waiting for it to be positive means the
		// first load has been shown.
		TestApp.idleUntil(() -> ((CircleAdapter) list.getAdapter()).getDataCount() > 0);
		return list;
	}

	/** The row at an adapter position (0 is the header), after a layout tall enough for every row. */
	static View row(RecyclerView list, int position) {
		// The list is measured and laid out by hand at 480 by 8000 pixels so that every seeded row
		// gets a view holder. findViewHolderForAdapterPosition returns null for rows that are not
		// laid out, which would fail here.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The comment lines of a post ("name：text"). */
	static List<String> comments(View row) {
		LinearLayout panel = (LinearLayout) row.findViewById(R.id.circle_item_layout_ll_common_panel);
		List<String> lines = new ArrayList<>();
		// The panel's first two children are skipped, so lines start at child 2, and a hidden
		// panel yields an empty list.
		for (int i = 2; panel.getVisibility() == View.VISIBLE && i < panel.getChildCount(); i++) {
			// Nickname and text sit in separate views, and joined together they read as name：text.
			lines.add(text(panel.getChildAt(i), R.id.circle_comment_nickname) + text(panel.getChildAt(i), R.id.circle_comment_text));
		}
		return lines;
	}

	/** Opens the post's menu (like / comment / collect) and taps one of its panels. */
	static void menu(View row, int panel) {
		row.findViewById(R.id.circle_item_layout_ib_comment).performClick();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails early when the tap did not open the popup.
		assertTrue(window.isShowing());
		window.getContentView().findViewById(panel).performClick();
	}

	/** Taps the item with that text in the latest CommonDialog. */
	static void pick(String item) {
		CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<>();
		// TextView matches the given text as a case-insensitive substring, and the first match
		// anywhere in the dialog is tapped; with no match, get(0) throws
		// IndexOutOfBoundsException.
		dialog.getView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Types the comment into the comment dialog, adds the emoji of the first cell when asked, and sends it. */
	static void send(String comment, boolean emoji) throws Exception {
		// The comment dialog may open only after a chooser dialog, so the helper waits for it to
		// be the latest dialog and showing.
		TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CircleCommentDialog && ShadowDialog.getLatestDialog().isShowing());
		CircleCommentDialog dialog = (CircleCommentDialog) ShadowDialog.getLatestDialog();
		for (char c : comment.toCharArray()) {
			// Appends one character at a time, so each one goes through the edit text's change
			// handling separately.
			dialog.getEtComent().append(String.valueOf(c));
		}
		if (emoji) {
			dialog.findViewById(R.id.cus_chat_edit_text_layout_cb_emoj).performClick();
			ViewPager pages = (ViewPager) dialog.findViewById(R.id.i_chat_emoj_panel_layout_viewpager);
			// The emoji pager has no size until it is laid out by hand; after that its first page
			// is child 0, a grid whose cell 0 is tapped.
			pages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			pages.layout(0, 0, 480, 400);
			((GridView) pages.getChildAt(0)).performItemClick(null, 0, 0);
		}
		dialog.getCusComment().getBtnSend().performClick();
	}

	/** The likes, comments or deleted comments the backend keeps for a post. */
	static List<JSONObject> items(int postId, String type) {
		List<JSONObject> found = TestApp.backend().store().find("showItems", "ParentShowId", postId);
		// Keeps only the items of the given Type; removeIf needs find to return a modifiable list.
		found.removeIf(i -> !type.equals(i.optString("Type")));
		return found;
	}

	@Test
	public void theCircleListsTheDoctorsPostsNewestFirstAndOpensPhotosAndPortraits() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView list = circle(main);
		// Four posts from the account's doctors, newest at position 1.
		assertEquals(4, ((CircleAdapter) list.getAdapter()).getDataCount());
		String[][] posts = {{"李秀英", SUGAR}, {"王建国", CLINIC}, {"王建国", WINTER}, {"王建国", SHARED}};
		for (int i = 0; i < posts.length; i++) {
			assertEquals(posts[i][0], text(row(list, i + 1), R.id.circle_item_layout_tv_nickname));
			assertEquals(posts[i][1], text(row(list, i + 1), R.id.circle_item_layout_tv_content));
		}
		// the photo of the oldest post opens the photo viewer on the post's stored pictures
		row(list, 3).findViewById(R.id.circle_item_layout_iv_only_one_photo).performClick();
		Activity viewer = TestApp.next(main);
		assertTrue(viewer instanceof PhotoViewerActivity);
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.photo_view_layout_viewpager)).getAdapter().getCount());
		// The counter reads current/total, so one picture gives 1/1.
		assertEquals("1/1", text(viewer.getWindow().getDecorView(), R.id.photo_view_layout_tv_num));
		// the portrait opens the doctor's card
		row(list, 1).findViewById(R.id.layout_iv_portrait).performClick();
		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(DoctorInforActivity.class.getName(), card.getComponent().getClassName());
		// The doctor card is opened with the author's id, 11, as a string extra.
		assertEquals("11", card.getStringExtra("extra_current_position"));
	}

	@Test
	public void aLikeAndACommentShowOnThePostSurviveARefreshAndCanBeTakenBack() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView list = circle(main);
		menu(row(list, 1), R.id.circle_comment_window_layout_rl_like_panel);
		// The like line appears once the backend has answered, and it ends with the account's
		// display name.
		TestApp.idleUntil(() -> row(list, 1).findViewById(R.id.circle_item_layout_tv_like).getVisibility() == View.VISIBLE);
		assertTrue(text(row(list, 1), R.id.circle_item_layout_tv_like).endsWith("张伟"));
		// only the patient himself is bound to this doctor: the comment dialog opens at once
		menu(row(list, 1), R.id.circle_comment_window_layout_rl_comment_panel);
		send("谢谢李医生 下周见", false);
		TestApp.idleUntil(() -> comments(row(list, 1)).contains("张伟：谢谢李医生 下周见"));
		// Post 83 is the one at position 1, and account 20 owns the comment.
		assertEquals(1, items(83, "Like").size());
		assertEquals(20, items(83, "Comment").get(0).optInt("OwnerId"));

		((DoctorCircleFragment) main.getSupportFragmentManager().getFragments().get(1)).onRefresh(); // pull to refresh
		// Fragment 1 is cast to the circle fragment and refreshed directly; the wait below ends
		// when its loading panel stops.
		CusListLoadingResultView loading = (CusListLoadingResultView) main.findViewById(R.id.doctor_circle_layout_cus_loading_result_panel);
		TestApp.idleUntil(() -> !loading.isLoading());
		// After the reload from the backend, the like and the single comment are still shown, so
		// both were stored.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.circle_item_layout_tv_like).getVisibility());
		assertEquals(Arrays.asList("张伟：谢谢李医生 下周见"), comments(row(list, 1)));

		// the own comment offers delete
		((LinearLayout) row(list, 1).findViewById(R.id.circle_item_layout_ll_common_panel)).getChildAt(2).performClick();
		pick(main.getString(R.string.delete));
		TestApp.idleUntil(() -> comments(row(list, 1)).isEmpty());
		// Deleting a comment leaves an item of Type Deleted for the post.
		assertEquals(1, items(83, "Deleted").size());
		// liked: the menu offers to take the like back
		menu(row(list, 1), R.id.circle_comment_window_layout_rl_like_panel);
		TestApp.idleUntil(() -> row(list, 1).findViewById(R.id.circle_item_layout_tv_like).getVisibility() == View.GONE);
		// Taking the like back removes the stored like item.
		assertTrue(items(83, "Like").isEmpty());
	}

	@Test
	public void aCommentAsAFamilyMemberBoundToTheDoctorIsPostedInTheMembersName() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView list = circle(main);
		// the patient and his member 刘桂兰 are both bound to 王建国: the app asks who comments
		menu(row(list, 2), R.id.circle_comment_window_layout_rl_comment_panel);
		TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
		// Picks the family member rather than the account in the chooser.
		pick("刘桂兰");
		send("我妈妈想预约周三", true); // with the first emoji of the panel
		// The first emoji cell appends EmojiLib.RISUS to the text, both on screen and in the
		// stored content.
		TestApp.idleUntil(() -> comments(row(list, 2)).contains("刘桂兰：我妈妈想预约周三" + EmojiLib.RISUS));
		// 21 is the member's id, so the comment is stored under the member.
		assertEquals(21, items(82, "Comment").get(0).optInt("OwnerId"));
		assertEquals("我妈妈想预约周三" + EmojiLib.RISUS, items(82, "Comment").get(0).optString("Content"));
		// the member's comment is the account's own: deleting it removes it
		((LinearLayout) row(list, 2).findViewById(R.id.circle_item_layout_ll_common_panel)).getChildAt(2).performClick();
		pick(main.getString(R.string.delete));
		TestApp.idleUntil(() -> comments(row(list, 2)).isEmpty());
		assertTrue(items(82, "Comment").isEmpty());
	}

	@Test
	public void collectedPostsAreListedInMyCollectionsAndTheChosenOneIsDeleted() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView list = circle(main);
		menu(row(list, 3), R.id.circle_comment_window_layout_rl_collection_panel);
		TestApp.idleUntil(() -> main.getString(R.string.collecting_success).equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts makes the next wait see the second toast rather than the first one.
		ShadowToast.reset();
		menu(row(list, 1), R.id.circle_comment_window_layout_rl_collection_panel);
		TestApp.idleUntil(() -> main.getString(R.string.collecting_success).equals(ShadowToast.getTextOfLatestToast()));
		Store store = TestApp.backend().store();
		// Both collections are stored under account 20.
		assertEquals(2, store.find("collections", "UserId", 20).size());

		// 我 tab, row 我的收藏
		((SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs)).getTabAt(2).performClick();
		ListView rows = (ListView) main.findViewById(R.id.person_layout_lv_list);
		// Row 5 of the me list is checked to be own_collection before it is tapped, so the click
		// reaches the collections screen.
		assertEquals(main.getString(R.string.own_collection), text(rows.getAdapter().getView(5, null, rows), R.id.person_item_layout_tv_text));
		rows.performItemClick(null, 5, 5);
		Activity collections = TestApp.next(main);
		assertTrue(collections instanceof PatientCollectionActivity);
		ListView lv = (ListView) collections.findViewById(R.id.collection_layout_listview);
		// The list's adapter is a HeaderViewListAdapter, and the items come from the
		// CollectionAdapter it wraps.
		CollectionAdapter adapter = (CollectionAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		TestApp.idleUntil(() -> adapter.getCount() == 2);
		// No header views are added, even though the adapter is wrapped.
		assertEquals(0, lv.getHeaderViewsCount());
		// newest collection first: the sugar post, then the winter post with its photo
		View first = adapter.getView(0, null, lv);
		assertEquals(SUGAR, text(first, R.id.collection_item_layout_tv_content));
		assertEquals("李秀英", text(first, R.id.collection_item_layout_tv_nickname));
		assertEquals(WINTER, text(adapter.getView(1, null, lv), R.id.collection_item_layout_tv_content));

		// long press on the first row, delete
		lv.getOnItemLongClickListener().onItemLongClick(lv, first, 0, 0);
		// The long-press listener was called directly with the first row at position 0; this picks
		// delete in the dialog it opens.
		pick(collections.getString(R.string.delete));
		TestApp.idleUntil(() -> adapter.getCount() == 1);
		// The remaining item is the other collected post, and the store agrees.
		assertEquals(WINTER, adapter.getItem(0).getText());
		List<JSONObject> left = store.find("collections", "UserId", 20);
		assertEquals(1, left.size());
		assertEquals(WINTER, left.get(0).optString("Content"));
	}

	@Test
	public void aSecondPullBeforeTheNextCollectionsArriveListsThemOnce() throws Exception {
		Store store = TestApp.backend().store();
		List<Integer> added = new ArrayList<>();
		try {
			// at least 12 collections: a page of 10, then the rest
			for (int i = 1; i <= 12; i++) {
				// The new ids are kept so that finally can remove exactly these rows, pass or
				// fail.
				added.add(store.insert("collections", new JSONObject().put("UserId", 20).put("Type", 0).put("Content", "收藏" + i)).getInt("Id"));
			}
			// all counts every collection of account 20, not only the 12 added here.
			int all = store.find("collections", "UserId", 20).size();
			MainActivity main = TestApp.login();
			((SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs)).getTabAt(2).performClick();
			((ListView) main.findViewById(R.id.person_layout_lv_list)).performItemClick(null, 5, 5); // 我的收藏
			Activity collections = TestApp.next(main);
			ListView lv = (ListView) collections.findViewById(R.id.collection_layout_listview);
			CollectionAdapter adapter = (CollectionAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
			TestApp.idleUntil(() -> adapter.getCount() == 10);
			lv.setSelection(9);
			// Scrolls to the last of the 10 and waits until the list can scroll no further, so the
			// pull-up acts at the end of the list.
			TestApp.idleUntil(() -> !lv.canScrollVertically(1));
			View swipe = collections.findViewById(R.id.collection_layout_swipe_refresh);
			// Two pull-ups, the second before the next page arrives. After settling, the count
			// must equal all exactly, with no page listed twice.
			ConsultHistoryTest.pullUp(swipe);
			ConsultHistoryTest.pullUp(swipe);
			TestApp.idleUntil(() -> adapter.getCount() >= all);
			TestApp.settle();
			assertEquals(all, adapter.getCount());
		} finally {
			for (int id : added) store.delete("collections", id);
		}
	}

	@Test
	public void aCollectThatGetsNoAnswerIsSentOnceMoreThenReported() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView list = circle(main);
		AtomicInteger sent = new AtomicInteger();
		// Counts finished requests whose URL contains api/Collection, whether they succeeded or
		// failed.
		RequestQueue.RequestFinishedListener<Object> counter = request -> {
			if (request.getUrl().contains("api/Collection")) sent.incrementAndGet();
		};
		SingleRequestQueue.getInstance().addRequestFinishedListener(counter);
		// With the backend stopped, the collect request gets no answer, so its timeout and retry
		// run.
		TestApp.backend().stop();
		try {
			menu(row(list, 1), R.id.circle_comment_window_layout_rl_collection_panel);
			TestApp.idleUntil(() -> main.getString(R.string.request_timeout_with_try).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarts the backend on the ports of the two server settings, even when the wait
			// above fails, so the backend is running again after this test.
			TestApp.backend().listen(URI.create(System.getProperty("fzzs.server.health")).getPort(),
					URI.create(System.getProperty("fzzs.server.im")).getPort());
			SingleRequestQueue.getInstance().removeRequestFinishedListener(counter);
		}
		// Two requests: the first send and one retry before the timeout toast.
		assertEquals(2, sent.get());
	}

	@Test
	public void aSharedLinkOpensInTheWebScreenWhoseMenuCopiesItOrOpensTheBrowser() throws Exception {
		MainActivity main = TestApp.login();
		RecyclerView list = circle(main);
		// the oldest post shares a page that the backend serves: it comes with its link card instead of photos
		String url = TestApp.backend().healthBase() + "Share/85";
		View card = row(list, 4).findViewById(R.id.circle_item_layout_fl_share_panel);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("高血压患者冬季用药须知", text(row(list, 4), R.id.circle_item_layout_tv_share_content));
		// The post at position 3 shows no link card.
		assertEquals(View.GONE, row(list, 3).findViewById(R.id.circle_item_layout_fl_share_panel).getVisibility());
		card.performClick();
		Activity web = TestApp.next(main);
		assertTrue(web instanceof WebShareActivity);
		assertEquals("高血压患者冬季用药须知", ((CusHeadView) web.findViewById(R.id.web_share_layout_ch_head)).getTvTitle().getText().toString());
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_share_layout_webview)).getLastLoadedUrl());
		// Reads the page straight from the backend, with the \A delimiter taking the whole stream
		// as one token, and checks that it carries the title.
		try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("高血压患者冬季用药须知"));
		}

		web.findViewById(R.id.common_head_layout_iv_right).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.web_share_menu_window_layout_btn_copy_address).performClick();
		assertFalse(menu.isShowing());
		ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
		// The address is placed on the clipboard as a URI item, not as plain text.
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getUri().toString());

		web.findViewById(R.id.common_head_layout_iv_right).performClick();
		// The browser button is looked up in the content view of the popup object from the first
		// tap.
		menu.getContentView().findViewById(R.id.web_share_menu_window_layout_btn_open_in_brower).performClick();
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}
}
