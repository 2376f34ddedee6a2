/*
 * Binds a list of questionnaire entities into list-view rows, one row per entity, keeping the
 * caller's list by reference rather than copying it. getView inflates or reuses a row and caches
 * its child views in a ViewHolder tag. It then fills the portrait, title, creator name, status tip
 * and date, and shows an honor badge whose presence resizes the row's container. The signed-in
 * user id is read once from shared preferences in the constructor and compared with an entity's
 * owner. OnItemClickLintener opens the questionnaire screen for one position and requires the
 * context to be an Activity.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.QuestionnaireListActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireEntity;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class NQuestionnaireFragmentAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private String userId;
	/**
	 * The empty list here is replaced by the constructor's argument, so a null argument makes
	 * getCount throw.
	 */
	private List<QuestionnaireEntity> lstData = new ArrayList<QuestionnaireEntity>();
	public NQuestionnaireFragmentAdapter(Context context, List<QuestionnaireEntity> lst) 
	{
		this.context = context;
		this.lstData = lst;
		inflater = LayoutInflater.from(context);
		// Falls back to "-1" when no user is stored, so getUserName then matches only an owner
		// whose id is the string "-1".
		userId = context.getSharedPreferences("session_table", Context.MODE_PRIVATE)
				.getString("user_id", "-1");
	}

	@Override
	public int getCount() 
	{
		return lstData.size();
	}

	@Override
	public Object getItem(int index) 
	{
		return lstData.get(index);
	}

	@Override
	public long getItemId(int index) 
	{
		// The row position doubles as the id, so an id follows the position, not the entity, when
		// the list changes order.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup arg2)
	{
		ViewHolder holder;
		final QuestionnaireEntity model = lstData.get(index);
		// A null convertView means there is no row to recycle: inflate one and cache its child
		// lookups in the tag so later binds skip findViewById.
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.return_visit_fragment_item_layout, null);
			holder.ivPortrait = (CircleImageView) convertView.findViewById(R.id.layout_iv_portrait);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.questionnaire_fragment_item_tv_title);
			holder.tvDoctorName = (TextView)convertView.findViewById(R.id.questionnaire_fragment_item_tv_doctor_name);
			holder.tvStatus = (TextView)convertView.findViewById(R.id.questionnaire_fragment_item_tv_status);
			holder.tvDate = (TextView)convertView.findViewById(R.id.questionnaire_fragment_item_tv_date);
			holder.vTip = convertView.findViewById(R.id.questionnaire_fragment_item_v_count);
			holder.llParentView = (LinearLayout)convertView.findViewById(R.id.questionnaire_fragment_item_ll_layout);
			holder.imgDoctorHonor = (ImageView)convertView.findViewById(R.id.img_doctor_honor_header);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
			
		}
		// Any exception while binding is printed and the partly filled row is still returned, so
		// one bad entity does not stop the list from drawing.
		try
		{
			// The avatar loads from the server domain plus the relative path only when a creator
			// exists and the URL is neither null nor the literal text "null"; otherwise the
			// default avatar replaces whatever a recycled row showed.
			if(model.getCreator() != null && model.getCreator().getPortraitUrl() != null && !"null".equals(model.getCreator().getPortraitUrl()))
			{
				Utils.loadPortrait(context, holder.ivPortrait,
						null, Constants.IM_SERVER_DOMAIN + model.getCreator().getPortraitUrl());
			}
			else
			{
				holder.ivPortrait.setImageResource(R.drawable.ic_avatar);
			}
			
			// Wraps the title in book-title brackets, e.g. "Diet" becomes 《Diet》; a null title
			// shows as 《null》.
			holder.tvTitle.setText(String.format("%s%s%s", "《", model.getTitle(), "》"));

			// A missing creator shows a blank name instead of keeping the previous row's name.
			holder.tvDoctorName.setText(model.getCreator() != null ? model.getCreator().getNickname() : "");

			//状态提示
			showTip(model, holder);
			//时间显示
			holder.tvDate.setText(Utils.dealVisitTime(model.getCreateTime(), context));
			
			// 处理名医头像显示
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.llParentView.getLayoutParams();
			int level = 0;
			// Integer.valueOf throws NumberFormatException for null as well as for non-numeric
			// text, so both fall back to level 0, the plain row.
			try
			{
				level = Integer.valueOf(model.getTitleGrade());
			}
			catch(NumberFormatException e)
			{
				level = 0;
			}
			// Level 1 shows the badge and grows the container to badge height plus portrait height
			// plus 28 pixels, e.g. 40 + 60 + 28 = 128. Any other level hides the badge and shrinks
			// the container to the portrait height. Both branches set the height, so a recycled
			// row never keeps the other size.
			if(level == 1) {
				holder.imgDoctorHonor.setVisibility(View.VISIBLE);
				layoutParams.height = holder.imgDoctorHonor.getLayoutParams().height + holder.ivPortrait.getLayoutParams().height + 28;
				holder.llParentView.setLayoutParams(layoutParams);
			} else {
				holder.imgDoctorHonor.setVisibility(View.GONE);
				layoutParams.height = holder.ivPortrait.getLayoutParams().height;
				holder.llParentView.setLayoutParams(layoutParams);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Builds a relative date label: status 0 puts the today string before the short time, 1 the
	 * yesterday string and 2 the day-before string. Any other status shows the short date alone.
	 */
	private void compareDate(QuestionnaireEntity model, TextView tvDate)
	{
		long today = ConvertUtil.getCurrentTime();
		int status = ConvertUtil.compareDate(model.getCreateTime(), today);
		if(status == 1)			//昨天
		{
			tvDate.setText(String.format("%s%s", context.getResources().getString(R.string.yestoday), ConvertUtil.getSystemShortTimeFormat(model.getCreateTime())));
		}
		else if(status == 0)	//今天
		{
			tvDate.setText(String.format("%s%s", context.getResources().getString(R.string.today), ConvertUtil.getSystemShortTimeFormat(model.getCreateTime())));
		}
		else if(status == 2)	//前天
		{
			tvDate.setText(String.format("%s%s", context.getResources().getString(R.string.before_yesterday), ConvertUtil.getSystemShortTimeFormat(model.getCreateTime())));
		}
		else
		{
			tvDate.setText(ConvertUtil.getSystemShortDateFormat(model.getCreateTime()));
		}
	}
	
	/**
	 * Returns the person string when the owner's id equals the stored user id. Otherwise it
	 * returns the owner's nickname, with null, "<null>" and "null" all mapped to the unknown
	 * string. A null owner or owner id throws.
	 */
	private String getUserName(QuestionnaireEntity model)
	{
		String userName;
		String me = context.getResources().getString(R.string.person);
		if(model.getOwner().getId().equals(userId))	//如果是自己
		{
			userName = context.getResources().getString(R.string.person);
		}
		else	//否则显示是创建者的名字
		{
			if(model.getOwner().getNickname() == null || "<null>".equals(model.getOwner().getNickname()) || "null".equals(model.getOwner().getNickname()))
			{
				userName = context.getResources().getString(R.string.unknow);
			}
			else
			{
				userName = model.getOwner().getNickname();
			}
		}
		return userName;
	}
	
	/**
	 * Statuses 1 and 2 both show the not-filled text in the highlight colour and differ only in
	 * the tip dot, which shows for 1 and hides for 2. Status 3 shows the submitted text in grey
	 * without the dot. Any other status changes nothing, so a reused row keeps its previous text,
	 * colour and dot.
	 */
	private void showTip(QuestionnaireEntity entity, ViewHolder holder)
	{
		switch(entity.getStatus())
		{
			case 1:	//未完成，未填写内容
				holder.tvStatus.setText(context.getResources().getString(R.string.content_not_filled));
				holder.vTip.setVisibility(View.VISIBLE);
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.integral_number_color));
				break;
			case 2:	//未完成，未填写内容
				holder.vTip.setVisibility(View.GONE);
				holder.tvStatus.setText(context.getResources().getString(R.string.content_not_filled));
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.integral_number_color));
				break;
			case 3:	//已完成，已填写内容并提交
				holder.tvStatus.setText(context.getResources().getString(R.string.questionnaire_has_commit));
				holder.vTip.setVisibility(View.GONE);
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.common_grey_text_color));
				break;
			default:
				break;
		}
	}
	
	public static class ViewHolder
	{
		CircleImageView ivPortrait;
		TextView tvTitle;
		TextView tvDoctorName;
		TextView tvStatus;
		TextView tvDate;
		View vTip;
		LinearLayout llParentView;
		ImageView imgDoctorHonor;
	}
	
	/**
	 * Click handler bound to one list position when it is constructed; it looks up the entity in
	 * lstData only when clicked, so it reflects the list as it is at click time.
	 */
	public class OnItemClickLintener implements View.OnClickListener
	{
		private int position;
		public OnItemClickLintener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v) 
		{
			QuestionnaireEntity model = lstData.get(position);
			Intent intent = null;
			if(model != null)
			{
				// Casting the context to Activity means this listener needs an Activity context.
				// The result returns to that Activity's onActivityResult under request code
				// 0x1027.
				intent = new Intent();
				intent.setClass(context, QuestionnaireListActivity.class);
				intent.putExtra("extra_data", model);
				((Activity)context).startActivityForResult(intent, 0x1027);
			}
		}
	}

}
