/*
 * Backs the fixed "me" menu list: the constructor builds six rows of title, icon and category, and
 * getView binds each row from one shared layout. Row 0 doubles as the profile header: above its
 * menu entry it shows the account's portrait, name and phone number, and a tap on it opens the
 * profile screen. Two setters change state read at bind time: the balance text and whether the
 * case-library red dot is hidden. They do not refresh the list themselves, so the caller must
 * trigger a redraw for a change to appear.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.PersonInfoActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.lib.view.CusTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的界面适配器
 */
public class PersonAdapter extends BaseAdapter
{
	/**
	 * 我的积分类型
	 */
	public static final int OWN_INTEGRAL_CATEGORY = 1;
	
	/**
	 * 购药记录类型
	 */
	public static final int DRUG_USE_STATISTICS_CATEGORY = 2;
	
	/**
	 * 通讯录
	 */
	public static final int MAIL_LIST_CATEGORY = 3;
	
	/**
	 * 我的收藏
	 */
	public static final int OWN_COLLECTION_CATEGORY = 4;
	
	/**
	 * 病历库
	 */
	public static final int SICK_LIBRARY_CATEGORY = 5;
	
	/**
	 * 设置类型
	 */
	public static final int SETTING_CATEGORY = 6;
	/**
	 * 付款给医生
	 */
	public static final int PAYTO_DOCTOR_CATEGORY = 7;
	
	/**
	 * 亲情设置
	 */
	public static final int FAMILY_SETTING = 8;
	private Context mContext;	//上下文
	/**
	 * Empty until setAccountCoins is called, and shown only on the balance row.
	 */
	private String accountCoins = "";	//帐户余额
	private List<PersonItemEntity> list = new ArrayList<>();	//数据
	private LayoutInflater inflater;	//布局适配器
	private AccountEntity accountEntity;	//帐户信息
	private boolean isRemindCategoryTagClose = false;	//红点是否关闭，默认不关闭
	
	public PersonAdapter(Context context, AccountEntity accountEntity)
	{
		this.mContext = context;
		this.accountEntity = accountEntity;
		inflater = LayoutInflater.from(context);
		// Row order is display order: the first entry is the balance row and also carries the
		// profile header, because getView keys the header on index 0.
		list.add(new PersonItemEntity(R.string.balance_account, R.drawable.person_own_integral_bg_shape, R.drawable.ic_own_integral, OWN_INTEGRAL_CATEGORY));
		list.add(new PersonItemEntity(R.string.family_setting, R.drawable.person_own_integral_bg_shape, R.drawable.ic_family_setting, OWN_INTEGRAL_CATEGORY));
		list.add(new PersonItemEntity(R.string.mail_list, R.drawable.person_mail_list_bg_shape, R.drawable.ic_mail_list, MAIL_LIST_CATEGORY));
		list.add(new PersonItemEntity(R.string.case_library, R.drawable.person_sick_library_bg_shape, R.drawable.ic_sick_library, SICK_LIBRARY_CATEGORY));
		list.add(new PersonItemEntity(R.string.own_setting, R.drawable.person_own_setting_bg_shape, R.drawable.ic_own_setting, SETTING_CATEGORY));
		list.add(new PersonItemEntity(R.string.own_collection, R.drawable.person_mail_list_bg_shape, R.drawable.chatting_add_collection_btn_normal, OWN_COLLECTION_CATEGORY));
	}
	
	/**
	 * 设置是否关闭红点
	 */
	public void setRemindCategoryTagClose(boolean isClose)
	{
		// Read only when the case-library row is next bound; call notifyDataSetChanged afterwards
		// to show the change.
		isRemindCategoryTagClose = isClose;
	}
	
	/**
	 * 设置帐户余额
	 */
	public void setAccountCoins(String accountCoins)
	{
		// The text is shown exactly as given on the balance row at its next bind; no formatting is
		// applied.
		this.accountCoins = accountCoins;
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int index)
	{
		return list.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		return index;
	}

