/*
 * Shows one doctor's details to a patient and lets the user share that doctor. onCreateView
 * inflates the layout once, reads the logged-in user id and calls initView. initView binds the
 * views and starts getDoctorDetail. That Volley request's response is parsed off the main thread
 * by AsynHelper into doctorEntity, which setDoctorInfo then renders, ending with the seven-day
 * outpatient strip. doctorEntity is the shared state: the share button's popup leads to shareToWx,
 * which does nothing until the detail has loaded.
 */
package com.alderen.mobile.android.fzzs.patient.fragment;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.WxShareUtils;
import com.alderen.mobile.android.fzzs.patient.view.ShareView;
import com.alderen.mobile.android.lib.imageloader.FailReason;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.imageloader.SimpleImageLoadingListener;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * 医生详细信息
 */
public class ConsultDoctorDetailFragment extends Fragment implements View.OnClickListener
{
	/**
	 * A random UUID with its dashes removed, so the requests issued by getDoctorDetail carry a tag
	 * unique to this fragment instance.
	 */
	private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

	/**
	 * initView reassigns this field from the "extra_patient_id" argument, so a value set here
	 * before the view is created is replaced.
	 */
	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	/**
	 * Like setPatientId, this is overwritten in initView by the "extra_doctor_id" argument.
	 */
	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	private String patientId;

	private VolleyUtils volleyUtils;

	private View parentView;

	private TextView tvPosition;

	private TextView tvName;

	private TextView tvHospital;

	private TextView tvlevel;

	private ImageView ivLevelIcon;

	private TextView tvBelong;

	private ImageView ivPortrait;

	/**
	 * 医生的ID
	 */
	private String doctorId;

	/**
	 * Today's day index with Sunday as 0 through Saturday as 6. It is Calendar.DAY_OF_WEEK minus
	 * 1, so a Wednesday (4) gives 3. It matches the WatchCircle codes and the tvSun to tvSat
	 * labels.
	 */
	private int currentWeek;

	private DoctorEntity doctorEntity;

	private CusListLoadingResultView loadingResultView;

	private Button btnRecommended;

	private FrameLayout flPortrait;

	private ImageView imgDoctorHonor;

	/**
	 * Set to true only in the VIP branch of setDoctorInfo.
	 */
	private boolean isVIP = false;

	private TextView tvTime;

	private TextView tvSun;
	private TextView tvSunTime;

	private TextView tvMon;
	private TextView tvMonTime;

	private TextView tvTue;
	private TextView tvTueTime;

	private TextView tvWed;
	private TextView tvWedTime;

	private TextView tvThu;
	private TextView tvThuTime;

	private TextView tvFri;
	private TextView tvFriTime;

	private TextView tvSat;
	private TextView tvSatTime;
	/**
	 * 当前登录者的ID
	 */
	private String LoginUserID = "";

