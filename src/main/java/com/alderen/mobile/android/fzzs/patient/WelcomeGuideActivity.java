/*
 * Runs a four-page welcome guide in a ViewPager with a row of dot indicators. On start it records
 * in the "original_table" preferences that the app has been opened. Each page is inflated from one
 * item layout and gets its text and picture drawables by index; the last page also shows an enter
 * button. The skip and enter buttons both lead to startMainActivity, which picks the login screen
 * or the main screen from data in "session_table". currentIndex is shared by initDots and
 * setCurrentDots so that the dot of the selected page shows the enabled image.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.fzzs.patient.adapter.WelcomGuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎引导页面的类
 *
 */

public class WelcomeGuideActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager mViewPager = null;
    private SharedPreferences mPreference;
    private LinearLayout dotsLayout = null;
    private List<View> mList = new ArrayList<View>();
    private LayoutInflater inflater = null;
    /**
     * COUNT must match the lengths of itemTextImg and itemDocImg and the number of dot children in
     * the dots layout, since all three are indexed from 0 to COUNT - 1.
     */
    private static final int COUNT = 4;//图片的张数
    private WelcomGuidePageAdapter pageAdapter = null;
    private ImageView dots[];


    /**
     * Text image for each page, indexed by page position, so the array order sets the page order.
     */
    private int[] itemTextImg = new int[]{R.drawable.welcome_guide_text_1, R.drawable.welcome_guide_text_2,
            R.drawable.welcome_guide_text_3, R.drawable.welcome_guide_text_4};

    private int[] itemDocImg = new int[]{R.drawable.welcome_guide_item_1, R.drawable.welcome_guide_item_2,
            R.drawable.welcome_guide_item_3, R.drawable.welcome_guide_item_4};
    /**
     * Starts at 0, so initDots highlights the first dot and opens the pager on the first page.
     */
    private int currentIndex = 0;//当前小圆点背景所在的View的下标值


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_guide_layout);
        initView();
    }

    private void initView() {
        // Written before the pager is built, so the first-time flag is cleared as soon as the
        // guide appears, even if the user leaves without pressing a button; commit writes
        // synchronously.
        SharedPreferences oriPreference = getSharedPreferences("original_table", Context.MODE_PRIVATE);
        oriPreference.edit().putBoolean("fzzsp_open_first_time", false).commit();
        mPreference = getSharedPreferences("session_table", Context.MODE_PRIVATE);
        inflater = LayoutInflater.from(this);
        mViewPager = (ViewPager)findViewById(R.id.welcome_guide_viewpage);
        dotsLayout = (LinearLayout)findViewById(R.id.welcome_guide_dots_layout);
        // The adapter is given mList while it is still empty; initSubView fills it and only then
        // attaches the adapter to the pager.
        pageAdapter = new WelcomGuidePageAdapter(mList);
        initSubView();
    }

    private void initSubView() {
        View view = null;
        ImageView ivTxt = null;
        ImageView ivDoc = null;
        Button btnSkip = null, getIntoBtn = null;
        for (int i = 0; i < COUNT; i++) {
            view = inflater.inflate(R.layout.welcome_guide_item_layout, null);
            ivTxt = (ImageView)view.findViewById(R.id.welcome_guide_text_info);
            ivDoc = (ImageView)view.findViewById(R.id.welcome_guide_doc_img);
            btnSkip = (Button)view.findViewById(R.id.welcome_guide_skip_btn);
            // Index 3 is COUNT - 1, the last page; on the other pages the enter button is not
            // touched here.
            if (i == 3) {//第四张的图片有进入按钮，所以加载进入按钮
                getIntoBtn = (Button)view.findViewById(R.id.welcome_guide_getinto_btn);
                getIntoBtn.setVisibility(View.VISIBLE);
                getIntoBtn.setOnClickListener(this);
            }

            // Every page has its own skip button with the same id, so onClick handles all of them
            // through one case.
            btnSkip.setOnClickListener(this);
            ivTxt.setImageResource(itemTextImg[i]);
            ivDoc.setImageResource(itemDocImg[i]);
            mList.add(view);
        }
        mViewPager.setAdapter(pageAdapter);
        mViewPager.setOnPageChangeListener(this);
        initDots();
    }

    private void initDots() {
        dots = new ImageView[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // Uses the first COUNT children of the dots layout as the dots; the layout must hold
            // at least COUNT ImageView children, because getChildAt returns null past the end and
            // the next line would then fail.
            dots[i] = (ImageView)dotsLayout.getChildAt(i);
            dots[i].setImageResource(R.drawable.welcome_guide_dots_img_disable);
        }

        dots[currentIndex].setImageResource(R.drawable.welcome_guide_dots_img_enable);
        mViewPager.setCurrentItem(currentIndex);
    }


    @Override
    public void onClick(View v) {
        // Skip and enter both call startMainActivity; clicks from any other view fall through to
        // the empty default.
        int id = v.getId();
        switch (id) {
            case R.id.welcome_guide_skip_btn:
            case R.id.welcome_guide_getinto_btn: {
                startMainActivity();
            }
            break;
            default:
                break;
        }
    }


    private void startMainActivity() {
        // An empty or blank stored user id, including a missing key that defaults to "", means
        // there is no saved session, so the user goes straight to login.
        String userId = mPreference.getString("user_id", "");
        if (userId.trim().length() == 0) {
            this.login();
        } else {
            // Push setup runs only when a user id exists, before the choice between auto-login and
            // login.
            JPushInterface.setDebugMode(true);
            JPushInterface.init(getApplicationContext());
            autoLogin();
        }
    }

    private void login() {
        Intent intent = new Intent();
        // Finishing right after starting the target keeps the guide out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, LoginActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    private void autoLogin() {
        try {
            // Falls back to login when the account store is empty or isNeedLogin reports old
            // stored versions; any exception thrown while checking also ends in login.
            if (FZZSPApplication.getInstance().getAccountsRealm().isEmpty() || isNeedLogin()) {
                this.login();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                this.finish();
            }
        } catch (Exception ex) {
            this.login();
        }
    }

    private boolean isNeedLogin() {
        boolean result = false;
        try {
            // Both values default to 0 when absent, so a missing key forces login. Example:
            // account version 3 with system version 4 gives true because 5 > 4, while 3 and 5 give
            // false.
            int accountDataBaseVersion = mPreference.getInt("account_database_version_key", 0),
                    systemDataBaseVersion = mPreference.getInt("system_database_version_key", 0);
            if (3 > accountDataBaseVersion || 5 > systemDataBaseVersion) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {//此处即当每一次滑动的时候则可以根据 viewPage 当前选中的页面来改变对应的小圆点背景图片
        setCurrentDots(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private void setCurrentDots(int position) {
        // Ignores negative positions and a reselection of the current page, so nothing changes
        // when the pager reports the same page again.
        if (position < 0 || position > COUNT || currentIndex == position) {
            return;
        }

        // The new dot is enabled before the old one is disabled; currentIndex is updated last, so
        // the old index is still known here.
        dots[position].setImageResource(R.drawable.welcome_guide_dots_img_enable);
        dots[currentIndex].setImageResource(R.drawable.welcome_guide_dots_img_disable);
        currentIndex = position;
    }
}
