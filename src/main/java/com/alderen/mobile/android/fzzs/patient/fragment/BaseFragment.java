/*
 * Base for fragments that a host can tell to refresh unread counts, reload data, or notify of data
 * changes.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment{

	public abstract void onRefreshUnRead(JSONObject json , int unReadCount);

	public void notifyDataSetChanged(){

	}

	public abstract void getData();
}