	private int firstLoading;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// The view is inflated once and kept. When the fragment's view is recreated, the same
		// parentView is returned and initView does not run again, so the doctor detail is not
		// fetched again and the login id is not re-read.
		if(parentView == null){
			parentView = inflater.inflate(R.layout.consult_doctor_detail_layout, container ,false);
			SharedPreferences sp = getActivity().getSharedPreferences("session_table", Context.MODE_PRIVATE);
			// Falls back to "" when no session user is stored. setDoctorInfo compares this with
			// patientId to decide whether to show "自己".
			LoginUserID = sp.getString("user_id", "");
			initView();
		}
		return parentView;
	}


	/**
	 * Created lazily on the first button click and reused for every later click.
	 */
	private ShareView sharePopupWindow = null;

	private String shareTitle = null;
	private String shareDescription = null;
	/**
	 * These three are fields rather than locals because the image-loading callbacks in shareToWx
	 * read them after shareToWx has returned.
	 */
	public String shareUrl = null;


	/**
	 * 初始化界面
	 */
	public void initView(){
		// Requires the fragment to have arguments. A missing key leaves the id null, and
		// String.format then sends the text "null" in the request URL.
		patientId = getArguments().getString("extra_patient_id");
		doctorId = getArguments().getString("extra_doctor_id");
		ivPortrait = (ImageView) parentView.findViewById(R.id.layout_iv_portrait);
		flPortrait = (FrameLayout) parentView.findViewById(R.id.consult_doctor_detail_layout_fl_portrait);
		btnRecommended = (Button) parentView.findViewById(R.id.consult_doctor_detail_layout_btn_introdution_patient);
		btnRecommended.setOnClickListener(this);
		tvName = (TextView) parentView.findViewById(R.id.consult_doctor_detail_layout_tv_name);
		tvPosition = (TextView) parentView.findViewById(R.id.consult_doctor_detail_layout_tv_position);
		tvHospital = (TextView) parentView.findViewById(R.id.consult_doctor_detail_layout_tv_hospital);
		tvlevel = (TextView) parentView.findViewById(R.id.consult_doctor_detail_layout_tv_level_text);
		ivLevelIcon = (ImageView) parentView.findViewById(R.id.consult_doctor_detail_layout_iv_level_icon);

		tvBelong = (TextView) parentView.findViewById(R.id.consult_doctor_detail_layout_tv_belong);
		tvTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_layout_tv_time);

		tvSun = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_sun);
		tvSunTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_sun_time);


		tvMon = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_mon);
		tvMonTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_mon_time);


		tvTue = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_tue);
		tvTueTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_tue_time);


		tvWed = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_wed);
		tvWedTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_wed_time);


		tvThu = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_thu);
		tvThuTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_thu_time);

		tvFri = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_fri);
		tvFriTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_fri_time);

		tvSat = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_sat);
		tvSatTime = (TextView) parentView.findViewById(R.id.consult_doctor_detail_item_layout_tv_sat_time);
		loadingResultView = (CusListLoadingResultView) parentView.findViewById(R.id.consult_doctor_detail_layout_cus_loading_result_panel);

		// initView must finish binding every view before the request starts, because the success
		// path writes to all of them.
		imgDoctorHonor = (ImageView) parentView.findViewById(R.id.img_doctor_honor_header);

		// 获取数据
		getDoctorDetail();

	}




	/**
	 * Only btnRecommended registers this listener, so any click opens the share popup. Errors
	 * while building or showing the popup are printed and otherwise ignored.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (sharePopupWindow == null) {
				sharePopupWindow = new ShareView(getActivity());

				// share icon click listener
				sharePopupWindow.setOnShareClickListener(onShareClickListener);
			}
			sharePopupWindow.showShareView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 微信分享监听
	ShareView.OnShareClickListener onShareClickListener = new ShareView.OnShareClickListener() {

		@Override
		public void onShareWxClick(boolean isFriend) {

			// Shares first and closes the popup afterwards; isFriend chooses between the
			// doctor-card share and the recommendation share in shareToWx.
			shareToWx(isFriend);
			if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
				sharePopupWindow.dismiss();
			}

		}

	};

	/**
	 * When the device is online, this issues a GET with the doctor and patient ids. For doctorId
	 * "d1" and patientId "p2" the URL is the server domain +
	 * "Api/Consulting/DoctorDetail?doctorId=d1&patientId=p2". When offline, it stops the loading
	 * view and shows a toast instead.
	 */
	public void getDoctorDetail()
	{
		if(FZZSPUtil.isConnected()){
			// Starts the spinner only if it is not already running, so a retry after a timeout
			// does not restart it.
			if(loadingResultView != null && !loadingResultView.isLoading()){
				loadingResultView.startLoading();
			}
			if(volleyUtils  == null){
				volleyUtils = new VolleyUtils();
			}
			String url = String.format("%s?doctorId=%s&patientId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "Api/Consulting/DoctorDetail", doctorId,patientId);
			try {
				volleyUtils.get(
						String.class,
						url,
						REQUEST_TAG,
						new VolleyUtils.OnFinishedListener<String>() {

							@Override
							public void onSuccess(String response) {
								// The raw response string goes to AsynHelper under
								// REQUEST_DOCTOR_DETAIL_TAG, and back receives the parsed object.
								// The loading view is stopped before doctorEntity is replaced and
								// rendered.
								AsynHelper helper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_DOCTOR_DETAIL_TAG);
								helper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
									@Override
									public void back(Object object) {
										if (loadingResultView != null && loadingResultView.isLoading()) {
											loadingResultView.stopLoading();
										}
										doctorEntity = (DoctorEntity) object;
										setDoctorInfo();
									}

								});

								// On API 11 and later, the parse runs on a new cached thread pool
								// created for each response; older versions use plain execute. In
								// both cases a null response is passed as an empty string.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
									helper.executeOnExecutor(Executors.newCachedThreadPool(),response == null ? "" : response);
								}else{
									helper.execute(response == null ? "" : response);
								}
							}

							@Override
							public void onFailed(VolleyError error) {
								// processError picks one listener. A timeout calls getDoctorDetail
								// again, so every timeout issues a fresh request with no retry
								// limit here. A network error shows the network-issue view once.
								// Any other error stops the spinner.
								VolleyUtils.processError(
										getActivity(),
										error,
										new VolleyUtils.OnRequestTimeoutListener() {
											@Override
											public void onTimeout() {
												getDoctorDetail();
											}
										},
										new VolleyUtils.OnNetworkErrorListener() {
											@Override
											public void onNetworkError() {
												if (!loadingResultView
														.isShowNetworkIssueView()) {
													loadingResultView
															.showNetworkIssue();
												}
											}
										},
										new VolleyUtils.OnRequestOtherErrorListener() {
											@Override
											public void onResponseOtherError() {
												if (loadingResultView != null && loadingResultView.isLoading()) {
													loadingResultView.stopLoading();
												}
											}
										});
								// Runs after processError returns, whichever listener it chose, so
								// the spinner is stopped on every failure.
								if (loadingResultView != null
										&& loadingResultView.isLoading()) {
									loadingResultView.stopLoading();
								}
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
				// Offline path: nothing is requested, and the toast uses the application context.
				if(loadingResultView!=null){
					loadingResultView.stopLoading();
				}
				FZZSPToastUtils.showToast(getActivity().getApplicationContext(),R.string.network_unvaliable,0);
		}
	}

	/**
	 * 填充界面内容
	 */
	private void setDoctorInfo(){

		// The whole fill is in one try block. An exception from any field stops rendering at that
		// point and is printed, which leaves the later views, including the week strip, unfilled.
		try {
			tvPosition.setText(String.format("%s  %s", doctorEntity.getDepartment(), doctorEntity.getTitleName()));
			tvName.setText(doctorEntity.getNickname());
			tvHospital.setText(doctorEntity.getHospital());
			// The check ignores case. When the logged-in user is the patient being viewed, the
			// owner text is "自己" instead of the server's BelongTo value.
			if (LoginUserID.equalsIgnoreCase(patientId)) {
				tvBelong.setText("自己");
			} else {
				tvBelong.setText(doctorEntity.getBelongTo());
			}
			// Three cases by level. "普通" shows the text label, hides the icon and prints the end
			// time followed by " 到期". "VIP" hides the label and sets the VIP icon. A null or any
			// other level shows "-" for both the level and the time.
			if (doctorEntity.getLevel() != null && doctorEntity.getLevel().equalsIgnoreCase("普通")) {
				tvlevel.setVisibility(View.VISIBLE);
				ivLevelIcon.setVisibility(View.GONE);
				tvlevel.setText("普通会员");
				tvTime.setText(String.format("%s%s", doctorEntity.getEndTime(), " 到期"));
			} else if (doctorEntity.getLevel() != null && doctorEntity.getLevel().equalsIgnoreCase("VIP")) {
				tvlevel.setVisibility(View.GONE);
				Drawable drawable = getResources().getDrawable(R.drawable.icon_vip);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				ivLevelIcon.setImageResource(R.drawable.icon_vip);
				tvTime.setText(String.format("%s%s", doctorEntity.getEndTime(), "  到期"));
				isVIP = true;
			} else {
				// 未查到会员信息，应该和普通会员一样的显示效果
				tvlevel.setVisibility(View.VISIBLE);
				ivLevelIcon.setVisibility(View.GONE);
				tvlevel.setText("-");
				tvTime.setText("-");
			}

			// Only the literal string "null" skips loading; a Java null path still reaches
			// Utils.loadPortrait along with the download URL.
			if(! "null".equals(doctorEntity.getPortraitLocalPath())){
				Utils.loadPortrait(getActivity(),ivPortrait,doctorEntity.getPortraitLocalPath(),doctorEntity.getPortraitUrlForDownLoad());

			}


			// For title grade 1, the honor image is shown and the portrait frame is set to the
			// honor height plus the portrait height minus 28 pixels. For example, 40 and 120 give
			// 132. The heights are the views' current layout sizes, and the name gets a 4-pixel
			// left margin.
			ViewGroup.LayoutParams lp =  flPortrait.getLayoutParams();
			if(doctorEntity.getTitleGrade()==1) {
				imgDoctorHonor.setVisibility(View.VISIBLE);
				lp.height = (imgDoctorHonor.getHeight() + ivPortrait.getHeight() - 28);
				flPortrait.setLayoutParams(lp);
				RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) tvName.getLayoutParams();
				llp.setMargins(4,0,0,0);
				tvName.setLayoutParams(llp);
			}
			else {
				imgDoctorHonor.setVisibility(View.GONE);
			}
			// The schedule is filled last, so it depends on every earlier step succeeding.
			setWeekOutPatientTime();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}





	/**
	 * Resets the time cells, computes today and rings today's label, then marks each entry.
	 * WatchTime and WatchCircle are read through toString and parseInt, so a missing key or
	 * non-numeric value throws into setDoctorInfo's catch.
	 */
	private void setWeekOutPatientTime() {
		cleanWatch();
		List<Map<String, Object>> lstWatchs = doctorEntity.getLstWatchs();
		currentWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		setCurrentBg();
		// A null list throws here; an empty list leaves every time cell blank.
		if(lstWatchs.size()>0) {
			int wt;
			int w;
			for (int i = 0; i < lstWatchs.size(); i++) {
				Map<String, Object> map = lstWatchs.get(i);
				wt = Integer.parseInt(map.get("WatchTime").toString());
				// A WatchTime of zero or below means no slot, so that entry is skipped. A circle
				// value outside 0 to 6 matches no case and is ignored.
				if(wt<=0)
				{
					continue;
				}
				w = Integer.parseInt(map.get("WatchCircle").toString());
				switch (w) {
					// Sunday is always green. In the other cases a cell turns gray when today is
					// Sunday or today comes later in the week. Text is 1 "上午", 2 "下午" and 3 "全天";
					// any other positive time sets the background but no text.
					case 0:
						tvSunTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						if (wt == 3) {
							tvSunTime.setText("全天");
						} else if (wt == 1) {
							tvSunTime.setText("上午");
						} else if (wt == 2) {
							tvSunTime.setText("下午");
						}
						break;

					case 1:
						// Example with today Thursday (4): Tuesday (2) is gray because 4 > 2,
						// while Thursday and Friday stay green. On a Sunday, every Monday to
						// Saturday slot is gray.
						if (currentWeek == 0) {
							tvMonTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));

						} else if (currentWeek > w) {
							tvMonTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else {
							tvMonTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						}
						if (wt == 3) {
							tvMonTime.setText("全天");
						} else if (wt == 1) {
							tvMonTime.setText("上午");
						} else if (wt == 2) {
							tvMonTime.setText("下午");
						}
						break;

					case 2:
						if (currentWeek == 0) {
							tvTueTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));

						} else if (currentWeek > w) {
							tvTueTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else {
							tvTueTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						}
						if (wt == 3) {
							tvTueTime.setText("全天");
						} else if (wt == 1) {
							tvTueTime.setText("上午");
						} else if (wt == 2) {
							tvTueTime.setText("下午");
						}
						break;
					case 3:
						if (currentWeek == 0) {
							tvWedTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else if (currentWeek > w) {
							tvWedTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else {
							tvWedTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						}
						if (wt == 3) {
							tvWedTime.setText("全天");
						} else if (wt == 1) {
							tvWedTime.setText("上午");
						} else if (wt == 2) {
							tvWedTime.setText("下午");
						}
						break;
					case 4:
						if (currentWeek == 0) {
							tvThuTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else if (currentWeek > w) {
							tvThuTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else {
							tvThuTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						}
						if (wt == 3) {
							tvThuTime.setText("全天");
						} else if (wt == 1) {
							tvThuTime.setText("上午");
						} else if (wt == 2) {
							tvThuTime.setText("下午");
						}
						break;
					case 5:
						if (currentWeek == 0) {
							tvFriTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));

						} else if (currentWeek > w) {
							tvFriTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else {
							tvFriTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						}
						if (wt == 3) {
							tvFriTime.setText("全天");
						} else if (wt == 1) {
							tvFriTime.setText("上午");
						} else if (wt == 2) {
							tvFriTime.setText("下午");
						}
						break;
					case 6:
						if (currentWeek == 0) {
							tvSatTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));

						} else if (currentWeek > w) {
							tvSatTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_rect_shape));
						} else {
							tvSatTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rect_shape));
						}
						if (wt == 3) {
							tvSatTime.setText("全天");
						} else if (wt == 1) {
							tvSatTime.setText("上午");
						} else if (wt == 2) {
							tvSatTime.setText("下午");
						}
						break;
				}
			}
		}
	}
	/**
	 * Clears only the seven time cells, both text and background, so a refill cannot keep slots
	 * from an earlier render. The day labels are not touched.
	 */
	private void cleanWatch(){
		tvMonTime.setText("");
		tvMonTime.setBackgroundDrawable(null);
		tvTueTime.setText("");
		tvTueTime.setBackgroundDrawable(null);
		tvWedTime.setText("");
		tvWedTime.setBackgroundDrawable(null);
		tvThuTime.setText("");
		tvThuTime.setBackgroundDrawable(null);
		tvFriTime.setText("");
		tvFriTime.setBackgroundDrawable(null);
		tvSatTime.setText("");
		tvSatTime.setBackgroundDrawable(null);
		tvSunTime.setText("");
		tvSunTime.setBackgroundDrawable(null);
	}

	/**
	 * Walks indices 0 to 6 and gives the green circle only to the label whose index equals
	 * currentWeek; for example, 3 marks tvWed. Other labels keep whatever background they already
	 * have.
	 */
	public void setCurrentBg(){
		for(int i = 0;i<7;i++){
			switch (i){
				case 0:
					if(currentWeek == i){
						tvSun.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
				case 1:
					if(currentWeek==i){
						tvMon.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
				case 2:
					if(currentWeek==i){
						tvTue.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
				case 3:
					if(currentWeek==i){
						tvWed.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
				case 4:
					if(currentWeek==i){
						tvThu.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
				case 5:
					if(currentWeek==i){
						tvFri.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
				case 6:
					if(currentWeek==i){
						tvSat.setBackgroundResource(R.drawable.green_cycle_shape);
					}
					break;
			}
		}
	}

	/**
	 * 分享到微信
	 */
	private void shareToWx(boolean isFriend){
		// Before the detail has loaded, sharing does nothing, although the popup is still
		// dismissed by the caller.
		if(doctorEntity == null){
			return;
		}

		// The friend share builds a card: a title from doctor_card, a three-line description
		// (nickname, department and title, hospital) and a URL carrying the doctor's id. The other
		// branch formats share_recomment and uses a fixed article URL. It does not assign
		// shareDescription, which keeps its earlier value or stays null.
		if(isFriend) {
			shareTitle = getString(R.string.doctor_card);
			shareDescription = doctorEntity.getNickname() + "\n" + String.format("%s  %s", doctorEntity.getDepartment(), doctorEntity.getTitleName()) + "\n" +doctorEntity.getHospital();
			shareUrl = "http://share.example/ShareDoctor/Share?doctorId=" + doctorEntity.getId();
		}
		else {
			shareTitle = getString(R.string.share_recomment,doctorEntity.getHospital(),doctorEntity.getDepartment(),doctorEntity.getNickname(),doctorEntity.getTitleName());
			shareUrl = "http://mp.weixin.qq.com/s?__biz=MzI5ODAzODA3Nw==&mid=100000005&idx=1&sn=10d9fb5c6f610b83be8dbf012cc1cd8c#rd";
		}
		String portriatLocalPath = doctorEntity.getPortraitLocalPath();
		String portriatUrl = doctorEntity.getPortraitUrlForDownLoad();

		// Image choice, in order: a non-blank local portrait path gives a 0.25-scale thumbnail
		// shared at once. Otherwise a usable remote URL is loaded first. Otherwise the default
		// avatar resource is used.
		if(portriatLocalPath != null && portriatLocalPath.trim().length() > 0){

			Bitmap bmp = MessageBitmapCache.getInstance().getThumbnail(getActivity(),portriatLocalPath,0.25f);
			WxShareUtils.shareUrltoWx(shareUrl, shareTitle, shareDescription,isFriend,bmp);

		}

		else if (! ("".equals(portriatUrl) || portriatUrl == null || portriatUrl.trim().length() <= 0 ||
			(Constants.IM_SERVER_DOMAIN.equalsIgnoreCase(portriatUrl)))) {

			// Sharing happens later, in these callbacks. The loaded image is also displayed in
			// ivPortrait, a failed load shares the default avatar, and a cancelled load shares
			// nothing.
			ImageLoader.getInstance().displayImage(portriatUrl, ivPortrait, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					WxShareUtils.shareUrltoWx(shareUrl, shareTitle,  shareDescription,isFriend, R.drawable.ic_avaren);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap loadedImage) {
					Bitmap bmp;
					// On every device except the one whose Build.MODEL equals the literal, the
					// thumbnail is built from the file that the application's image cache holds
					// for this URI. On that model, the loaded bitmap is shared as is.
					if(!Build.MODEL.equals("Nexus 4")){
						File f = ((FZZSPApplication)getActivity().getApplication()).getImageLoadCache().get(imageUri);
						bmp = MessageBitmapCache.getInstance().getThumbnail(getActivity(),f.getAbsolutePath(),0.25f);
					}
					else{
						bmp = loadedImage;
					}
					WxShareUtils.shareUrltoWx(shareUrl, shareTitle, shareDescription,isFriend,bmp);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
		else{
			WxShareUtils.shareUrltoWx(shareUrl, shareTitle,  shareDescription,isFriend, R.drawable.ic_avaren);
		}
	}

	/**
	 * The soft keyboard is collapsed here and again in onResume, so it is closed whenever the
	 * fragment becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// 隐藏软键盘
		CommonHelper.clapseSoftInputMethod(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// 隐藏软键盘
		CommonHelper.clapseSoftInputMethod(getActivity());
	}
}
