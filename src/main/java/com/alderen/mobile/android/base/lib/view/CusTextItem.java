/*
 * Draws a settings-style row from XML attributes: a title, then either a content text or a
 * tappable image, and a divider line. The constructor inflates the layout, finds the views, and
 * passes the TypedArray to init, which sets text, visibility, image size, colors and text sizes;
 * the array is recycled only after init returns. Setters and getters then change or read the title
 * and content at runtime.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;

/**
 * 简单文本显示并且可以自定义触发事件item控件
 * 
 */
public class CusTextItem extends RelativeLayout {
	private TextView tvTitle, tvContent;
	private Context mContext;
	private ImageView imageView;

	/**
	 * Only the XML constructor exists, so the row is built by inflating it from layout files.
	 */
	public CusTextItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		// 加载基本布局
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.cus_text_item_layout, this);
		// 初始化控件
		tvTitle = (TextView) findViewById(R.id.cus_text_item_layout_tv_title);
		tvContent = (TextView) findViewById(R.id.cus_text_item_layout_tv_content);
		imageView=(ImageView) findViewById(R.id.cus_text_item_layout_iv_imageView);
		// 初始化控件的基本数据 通过读取 TypedArray
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CusTextItem_Attrs);

		init(ta);
		ta.recycle();
	}

	private void init(TypedArray ta) {
		tvTitle.setText(ta.getResourceId(R.styleable.CusTextItem_Attrs_cusTextItem_title, R.string.empty));
		// Image mode hides the content text and never sets it, so a later setContent changes a
		// hidden view.
		if(ta.getBoolean(R.styleable.CusTextItem_Attrs_cusTextItem_isImageVisible, false)){
			imageView.setVisibility(View.VISIBLE);
			tvContent.setVisibility(View.GONE);
			imageView.setImageResource(ta.getResourceId(R.styleable.CusTextItem_Attrs_cusTextItem_image_src, 0));
			//触发点击触摸事件 变暗
			imageView.setOnTouchListener(new ShadowTouchListener());
			int width=ta.getDimensionPixelSize(R.styleable.CusTextItem_Attrs_cusTextItem_image_width,-1);
			int height=ta.getDimensionPixelSize(R.styleable.CusTextItem_Attrs_cusTextItem_image_height,-1);
			// Both sizes must be positive; the -1 default means a missing width or height keeps
			// the layout's size.
			if(width>0&&height>0){
				LayoutParams params=(LayoutParams) imageView.getLayoutParams();
				params.height=height;
				params.width=width;
				imageView.setLayoutParams(params);
			}
		}else{
			tvContent.setText(ta.getResourceId(R.styleable.CusTextItem_Attrs_cusTextItem_content, R.string.empty));
		}
		if(!ta.getBoolean(R.styleable.CusTextItem_Attrs_cusTextItem_isVisibleLine, true)){
			hidLine();
		}
		//title颜色
		int titleColor=ta.getResourceId(R.styleable.CusTextItem_Attrs_cusTextItem_title_color,-1);
		//title字号
		int titleSize=ta.getDimensionPixelSize(R.styleable.CusTextItem_Attrs_cusTextItem_title_size,-1);
		//内容颜色
		int contentColor=ta.getResourceId(R.styleable.CusTextItem_Attrs_cusTextItem_content_color,-1);
		//内容字号
		int contentSize=ta.getDimensionPixelSize(R.styleable.CusTextItem_Attrs_cusTextItem_content_size,-1);
		// Colors are read as resource ids with -1 marking a missing attribute, so only a positive
		// id is resolved through getColor.
		if(titleColor>0)
			tvTitle.setTextColor(mContext.getResources().getColor(titleColor));
		if(contentColor>0)
			tvContent.setTextColor(mContext.getResources().getColor(contentColor));
		// getDimensionPixelSize already gives pixels, so COMPLEX_UNIT_PX prevents a second
		// scaling; e.g. 14sp at scale 2 is set as 28px.
		if(titleSize>0)
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		if(contentSize>0)
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
	}
	/**
	 * 获得图标控件 动态设置图标时候用到
	 * @return
	 */
	public ImageView getImageView(){
		return this.imageView;
	}
	public void setContent(String content) {
		tvContent.setText(content);
	}

	public String getContent() {
		// Trimmed, so leading or trailing spaces passed to setContent are not returned.
		return tvContent.getText().toString().trim();
	}

	public void setTitle(String content) {
		tvTitle.setText(content);
	}

	public String getTitle() {
		return tvTitle.getText().toString().trim();
	}
	/**
	 * 动态设置内容颜色
	 * @param color
	 */
	public void setContentColor(int color ) {
		// Takes a color value, not a resource id as the XML color attribute does.
		tvContent.setTextColor(color);
	}
	/**
	 * 动态设置标题颜色
	 * @param color
	 */
	public void setTitleColor(int color) {
		tvTitle.setTextColor(color);
	}
	/**
	 * 隐藏线
	 */
	public void hidLine(){
		findViewById(R.id.cus_text_item_layout_v_line).setVisibility(View.GONE);
	}
}
