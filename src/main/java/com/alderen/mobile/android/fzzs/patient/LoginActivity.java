/*
 * Shows the sign-in screen and hands credential checks to LoginPresenter, which receives this
 * activity both as context and as its ILoginView. Password sign-in checks the network and fields,
 * shows the progress dialog, clears cookies and calls requestSignIn. WeChat sign-in sends an auth
 * request through the application's WeChat API object, and a local broadcast with the success
 * action calls loginSuccess directly, which starts MainActivity in a fresh task. The presenter
 * reaches the screen only through the ILoginView methods implemented here. A layout listener
 * scrolls the root so the sign-in button stays above the soft keyboard.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.presenter.LoginPresenter;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.view.ILoginView;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class LoginActivity extends Activity implements ILoginView
{
    private LoginPresenter mPresenter;
    private EditText etUserName;
    private EditText etPwd;
    private Button submitBN;
    private CusLoadingProgress mProgress;
    private RelativeLayout rootLayout;
    /**
     * Read only for the display height when deciding whether the keyboard is shown.
     */
    private WindowManager wm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        initControls();

        init();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Coming back from the WeChat app resumes this activity, so a progress dialog left open by
        // showProgress is closed here.
        dismissProgress();
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so it stays active for the
     * whole activity lifetime.
     */
    private void initControls()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("weixin_login_broadcast_reciver");
        intentFilter.addAction("wx_login_failed_broadcast");
        
        // The overload with an export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
        
        // "window" is the value of Context.WINDOW_SERVICE.
        wm = (WindowManager)getApplicationContext().getSystemService("window");
        rootLayout = (RelativeLayout) findViewById(R.id.login_root_layout);
        etUserName = (EditText) findViewById(R.id.login_layout_et_user_name);
        etPwd = (EditText) findViewById(R.id.login_layout_et_password);
        submitBN = (Button) findViewById(R.id.login_layout_btn_sign_in);

        controlKeyboardLayout(rootLayout, submitBN);


        findViewById(R.id.login_layout_tv_weichat_login).setOnClickListener(new NoDoubleClickListener()
        {

            @Override
            public void onNoDoubleClick(View v)
            {
                // Cookies from an earlier session are dropped before a new sign-in, as in the
                // password path.
                FZZSApplication.clearCookies();
                if(FZZSPApplication.api.isWXAppInstalled()){
                    try
                    {// 微信登录
                        SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo is the WeChat auth scope that asks for access to the
                        // user's profile.
                        req.scope = "snsapi_userinfo";
                        showProgress();
                        FZZSPApplication.api.sendReq(req);

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                } else {
                    FZZSPToastUtils.showToast(LoginActivity.this, R.string.weichat_code_install_error_hint, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void init()
    {
        // 创建与View交互的Presenter
        mPresenter = new LoginPresenter(this, this);
        mProgress = new CusLoadingProgress(this);
        // Touches outside the progress dialog do not close it.
        mProgress.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides the keyboard first on every click, then dispatches by view id.
     */
    public void onClickListener(View v)
    {
        // close keyboard when click the button
        CommonHelper.clapseSoftInputMethod(LoginActivity.this);
        switch (v.getId())
        {
            case R.id.login_layout_btn_forgot_password:
                Intent intent = new Intent(this, ForgotPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.login_layout_btn_sign_in:
                // Without a connection only the network toast is shown and neither field is
                // checked.
                if (FZZSPUtil.isConnected())
                {
                    String password = etPwd.getText().toString().trim();
                    String phonenum = etUserName.getText().toString().trim();
                    if (phonenum.length() == 0)
                    {
                        FZZSPToastUtils.showToast(this, R.string.please_fill_out_the_phone_num, Toast.LENGTH_SHORT);
                        return;
                    } else if (password.length() == 0)
                    {
                        FZZSPToastUtils.showToast(this, R.string.please_fill_out_the_password, Toast.LENGTH_SHORT);
                        return;
                    } else
                    {
                        // Checking isShowing keeps a repeated tap from showing the same dialog
                        // twice.
                        if (mProgress != null && !mProgress.isShowing())
                        {
                            mProgress.show();
                        }

                        FZZSApplication.clearCookies();
                        mPresenter.requestSignIn(phonenum, password);
                    }
                } else
                {
                    FZZSPToastUtils.showToast(this, R.string.not_available_network_hint, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.login_layout_btn_registration:
                Intent regIntent = new Intent(this, RegistrationActivity.class);
                startActivity(regIntent);
                break;

            default:
                break;
        }

    }

    @Override
    public void showProgress()
    {
        if (mProgress != null && !mProgress.isShowing())
        {
            mProgress.show();
        }
    }

    @Override
    public void dismissProgress()
    {
        if (mProgress != null && mProgress.isShowing())
        {
            mProgress.dismiss();
        }
    }

    @Override
    public void loginSuccess()
    {
        // JPush is switched to debug mode and started only after a successful sign-in.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes MainActivity the root of a new task and removes this
        // screen and any recovery screens beneath it, so Back cannot return here; the extras
        // bundle is empty.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle data = new Bundle();
        intent.putExtras(data);
        startActivity(intent);
        finish();
    }

    /**
     * Part of ILoginView: gives the presenter the private session_table preferences.
     */
    @Override
    public SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences("session_table", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    /**
     * The listener runs on every layout pass and takes the keyboard as shown when more than 100 px
     * at the bottom of the display lie outside the visible frame. Example: display height 1920 and
     * visible bottom 1100 leave 820 px hidden; a button at window y 1300 and 120 px tall gives
     * 1300 + 120 − 1100 = 320, so the root scrolls to 325, putting the button's bottom 5 px above
     * the keyboard.
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取root在窗体的可视区域
                root.getWindowVisibleDisplayFrame(rect);
                // 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                int rootInvisibleHeight =  wm.getDefaultDisplay().getHeight() - rect.bottom ;
                // 若不可视区域高度大于100，则键盘显示
                if (rootInvisibleHeight > 100) {
                    int[] location = new int[2];
                    // 获取scrollToView在窗体的坐标
                    scrollToView.getLocationInWindow(location);
                    // 计算root滚动高度，使scrollToView在可见区域的底部
                    int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                    root.scrollTo(0, srollHeight + 5);
                } else {
                    // 键盘隐藏
                    root.scrollTo(0, 0);
                }
            }
        });
    }


    /**
     * Only the success action leads anywhere, and it goes straight to loginSuccess without the
     * presenter.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // a failed WeChat sign-in leaves the user here to sign in another way
            if ("weixin_login_broadcast_reciver".equals(intent.getAction())) {
                loginSuccess();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in initControls.
        unregisterReceiver(receiver);
    }
}
