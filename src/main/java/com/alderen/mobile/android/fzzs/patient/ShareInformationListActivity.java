/*
 * Empty screen class that adds nothing to what BaseActivity provides.
 */
package com.alderen.mobile.android.fzzs.patient;

public class ShareInformationListActivity extends BaseActivity{
}