	public class ViewHolder
	{
		public View vSpace;	//间隔
		public ImageView ivImage;//items图标
		public CusTextView tvTitle;
		public View vBottomLine;	//底部横线
		public TextView tvcoins;
		public RelativeLayout rlPersonInfor;	//个人信息布局
		public ImageView ivPortrait;	//头像
		public TextView tvNickname;	//昵称
		public TextView tvPhoneNum;	//手机号
		public View vTopSpace;	//头空间
		public View vCenterSpace;//布局与布局之间的空间
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup arg2)
	{
		try
		{
			ViewHolder holder = null;
			// A fresh row takes its visibilities from the layout; a recycled one keeps whatever
			// its last bind set until the resets below.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.person_item_layout, null);
				holder = new ViewHolder();
				{
					holder.ivImage = (ImageView)convertView.findViewById(R.id.person_item_layout_iv_image);
					holder.tvTitle = (CusTextView)convertView.findViewById(R.id.person_item_layout_tv_text);
					holder.vBottomLine = convertView.findViewById(R.id.person_item_layout_v_bottom_line);
					holder.vSpace = convertView.findViewById(R.id.person_item_layout_v_space);
					holder.tvcoins = (TextView)convertView.findViewById(R.id.person_item_layout_tv_coins);
					holder.rlPersonInfor = (RelativeLayout) convertView.findViewById(R.id.person_item_layout_rl_person_infor);
					holder.vTopSpace = convertView.findViewById(R.id.person_item_layout_v_top_space);
					holder.vCenterSpace = convertView.findViewById(R.id.person_item_layout_v_center_space);
					holder.ivPortrait = (ImageView) convertView.findViewById(R.id.person_item_layout_iv_portrait);
					holder.tvNickname = (TextView) convertView.findViewById(R.id.person_item_layout_tv_nickname);
					holder.tvPhoneNum = (TextView) convertView.findViewById(R.id.person_item_layout_tv_phonenum);
				}
				convertView.setTag(holder);
			}
			else
			{
				// Spacer and bottom line are reset to GONE because the category switch only ever
				// turns them on. Without this reset, a reused row would keep lines from its
				// previous item.
				holder = (ViewHolder)convertView.getTag();
				//对显示进行初始化
				holder.vSpace.setVisibility(View.GONE);
				holder.vBottomLine.setVisibility(View.GONE);
			}
			
			PersonItemEntity model = list.get(index);
			// 余额显示余额数目其他不显示
			if(model.getTitleResId() == R.string.balance_account)
			{
				// Only the balance row, matched by its title string id, shows the coin text; every
				// other row hides it, so a recycled balance row does not carry the amount over.
				holder.tvcoins.setVisibility(View.VISIBLE);
				holder.tvcoins.setText(accountCoins);
			}
			else
			{
				holder.tvcoins.setVisibility(View.GONE);
			}
			holder.tvTitle.setText(model.getTitleResId());
			holder.ivImage.setBackgroundResource(model.getImageResId());
			// Clears all compound drawables, including the red dot, before the switch may add the
			// dot back for the case-library row.
			holder.tvTitle.setCompoundDrawables(null, null, null, null);
			
			//根据类型进行显示
			switch(model.getCategory())
			{
				// Each case only turns elements on. Rows of the balance category get a bottom
				// line, the case library gets the spacer and the red dot unless it is closed,
				// settings gets the spacer, and the mail list adds nothing.
				case OWN_INTEGRAL_CATEGORY:
					holder.vBottomLine.setVisibility(View.VISIBLE);
					break;
					
				case DRUG_USE_STATISTICS_CATEGORY:
					holder.vBottomLine.setVisibility(View.VISIBLE);
					break;
					
				case MAIL_LIST_CATEGORY:
					break;
					
				case SICK_LIBRARY_CATEGORY:	//病例库，带红点
					holder.tvTitle.setRightDrawable(isRemindCategoryTagClose ? null : mContext.getResources().getDrawable(R.drawable.visit_doctor_red_remind_shape));
					holder.vSpace.setVisibility(View.VISIBLE);
					break;
					
				case SETTING_CATEGORY:
					holder.vSpace.setVisibility(View.VISIBLE);
					break;
					
				case PAYTO_DOCTOR_CATEGORY:
					holder.vBottomLine.setVisibility(View.VISIBLE);
					break;
				case FAMILY_SETTING:
					holder.vBottomLine.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			//personinfor
			if(index == 0)
			{
				// Only position 0 shows the header, top spacer and centre spacer. Every other row
				// hides all three, so a recycled header row does not show them again.
				holder.rlPersonInfor.setVisibility(View.VISIBLE);
				holder.vCenterSpace.setVisibility(View.VISIBLE);
				holder.vTopSpace.setVisibility(View.VISIBLE);
				{
					String url = accountEntity.getPortraitUrl();
					// A portrait path without "http" is treated as relative and prefixed with the
					// server domain, e.g. "/p/a.jpg" becomes the domain followed by "/p/a.jpg".
					// The local path is passed to the loader as well. A null URL throws here and
					// ends up in the catch below.
					if(!url.contains("http"))
						url = String.format("%s%s", Constants.IM_SERVER_DOMAIN, url);
					Utils.loadPortrait(mContext, holder.ivPortrait, accountEntity.getPortraitLocalPath(), url);
					holder.tvNickname.setText(accountEntity.getAccountName());
					// An empty phone number shows the account label followed by the
					// third-party-login text. A null number falls to the else branch and displays
					// as the label followed by "null".
					if("".equals(accountEntity.getPhoneNum()))
						holder.tvPhoneNum.setText(String.format("%s%s", mContext.getString(R.string.user_account), "第三方登录"));
					else
						holder.tvPhoneNum.setText(String.format("%s%s", mContext.getString(R.string.user_account), accountEntity.getPhoneNum()));
					// A new listener is attached on every bind of row 0; it opens the profile
					// screen with the adapter's context.
					holder.rlPersonInfor.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View arg0)
						{
							Intent intent = new Intent(mContext, PersonInfoActivity.class);
							mContext.startActivity(intent);
						}
					});
				}
			}
			else
			{
				holder.rlPersonInfor.setVisibility(View.GONE);
				holder.vCenterSpace.setVisibility(View.GONE);
				holder.vTopSpace.setVisibility(View.GONE);
			}
			return convertView;
		}
		catch (Exception e)
		{
			// Any exception is dropped and the row is returned as bound so far, or null if
			// convertView was null and inflation itself failed.
			return convertView;
		}
	}

	/**
	 * Fixed description of one menu row; its category selects the extra decoration that getView
	 * applies.
	 */
	public class PersonItemEntity
	{
		private int titleResId;		//title,对应title语言
		private int imageBgResId;	//图标背景
		private int imageResId;		//图标，对应drawable中的背景
		private int category;		//类别
		public PersonItemEntity(int title, int bgImage, int image, int category)
		{
			this.titleResId = title;
			this.imageBgResId = bgImage;
			this.imageResId = image;
			this.category = category;
		}
		
		/**
		 * 获取title id
		 */
		public int getTitleResId()
		{
			return titleResId;
		}
		
		/**
		 * 获取图标id
		 */
		public int getImageResId()
		{
			return imageResId;
		}

		/**
		 * 获取类别
		 */
		public int getCategory()
		{
			return category;
		}
	}
}
