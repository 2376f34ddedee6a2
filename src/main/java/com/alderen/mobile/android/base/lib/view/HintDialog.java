/*
 * Shows a full-width, centred message dialog with a title, body text and an optional image, plus
 * confirm and cancel buttons. The caller fixes an action code at construction and may store any
 * backValue. Confirm hands backValue and the action to the CommonDialogListener, and cancel hands
 * only the action. Either button dismisses the dialog before the listener is called. The text
 * views and the image are assigned in onCreate, so both setText variants depend on the dialog
 * having been created.
 */
package com.alderen.mobile.android.base.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.base.lib.util.Utils;

public class HintDialog extends Dialog {

	private View contentView;
	private Button btnConfirm;
    private int action;
    private TextView tvTitle;
    private TextView tvContent;
    private ImageView ivImage;
    /**
     * Handed unchanged to confirm; it is null if setBackValue was never called.
     */
    private Object backValue;

    public void setCommonDialogListener(CommonDialogListener listener) {
        this.listener = listener;
    }

    public void setBackValue(Object backValue) {
        this.backValue = backValue;
    }

    public Button getBtnConfirm() {
		return btnConfirm;
	}

	/**
	 * Only swaps the stored reference; click handling stays on the button found in onCreate, and
	 * onCreate overwrites this field.
	 */
	public void setBtnConfirm(Button btnConfirm) {
		this.btnConfirm = btnConfirm;
	}

	private CommonDialogListener listener;
    
	/**
	 * action is set once here, and this class offers no setter for it.
	 */
	public HintDialog(Context context, int action) {
		super(context,R.style.common_dialog_style);
        this.action = action;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.hint_dialog_layout, null);
		setContentView(contentView);
		
		tvTitle = (TextView) contentView.findViewById(R.id.hint_dialog_layout_tv_title);
		tvContent = (TextView) contentView.findViewById(R.id.hint_dialog_layout_tv_content);
		ivImage = (ImageView) contentView.findViewById(R.id.hint_dialog_layout_iv_image);

		btnConfirm = (Button) contentView.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm);
		Button btnCancel = (Button) contentView.findViewById(R.id.i_common_dialog_bottom_layout_btn_cancel);
		btnCancel.setOnClickListener(onClickListener);
		btnConfirm.setOnClickListener(onClickListener);
		
		Window dialogWindow = this.getWindow();
	    WindowManager.LayoutParams params = dialogWindow.getAttributes();
	    WindowManager m = dialogWindow.getWindowManager();
	    Display d = m.getDefaultDisplay();
	    params.width = d.getWidth();
	    dialogWindow.setGravity(Gravity.CENTER);
	    dialogWindow.setAttributes(params);
		// A tap outside closes the dialog through Dialog's cancel path, which does not run
		// onClickListener.
		this.setCanceledOnTouchOutside(true);
	}

	public void measureWindow() {
		Window dialogWindow = this.getWindow();
	    WindowManager.LayoutParams params = dialogWindow.getAttributes();
	    WindowManager m = dialogWindow.getWindowManager();
	    Display d = m.getDefaultDisplay();
	    params.width = d.getWidth();
	    dialogWindow.setGravity(Gravity.CENTER);
	    dialogWindow.setAttributes(params);
	}

    /**
     * A null argument leaves that view's current text in place, and this variant always hides the
     * image.
     */
    public void setText(String title, String content) {
        if (title != null) {
            tvTitle.setText(title);
        }

        if (content != null) {
            tvContent.setText(content);
        }

        ivImage.setVisibility(View.GONE);
    }

    /**
     * Makes the image view visible and lets Utils.loadThumbnailPhoto fill it from the local path
     * or URL; a null title or content keeps the existing text.
     */
    public void setText(Context context, String title, String content,
                        String imageUrl, String imageLocalPath) {
        if (title != null) {
            tvTitle.setText(title);
        }

        if (content != null) {
            tvContent.setText(content);
        }

        ivImage.setVisibility(View.VISIBLE);

        Utils.loadThumbnailPhoto(context, ivImage, imageLocalPath, imageUrl,
                0.25F, null);
    }

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
            // Dismisses first, then the view id decides which callback runs.
            HintDialog.this.dismiss();
			if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_confirm) {
				if (listener != null) {
					listener.confirm(backValue, action);
				}
			} else if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_cancel) {
				if (listener != null) {
					listener.cancel(action);
				}
			}
		}
	};

	public void show() {
		super.show();
	}

	public View getView() {
		return contentView;
	}
    
    /**
     * Null until onCreate has run.
     */
    public TextView getTvTitle() {
        return tvTitle;
    }
}
