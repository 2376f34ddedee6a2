package com.alderen.mobile.android.base.lib.listener;

/**
 * 通用提示语弹出框
 * 
 */
public interface CommonDialogListener {

    /**
     * 确定按钮的处理方法
     * 
     * @param requestCode
     *            请求码
     */
    void confirm(Object value, int requestCode);

    /**
     * 取消按钮的处理方法
     * 
     * @param resultCode
     *            请求码
     */
    void cancel(int resultCode);
}
