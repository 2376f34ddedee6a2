/*
 * Robolectric tests of the me tab. They cover the balance and the once-a-day sign-in, the trade
 * list it feeds, the screens each list row opens, and the letter-grouped contacts. meTab, balance
 * and clickRow are also used by LoginTest and MeSettingsTest to reach the same list.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The me tab: balance and daily sign-in, trade history, the rows, contacts. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/** Opens the me tab of the home screen and returns its list once its first rows are laid out. */
	static ListView meTab(MainActivity main) throws Exception {
		((SmartTabLayout) main.findViewById(R.id.activity_main_layout_tabs)).getTabAt(2).performClick();
		// The test waits for the first child view, because the list fills only after a layout
		// pass.
		ListView list = (ListView) main.findViewById(R.id.person_layout_lv_list);
		TestApp.idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	static String balance(ListView list) {
		// The balance is read from the header row, which is child 0.
		return ((TextView) list.getChildAt(0).findViewById(R.id.person_item_layout_tv_coins)).getText().toString();
	}

	static void clickRow(ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter. The position
		// doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void signInRaisesTheBalanceOnceADayAndIsListedFirst() throws Exception {
		Store store = TestApp.backend().store();
		// Earlier SignIn trades of user 20 are removed so that today's sign-in is not refused as a
		// repeat.
		for (JSONObject t : store.find("trades", "OwnerId", 20)) {
			if ("SignIn".equals(t.optString("CoinsTypeName"))) store.delete("trades", t.getInt("Id"));
		}
		double before = store.user(20).optDouble("Coins");
		MainActivity main = TestApp.login();
		ListView list = meTab(main);
		// The balance is shown with two decimals and "元". For example, 12.5 is shown as "12.50元".
		TestApp.idleUntil(() -> String.format("%.2f元", before).equals(balance(list)));

		View sign = main.findViewById(R.id.person_layout_sign_in);
		sign.performClick();
		// One sign-in adds 0.1. Both the screen and the server copy are checked, the server copy
		// within 0.001.
		TestApp.idleUntil(() -> String.format("%.2f元", before + 0.1).equals(balance(list)));
		assertEquals(before + 0.1, store.user(20).optDouble("Coins"), 0.001);

		// a second sign-in the same day is refused and adds nothing
		TestApp.idleUntil(sign::isClickable);
		sign.performClick();
		TestApp.idleUntil(() -> sign.isClickable() && "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 0.1, store.user(20).optDouble("Coins"), 0.001);

		clickRow(list, 0);
		// Row 0 opens the trade list, where the newest trade, the sign-in, must be at the top.
		Activity trades = TestApp.next(main);
		RecyclerView rv = (RecyclerView) trades.findViewById(R.id.person_trade_layout_list_layout_recyclerview);
		TestApp.idleUntil(() -> rv.getChildCount() > 0);
		View first = rv.getChildAt(0);
		assertEquals(trades.getString(R.string.daily_sign_in), ((TextView) first.findViewById(R.id.person_trade_list_item_layout_tv_desc)).getText().toString());
		assertEquals("+0.10元", ((TextView) first.findViewById(R.id.person_trade_list_item_layout_tv_changecoins)).getText().toString());
	}

	@Test
	public void rowsOpenFamilyContactsCaseHistoryAndSettings() throws Exception {
		MainActivity main = TestApp.login();
		ListView list = meTab(main);
		Class<?>[] screens = {FamilyManageActivity.class, ContactsActivity.class, PersonCaseHistoryTreeActivity.class, SettingActivity.class};
		// Rows 1 to 4 map to screens[row - 1]. Only the started intent is checked, so none of
		// these screens is created.
		for (int row = 1; row <= 4; row++) {
			clickRow(list, row);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[row - 1].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void contactsAreListedUnderTheirLetters() throws Exception {
		MainActivity main = TestApp.login();
		clickRow(meTab(main), 2);
		Activity contacts = TestApp.next(main);
		ListView lv = (ListView) contacts.findViewById(R.id.contacts_layout_lv_list);
		// The wait is for exactly two rows, one for each contact the server returns.
		TestApp.idleUntil(() -> lv.getChildCount() == 2);
		// the server lists 王建国 (W) before 李秀英 (L); the screen sorts them A-Z under their letters
		String[][] rows = {{"L", "李秀英"}, {"W", "王建国"}};
		for (int i = 0; i < rows.length; i++) {
			View row = lv.getChildAt(i);
			TextView letter = (TextView) row.findViewById(R.id.contacts_adapter_item_layout_tv_letter);
			assertEquals(View.VISIBLE, letter.getVisibility());
			assertEquals(rows[i][0], letter.getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.contacts_adapter_item_layout_tv_name)).getText().toString());
		}
	}
}
