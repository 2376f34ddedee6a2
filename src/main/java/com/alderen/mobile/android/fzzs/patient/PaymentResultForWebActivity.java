/*
 * Loads a server charge page in a CusWebView and turns the page's callback into navigation.
 * onCreate reads the order and routing extras, then runs initWidget before initData, because
 * initData calls webView.loadUrl. initData builds the URL, copies cookies from the application
 * cookie store into the WebView CookieManager, and loads it. The WebViewClient re-copies those
 * cookies for links on the same host. The page reports its outcome through healthApp.payCallback,
 * which stores the value in result and calls goBack. goBack shows the success route or a failure
 * toast, passes pooled activity names to destroyOneActivity, and finishes.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.view.CusWebView;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class PaymentResultForWebActivity extends BaseActivity implements View.OnClickListener {
    private SharedPreferences preferences;
    private CusWebView webView;

    private String doctorId;
    private String doctorName;
    private int intentActionFrom;
    private int paymentSuccessPageAction;
    private int paymentRequestForm;

    private String patientId;
    private String consultingId;
    private FZZSPApplication fzzspApplication;
    private int visitListItemType;
    /**
     * Filled in initData and read by shouldOverrideUrlLoading. initData runs in onCreate, before
     * any link can be followed.
     */
    private List<Cookie> cookies;

    private float deduceAmount;
    private String servicePriceId;
    private String paymentMethod;
    /**
     * Stays 0 until the page calls payCallback, so pressing the header back button before that
     * takes goBack's failure branch.
     */
    private int result = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_result_for_webpage_layout);
        fzzspApplication = (FZZSPApplication) getApplication();
        fzzspApplication.addToActivityPool(this, "PaymentResultForWebActivity");
        preferences = getSharedPreferences("session_table", MODE_PRIVATE);

        Intent intent = getIntent();

        doctorId = intent.getStringExtra("extra_doctor_id");
        doctorName = intent.getStringExtra("extra_doctor_name");
        patientId = intent.getStringExtra("extra_patient_id");
        consultingId = intent.getStringExtra("extra_consulting_id");
        // Only the value 16406 changes behaviour in goBack; the default is 16405.
        paymentRequestForm = intent.getIntExtra("extra_payment_from_action", 16405);
        paymentSuccessPageAction = intent.getIntExtra("extra_page_action", 16403);
        intentActionFrom = intent.getIntExtra("extra_intent_action", 16407);
        visitListItemType = intent.getIntExtra("visit_item_type", 1);
        servicePriceId = intent.getStringExtra("servicePriceId");
        deduceAmount = intent.getFloatExtra("deduceAmount", 0);
        paymentMethod = intent.getStringExtra("paymentMethod");
        initWidget();
        initData();
    }

    private void initData() {
        // Values are inserted with %s and are not URL-encoded. The float prints via Float.toString
        // (0 becomes "0.0", 12.5f becomes "12.5"), and a missing string extra appears as the text
        // null.
        String uristr = String.format(Constants.HEALTHIM_SERVER_DOMAIN + "Order/ChargeEmergency?servicePriceId=%s&doctorId=%s&coins=%s&consultingId=%s&UserId=%s&paymentMethod=%s", servicePriceId, doctorId, deduceAmount, consultingId, patientId, paymentMethod);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // Cookies are looked up for this exact URL. Only each cookie's name and value are copied
        // as "name=value", and the copying finishes before loadUrl so the first request carries
        // them.
        cookies = FZZSApplication.getCookieStoreInstence(this, uristr).getCookies();
        for (Cookie cookieName : cookies) {
            Log.d("cookiekeyvalue", cookieName.getName());
            cookieManager.setCookie(uristr, String.format("%s=%s", cookieName.getName(), cookieName.getValue()));
        }
        webView.loadUrl(uristr);
    }

    private void initWidget() {
        webView = (CusWebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            // For every link, cookies are re-set only when the link's host matches the server
            // domain's host case-insensitively. A null host on either side skips them. The link is
            // then loaded in this same WebView, and returning true keeps navigation inside the
            // app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                Log.d("length", String.valueOf(cookies.size()));
                String serverHost = Uri.parse(Constants.HEALTHIM_SERVER_DOMAIN).getHost();
                if (serverHost != null && serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    for (Cookie cookieName : cookies) {
                        Log.d("cookiekeyvalue", cookieName.getName());
                        cookieManager.setCookie(url, String.format("%s=%s", cookieName.getName(), cookieName.getValue()));
                    }
                }
                view.loadUrl(url);
                return true;
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("url", url);
            }
        });
        WebSettings webViewSetting = webView.getSettings();
        webViewSetting.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached pages whenever they exist, even expired ones, and
        // goes to the network only on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Exposes this activity to page JavaScript as "healthApp". From API 17 on, only the
        // @JavascriptInterface method payCallback is reachable.
        webView.addJavascriptInterface(this, "healthApp");
    }

    /**
     * WebView invokes this on its own background thread, not the main thread, and goBack runs
     * there too.
     */
    @JavascriptInterface
    public void payCallback(int mresult) {
        result = mresult;
        goBack(result);
    }

    /**
     * On result 1 the checks run in order: paymentRequestForm 16406, then paymentSuccessPageAction
     * 16405, then intentActionFrom 16408, otherwise RESULT_OK. With all three extras at their
     * defaults (16405, 16403, 16407), result 1 reaches the last branch and returns RESULT_OK.
     */
    public void goBack(int result) {
        if (result == 1) {
            if (paymentRequestForm == 16406) {
                Intent intent = new Intent(PaymentResultForWebActivity.this, CommonProblemActivity.class);
                intent.setAction("extra_payment_common_problem_action");
                intent.putExtra("extra_doctor_id", doctorId);
                intent.putExtra("extra_doctor_name", doctorName);
                startActivity(intent);
            } else if (paymentSuccessPageAction == 16405) {
                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
            } else if (intentActionFrom == 16408) {
                Intent intent = new Intent();
                intent.setClass(this, PostConversationNewActivity.class);
                intent.putExtra("visit_item_type", visitListItemType);
                intent.putExtra("goBinding", false);
                startActivity(intent);

                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
                fzzspApplication.destroyOneActivity("SelectDoctorActivity");
                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
                fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
                fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");
                fzzspApplication.destroyOneActivity("DoctorDetailActivity");

                finish();
            } else {
                fzzspApplication.destroyOneActivity("SelectDoctorActivity");
                fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
                fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
                fzzspApplication.destroyOneActivity("PostConsultAndCheckActivity");

                Intent intent = new Intent();
                // Only this branch sets a result, telling the caller the conversation was posted
                // successfully.
                intent.putExtra("post_conversation_is_success", true);

                setResult(RESULT_OK, intent);
            }
        } else {
            // Any value other than 1, including 0 when the page never called back, shows the
            // failure toast and still finishes.
            Toast.makeText(PaymentResultForWebActivity.this, "支付失败", Toast.LENGTH_LONG).show();
        }

        // Runs whatever the result. When started with 16406, the family member list, order detail
        // and service selection names are also passed to destroyOneActivity.
        if (paymentRequestForm == 16406) {
            fzzspApplication.destroyOneActivity("PayServiceFamilyMemberListActivity");
            fzzspApplication.destroyOneActivity("PaymentOrderDetailActivity");
            fzzspApplication.destroyOneActivity("PaymentSelectServiceActivity");
        }

        finish();
    }

    /**
     * Consumes the back key, so hardware back does nothing here. The user leaves only through the
     * header button or the page's payCallback.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes the last stored result, so before any callback this behaves as a failed payment:
     * toast, then finish.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                goBack(result);
                break;
        }
    }
}
