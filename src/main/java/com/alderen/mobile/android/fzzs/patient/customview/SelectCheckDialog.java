/*
 * Lets the user pick one check item from a list the server returns for a given doctor, then writes
 * the choice into a TextView supplied by the caller. onCreate sizes the window and calls initView.
 * initView builds the list and starts loadData, whose HTTP callback parses a JSON array of Name/Id
 * objects into maps for the adapter. Picking a row stores the name and id, dismisses the dialog
 * and updates the label. The cancel text notifies an optional CancleClickListener and then
 * dismisses. getName and getCheckId return null until a row has been picked.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.PostConversationNewActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.SelectCheckDialogAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择检查项
 */

public class SelectCheckDialog extends Dialog {
	private TextView tvCheckItem;
	@SuppressWarnings("unused")
	private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
	private String checkName;
	private String checkId;
	private ListView listView;
	private SelectCheckDialogAdapter adapter;
	private List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
	private String patientId;
	private String doctorId;
	@SuppressWarnings("unused")
	private Context context;
	@SuppressWarnings("unused")
	private PostConversationNewActivity postConversationNweActivity;
	private View root;
	private TextView tvCancle;
	private CancleClickListener listener;

	public SelectCheckDialog(Context context, TextView tvCheckItem, String doctorId) {
		super(context, R.style.common_dialog_style);
		root = LayoutInflater.from(getContext()).inflate(R.layout.select_check_dialog_layout, null);
		this.context = context;
		this.tvCheckItem = tvCheckItem;
		this.doctorId = doctorId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(root);
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// The window background is cleared, so only the inflated layout's own background shows.
		dialogWindow.setBackgroundDrawable(null);
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		// The root fills the window, which gets 90% of the screen width. For example, a
		// 1080px screen gives a 972px window.
		root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		params.width = (int) (d.getWidth() * 0.9);
		dialogWindow.setAttributes(params);
		// Touching outside the dialog closes it without picking anything, and the cancel listener
		// is not called in that case.
		this.setCanceledOnTouchOutside(true);
		initView();
	}

	private void initView() {
		tvCancle = (TextView) findViewById(R.id.select_check_dialog_layout_tv_cancle);
		tvCancle.setOnClickListener(onCancleClickListener);
		listView = (ListView) findViewById(R.id.select_check_dialog_layout_list);
		listView.setScrollingCacheEnabled(true);
		adapter = new SelectCheckDialogAdapter(getContext(), lstData);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row is a map built by loadData, with Name and Id already stored as strings.
				checkName = ((Map<String, Object>) adapter.getItem(position)).get("Name").toString();
				checkId = ((Map<String, Object>) adapter.getItem(position)).get("Id").toString();
				SelectCheckDialog.this.dismiss();
				// The label gets a fixed prefix before the name. For example, a name of "ECG"
				// gives "检查项目: ECG", and the label switches to the title text color.
				tvCheckItem.setText(String.format("%s%s", "检查项目: ", checkName));
				tvCheckItem.setTextColor(root.getResources().getColor(R.color.common_text_title_color));
			}
		});
		listView.setAdapter(adapter);
		// 刷新数据
		loadData();
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;

	}

	/**
	 * The request is a GET to HEALTHIM_SERVER_DOMAIN + "api/ConsultingType/GetList?doctorId=" +
	 * doctorId. String.format writes a null doctorId as the text "null".
	 */
	private void loadData() {
		AsyncHttpClientUtil.get(getContext(),
				String.format("%s/GetList?doctorId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/ConsultingType", doctorId),
				new NormalHttpResponseHandler(getContext()) {

					@Override
					public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
						// Only statuses 200 and 201 are parsed. Any other status reported as
						// success leaves the list as it was.
						if (statusCode == 200 || statusCode == 201) {
							try {
								// A new list replaces lstData, so updateData gets a different list
								// object from the one the adapter was created with.
								lstData = new ArrayList<Map<String, Object>>();
								// Bad JSON, an element that is not an object, or a missing Name or
								// Id key jumps to the catch. The stack trace is printed, and the
								// adapter keeps its earlier data, because updateData is only
								// reached after the whole array has been parsed.
								JSONArray jsonArray = new JSONArray(new String(responseBody));
								for (int i = 0; i < jsonArray.length(); i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									JSONObject jsonObject = (JSONObject) jsonArray.get(i);
									map.put("Name", jsonObject.get("Name").toString());
									map.put("Id", jsonObject.get("Id").toString());
									lstData.add(map);
								}
								adapter.updateData(lstData);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable throwable, Object args) {
						// 请求超时则重新加载
						if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT && SelectCheckDialog.this.isShowing()) {
							loadData();
						}
					}
				});
	}

	private View.OnClickListener onCancleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is optional. The dialog is dismissed whether or not one is set.
			if (listener != null) {
				listener.back(v);
			}
			SelectCheckDialog.this.dismiss();
		}
	};

	public void setOnCancleClickListener(CancleClickListener listener) {
		this.listener = listener;
	}

	public interface CancleClickListener {
		public void back(View v);
	}

	public String getName() {
		return checkName;
	}

	public String getCheckId() {
		return checkId;
	}
}
