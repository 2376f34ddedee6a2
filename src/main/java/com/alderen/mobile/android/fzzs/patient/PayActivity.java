/*
 * Opens a recharge order page in a WebView, building the order URL from intent extras. The app's
 * stored cookies are copied into the WebView's CookieManager before the first load and again on
 * later navigations to the same host. Each page start is checked for result markers in the URL:
 * success shows a toast and either relaunches a caller-named activity or finishes, and failure
 * shows a toast and finishes.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class PayActivity extends Activity {
    private WebView wvContent;

    /**
     * Cookies read from the app cookie store in initData; shouldOverrideUrlLoading reuses them for
     * same-host links.
     */
    private List<Cookie>    cookies;

    /**
     * The order URL set in initData; only its host is used, to decide which navigations receive
     * cookies.
     */
    private String baseUrl;

    /**
     * Compares hosts case-insensitively. A null URL, a missing base, or a URL without a host gives
     * false.
     */
    private boolean isBaseHost(String url) {
        if (baseUrl == null || url == null)
            return false;
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(baseUrl).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_layout);
        // initViews must run first, because initData loads into wvContent and sets baseUrl for the
        // client installed there.
        initViews();
        initData();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        wvContent = (WebView)findViewById(R.id.pay_layout_wv_content);
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Cookies are pushed only for the order's host. Every URL is then loaded by the
                // WebView itself, and returning true stops the default handling.
                if (isBaseHost(url)) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    Log.d("length", String.valueOf(cookies.size()));
                    for (Cookie cookie : cookies) {
                        Log.d("cookiekeyvalue", cookie.getName());
                        cookieManager.setCookie(url, String.format("%s=%s", cookie.getName(), cookie.getValue()));
                    }
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("url", url);

                // On success, if "extra_activity" holds a Class, the incoming intent, with its
                // extras intact, is redirected to that class with CLEAR_TOP; otherwise the screen
                // just closes.
                if (url.contains("result=success")) {
                    Toast.makeText(PayActivity.this, "充值成功", Toast.LENGTH_LONG).show();
                    Intent intent = getIntent();
                    if (intent.hasExtra("extra_activity")) {
                        intent.setClass(PayActivity.this, (Class<?>)getIntent().getSerializableExtra("extra_activity"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    else
                        finish();
                }
                else if (url.contains("result=failed") || (url.contains("AlipayMobileWebsite/Merchant") && !url.contains("merchantUrl"))) {
                    // The failure marker, or that page path without "merchantUrl" in the URL,
                    // counts as a failed recharge.
                    Toast.makeText(PayActivity.this, "充值失败，请重试", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // These defaults apply to any extra not supplied: ordinary membership, ids "0" and month
        // 0.
        String type = "OrdinaryMemberPay";
        String doctorId = "0";
        String fromId = "0";
        int month = 0;
        if (getIntent().hasExtra("doctor_data"))
            doctorId = getIntent().getStringExtra("doctor_data");
        if (getIntent().hasExtra("patient_data"))
            fromId = getIntent().getStringExtra("patient_data");
        // Checked after "patient_data", so "extra_entity" wins when both are present.
        if (getIntent().hasExtra("extra_entity"))
            fromId = getIntent().getStringExtra("extra_entity");
        if (getIntent().hasExtra("extra_data")) {
            // Any value other than exactly "VIP" gives the ordinary membership type.
            if (getIntent().getStringExtra("extra_data").equals("VIP")) {
                type = "VIPMemberPay";
            }
            else {
                type = "OrdinaryMemberPay";
            }
        }
        if (getIntent().hasExtra("extra_number"))
            month = getIntent().getIntExtra("extra_number", 0);
        String url = String.format("%sOrder/RechargeToDoctor?userId=%s&doctorId=%s&type=%s&month=%s&paymentMethod=1",
                Constants.HEALTHIM_SERVER_DOMAIN, fromId, doctorId, type, month);
        baseUrl = url;
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookies are set for the order URL before loadUrl, so the first request carries them.
        cookies = FZZSApplication.getCookieStoreInstence(this, url).getCookies();
        for (Cookie cookie : cookies) {
            Log.d("cookiekeyvalue", cookie.getName());
            cookieManager.setCookie(url, String.format("%s=%s", cookie.getName(), cookie.getValue()));
        }
        wvContent.loadUrl(url);
    }
}
