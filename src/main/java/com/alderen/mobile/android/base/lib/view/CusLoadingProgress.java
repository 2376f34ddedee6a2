/*
 * Shows a small square dialog, centered on screen, that plays a frame animation as a loading
 * indicator. getInstance keeps one shared dialog in a static field; it is created with the first
 * Context passed, and later calls return it without looking at their Context. The content view,
 * window size and animation are set up in onCreate, which the Dialog framework runs on the first
 * show. show catches and prints exceptions from the framework instead of throwing them.
 */
package com.alderen.mobile.android.base.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alderen.mobile.android.base.lib.R;

public class CusLoadingProgress extends Dialog {
    private static CusLoadingProgress mProgress;
    private View contentView;
    private ImageView ivAnim;
    private AnimationDrawable animationDrawable;
    private Context context;
 
    
    public static CusLoadingProgress getInstance(Context context) {
        if (mProgress == null) {
            mProgress = new CusLoadingProgress(context);
        }
        return mProgress;
    }
 
    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    public CusLoadingProgress(Context context) {
        super(context, R.style.CusProgress_style);
        this.context=context;
    }
 
    public CusLoadingProgress(Context context, int theme) {
        super(context,theme);
        this.context=context;
    } 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Inflation, window sizing and animation start happen once per dialog, on its first
            // show.
            contentView = LayoutInflater.from(context).inflate(R.layout.loading_progress_dialog_layout, null);
            setContentView(contentView);
            
            ivAnim=(ImageView) contentView.findViewById(R.id.loading_progress_dialog_layout_iv_anim);
            getWindow().getAttributes().gravity = Gravity.CENTER;
          //获得dialog的window窗口
             Window dialogWindow = getWindow();
             //获得window窗口的属性
             WindowManager.LayoutParams lp = dialogWindow.getAttributes();
             //获得窗口句柄
             dialogWindow.getWindowManager();
             //设置高宽
             int size=context.getResources().getDimensionPixelSize(R.dimen.loading_progress_size);
             // Width and height both use loading_progress_size, so the window is square; e.g. 60dp
             // at density 3 gives a 180 by 180 pixel window.
             lp.width = size;
             lp.height = size;
             //设置Gravity
             dialogWindow.setGravity(Gravity.CENTER);
             //将属性设置给窗体
             dialogWindow.setAttributes(lp);
 
            animationDrawable = (AnimationDrawable) ivAnim.getBackground();
            
            // Posted to the ImageView so the animation starts after the view is attached; the cast
            // above expects its background to be an AnimationDrawable.
            ivAnim.post(new Runnable() {
               @Override
               public void run() { 
            	   animationDrawable.start();
               }
         });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     
    /**
     * 设置是否可关闭
     * @param cancelable
     */
    public void setCancel(boolean cancelable){
        // Both calls get the same flag, so outside touches and the back key are allowed or blocked
        // together.
        setCanceledOnTouchOutside(cancelable);
        setCancelable(cancelable);
    }
 
    public void dismiss() {
        super.dismiss();
    }
}
