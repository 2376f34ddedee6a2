package com.alderen.mobile.android.fzzs.patient;

import android.content.Context;

import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginStoresTheAccountAndTheNextStartSkipsLogin() throws Exception {
		MainActivity main = TestApp.login();
		Realm realm = FZZSPApplication.getInstance().getAccountsRealm();
		assertNotNull(realm.where(AccountEntity.class).findFirst());
		assertEquals("20", RuntimeEnvironment.getApplication().getSharedPreferences("session_table", Context.MODE_PRIVATE).getString("user_id", ""));
		assertTrue(TestApp.start() instanceof MainActivity);
	}
}
