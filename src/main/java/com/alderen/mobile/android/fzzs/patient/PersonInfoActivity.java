/*
 * Shows and edits the signed-in patient's profile: portrait, phone number, nickname, sex and age.
 * On creation it sets up the views, requests the account from the server, passes the response to a
 * background helper tagged for account refresh, and then fills the views from the Realm
 * AccountEntity whose id matches the stored user id. A new portrait goes from camera or album to a
 * crop screen and is then saved as a local JPEG. Leaving through the back key or the header button
 * checks the age, uploads any new portrait, then sends birthday, gender, image URLs and account
 * name with a PUT. On success it writes the same values into Realm and sends a broadcast; the save
 * reads the shown sex text and the age field.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.loopj.android.http.RequestParams;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.CusTextItem;
import com.alderen.mobile.android.base.lib.view.DateDialog;
import com.alderen.mobile.android.base.lib.view.SelectSexDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.BitmapUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.activity.CutPhotoActivity;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 个人信息
 */

public class PersonInfoActivity extends BaseActivity {

    private CircleImageView civPortrait;

    private CusTextItem ctNickname, ctPhoneNum, ctSex, ctRelation;

    /**
     * 年龄
     */
    private EditText etAge;

    /***
     * 用于记录初始化的年龄
     */
    private String initAge = null;

    private CusLoadingProgress mProgress;

    private SharedPreferences preference;

    private boolean isAlterUserInfor = false;

    private boolean isAlterSex = false;

    private boolean isAlterBirthday = false;

    /**
     * portraitLocalPath is non-null only after a crop has been saved, and that is what makes a
     * save upload the portrait first. portraitUrl holds the server address: initInfo makes it
     * absolute, a new crop sets it to "", and an upload replaces it. previewUrl is only filled
     * from the upload response.
     */
    private String portraitLocalPath = null, portraitUrl = null, previewUrl = null;

    /**
     * Starts true and turns false once the account has a non-empty portrait URL or a cropped image
     * was saved. It decides whether tapping the round portrait opens the photo-source dialog or
     * the full-size viewer.
     */
    private boolean noPortraitState = true;

    private Handler handler = new Handler();

    /**
     * Opened in initInfo and closed in onDestroy. Because finish() runs right after a save is
     * started, putData's callback checks whether this Realm is already closed before writing.
     */
    private Realm accountRealm;

    private AccountEntity accountEntity;

    private SelectSexDialog dialog;

    /**
     * Milliseconds of a birthday. It is set by the date dialog and overwritten in putData with
     * January 1 of the year worked out from the age field. A positive value makes the Realm update
     * store milliseconds rather than a bare year.
     */
    private long date;

    /**
     * Target of the camera capture and source for the crop step. It is kept in the saved instance
     * state, so it is still set when the camera result arrives in a recreated activity.
     */
    private File photoFile;

    private VolleyUtils volleyUtils;

    /**
     * Random UUID with its dashes removed, giving 32 hex characters, so this instance's Volley
     * request has its own tag.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    private TextView tvAgeTitle;


    /**
     * 判断数据是否改变
     */
    private boolean isPersonalInfoChange = false;

    /**
     * Restores photoFile before anything else so a pending camera result can still find its file.
     * Then it binds the views and starts the account request, whose callbacks fill those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_info_layout);
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }

        preference = getSharedPreferences("session_table", Context.MODE_PRIVATE);
        initControls();

        getAccountInfo();
    }

    /**
     * Keeps photoFile across recreation; File is Serializable, so it can go straight into the
     * Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photoFile", photoFile);
    }

    /**
     * 获取患者信息
     */
    private void getAccountInfo() {
        // Creates the Volley wrapper lazily and issues a GET for the patient account. On success
        // the response, or "" when it is null, goes to an AsynHelper, and initInfo runs only once
        // that task reports back. Views are therefore filled after the helper finishes.
        if (volleyUtils == null)
            volleyUtils = new VolleyUtils();
        try {
            volleyUtils.get(String.class, Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Patient", REQUEST_TAG, new VolleyUtils.OnFinishedListener() {
                @Override
                public void onSuccess(Object response) {
                    AsynHelper helper = new AsynHelper(AsynHelper.AsynHelperTag.REFRESH_ACCOUNT_TAG);
                    helper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            initInfo();
                        }
                    });

                    // executeOnExecutor exists from API 11. On newer systems the task runs on a
                    // fresh cached thread pool; on older ones plain execute is used.
                    if (Build.VERSION.SDK_INT >= 11) {
                        helper.executeOnExecutor(Executors.newCachedThreadPool(), response == null ? "" : response);
                    } else {
                        helper.execute(response == null ? "" : response);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // Views are filled from the locally stored account even when the request
                    // fails, so the screen still shows cached data. The toast only tells the user
                    // why the refresh failed.
                    initInfo();
                    Context context = FZZSPApplication.getInstance().getApplicationContext();
                    try {
                        // When there is no HTTP response, networkResponse is null. Reading
                        // statusCode then throws, and the catch below shows the same
                        // connectivity-based message as a 408 would.
                        int code = error.networkResponse.statusCode;
                        if (code == HttpStatus.SC_REQUEST_TIMEOUT) {
                            Toast.makeText(
                                    context,
                                    FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint,
                                    Toast.LENGTH_SHORT).show();
                        } else if (code == HttpStatus.SC_BAD_GATEWAY
                                || code == HttpStatus.SC_SERVICE_UNAVAILABLE
                                || code == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            Toast.makeText(context, R.string.service_not_available, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (code == 0) {
                            Toast.makeText(context, R.string.request_timeout_with_try, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(context, R.string.unexpected_errors, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(
                                context,
                                FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化控件
     */
    private void initControls() {
        // Binds every view and attaches the shared click listener. The nickname row is not
        // clickable, and phone number clicks are only meaningful once initInfo has made that row
        // clickable.
        mProgress = new CusLoadingProgress(this);
        civPortrait = (CircleImageView) findViewById(R.id.person_info_layout_civ_portrait);


        RelativeLayout rlPortrait = (RelativeLayout) findViewById(R.id.person_info_layout_rl_portrait);
        ctNickname = (CusTextItem) findViewById(R.id.person_info_layout_ct_nickname);
        ctPhoneNum = (CusTextItem) findViewById(R.id.person_info_layout_ct_phone);
        ctSex = (CusTextItem) findViewById(R.id.person_info_layout_ct_sex);
        etAge = (EditText) findViewById(R.id.person_info_layout_et_age);
        ctRelation = (CusTextItem) findViewById(R.id.person_info_layout_ct_relation);

        CusHeadView mHead = (CusHeadView) findViewById(R.id.person_info_layout_ch_head);
        mHead.setBtnClickListener(onClickListener);

        ctPhoneNum.setClickable(false);
        ctPhoneNum.setOnClickListener(onClickListener);

        rlPortrait.setOnClickListener(onClickListener);
        civPortrait.setOnClickListener(onClickListener);

        ctNickname.setClickable(false);

        ctSex.setOnClickListener(onClickListener);
        ctRelation.setOnClickListener(onClickListener);

        // Tapping anywhere in the age row moves focus into the age field and asks the input method
        // to show the soft keyboard, so the whole row acts as the field.
        tvAgeTitle = findViewById(R.id.person_info_layout_tv_age);
        RelativeLayout ageLayout = findViewById(R.id.person_info_layout_rl_age);
        ageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAge.requestFocus();

                InputMethodManager inputManager =
                        (InputMethodManager)etAge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etAge, 0);
            }
        });
    }

    /**
     * 初始化患者信息
     */
    private void initInfo() {
        try {
            // Finds the account whose id equals the "user_id" string in the "session_table"
            // preferences; an empty string is used when none is stored. Any exception, such as a
            // missing account, is printed and leaves the views unfilled.
            accountRealm = FZZSPApplication.getInstance().getAccountsRealm();
            accountEntity = accountRealm.where(AccountEntity.class)
                    .equalTo("id", preference.getString("user_id", "")).findFirst();
            ctPhoneNum.setVisibility(View.VISIBLE);
            ctRelation.setVisibility(View.GONE);

            String phoneNum = accountEntity.getPhoneNum();
            // With a stored phone number the row only displays it. Without one it shows the
            // binding prompt in blue and becomes clickable, so a tap opens the registration
            // screen.
            if (!TextUtils.isEmpty(phoneNum)) {
                ctPhoneNum.setClickable(false);
                ctPhoneNum.setContent(phoneNum);
            } else {
                ctPhoneNum.setClickable(true);
                ctPhoneNum.setContent(getString(R.string.weixin_login_bing_phonenum));
                ctPhoneNum.setContentColor(getResources().getColor(R.color.common_blue_text_new_color));
            }

            ctNickname.setContent(accountEntity.getAccountName());

            portraitUrl = accountEntity.getPortraitUrl();
            if (!"".equals(portraitUrl)) {
                noPortraitState = false;
            }
            // A relative portrait path is made absolute by prefixing IM_SERVER_DOMAIN; for
            // example, uploads/a.jpg becomes IM_SERVER_DOMAIN followed by uploads/a.jpg. A value
            // that already contains "http" is kept as is.
            if (!"".equals(portraitUrl) && !portraitUrl.contains("http")) {
                portraitUrl = String.format("%s%s", Constants.IM_SERVER_DOMAIN, portraitUrl);
            }
            Utils.loadPortrait(this, civPortrait, accountEntity.getPortraitLocalPath(), portraitUrl);

            /**
             * birthday的数据兼容
             */
            int age = 0;
            // Birthday holds one of three forms. 0 means never set and gives age -1, shown as an
            // empty field. A value above 2000 is epoch milliseconds, and age is full years passed.
            // Anything else is a bare birth year, and age is the current year minus that year.
            if (accountEntity.getBirthday() == 0) {
                age = -1;
            } else if (accountEntity.getBirthday() > 2000) {
                // 新数据
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(accountEntity.getBirthday());

                Calendar now = Calendar.getInstance();
                age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
                // Subtracts one year when this year's birthday has not yet come. For example, a
                // birth on month 6 day 20, checked on month 6 day 10, gives the year difference
                // minus one.
                if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH)
                        || (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)))
                    age--;
            } else {
                // 旧数据
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);

                // For the old year-only form the age is just a year difference; for example, a
                // stored year 30 below the current one gives 30.
                age = year - (int) accountEntity.getBirthday();
            }

            /** 对于没有选择生日的用户，将EditText置为空**/
            if (age < 0) {
                etAge.setText("");
            } else {
                etAge.setText(age + "");
            }

            // Puts the cursor after the last digit so the user can edit the number right away.
            etAge.setSelection(etAge.getText().length());

            // initAge is recorded after the field is filled and is compared with the field in
            // isPersonalInfoChange to detect an age edit.
            initAge = etAge.getText().toString().trim();

            setUserSex(accountEntity.getSex());

            // The watcher is attached only after the initial setText, so filling the field does
            // not trigger it.
            etAge.addTextChangedListener(new editChangedlistener());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 选择出生日期
     */
    public void selectBirthday() {
        try {
            // The dialog starts at the stored birthday, or at the last date confirmed in this
            // session once isAlterBirthday is set. Calendar months are 0-based, so one is added
            // before they are passed to the dialog.
            DateDialog dateDialog = new DateDialog(this, 0);
            dateDialog.setTitle(R.string.set_birthday_date);
            dateDialog.setCommonDialogListener(selectBirthDayListener);
            dateDialog.show();

            Calendar cal = Calendar.getInstance();
            if (!isAlterBirthday) {
                cal.setTimeInMillis(accountEntity.getBirthday());
            } else {
                cal.setTimeInMillis(date);
            }

            dateDialog.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the crop screen on photoFile with request code 4102 and the photo directory as its
     * extra. For a camera shot it only proceeds if the captured file exists; an album pick skips
     * that check.
     */
    private void cutPhoto(boolean isTakePhoto) {
        Intent intent;
        Uri uri;
        if (isTakePhoto) {
            if (photoFile.exists()) {
                uri = Uri.fromFile(photoFile);
                intent = new Intent(PersonInfoActivity.this, CutPhotoActivity.class);
                intent.putExtra(AlbumActivity.EXTRAS, Constants.SD_PHOTO_PATH);
                intent.setData(uri);
                startActivityForResult(intent, 4102);
            }
        } else {
            uri = Uri.fromFile(photoFile);
            intent = new Intent(PersonInfoActivity.this, CutPhotoActivity.class);
            intent.putExtra(AlbumActivity.EXTRAS, Constants.SD_PHOTO_PATH);
            intent.setData(uri);
            startActivityForResult(intent, 4102);
        }
    }

    /*
        选择性别
     */
    private SelectSexDialog.SelectSexListener selectSexListener = new SelectSexDialog.SelectSexListener() {
        @Override
        public void back(View v) {
            // Only the shown text changes here. getSexPosition later reads that text back to get
            // the code that is saved.
            switch (v.getId()) {
                case R.id.select_xex_dialog_layout_rb_man_item:
                    ctSex.setContent(getString(R.string.male_sex));
                    break;
                case R.id.select_sex_dialog_layout_rb_woman_item:
                    ctSex.setContent(getString(R.string.female_sex));
                    break;
                default:
                    break;
            }
        }

    };

    private CommonDialogListener selectBirthDayListener = new CommonDialogListener() {
        @Override
        public void confirm(Object obj, int result) {
            // A result of 0 is treated as a confirmed choice. The date is stored first, and then a
            // date more than 500 ms in the future shows a warning. Only a date not in the future
            // marks the birthday as changed.
            if (result == 0) {
                try {
                    date = (Long) obj;

                    if ((date - Calendar.getInstance().getTimeInMillis()) > 500) {
                        Toast.makeText(PersonInfoActivity.this, "日期不能超过当前时间", Toast.LENGTH_SHORT).show();
                    } else {
                        isAlterBirthday = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void cancel(int result) {
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled camera, album, crop or phone-binding screen
        // leaves every field as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 4102:
                    try {
                        // The cropped image is decoded into memory before its file is deleted. Any
                        // earlier unsaved crop is also deleted, so at most one local portrait file
                        // remains.
                        String imagePath = data.getStringExtra(AlbumActivity.EXTRAS);
                        Bitmap mBitmap = BitmapFactory.decodeFile(imagePath);
                        if (!TextUtils.isEmpty(imagePath)) {
                            CommonHelper.deleteFile(imagePath);
                        }

                        if (!TextUtils.isEmpty(portraitLocalPath)) {
                            CommonHelper.deleteFile(portraitLocalPath);
                        }

                        if (mBitmap != null) {
                            // Saves the bitmap at quality 100 into the photo directory and sets
                            // portraitUrl to "". The view now shows the new image and the next
                            // save will upload it.
                            portraitLocalPath = ViewUtil.saveBitmap(mBitmap, Constants.SD_PHOTO_PATH, 100);
                            portraitUrl = "";
                            civPortrait.setImageBitmap(mBitmap);
                            civPortrait.setBackgroundDrawable(null);

                            isAlterUserInfor = true;
                            noPortraitState = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.TAKE_PHOTO_CODE:

                    try {
                        // The camera writes full-size into photoFile. It is compressed into a new
                        // file, and photoFile is pointed at that file before cropping.
                        photoFile = new File(BitmapUtils.compressHeadPhoto(photoFile.getPath()));
                        cutPhoto(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.SELECT_PHOTO_CODE:
                    try {
                        // The album returns the chosen image path in the same extra key used by
                        // the crop screen. The path becomes photoFile, and cropping is skipped
                        // only if building the file throws.
                        String imagePath = data.getStringExtra(AlbumActivity.EXTRAS);
                        photoFile = new File(imagePath);
                        cutPhoto(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4169:
                    try {
                        if (data != null) {
                            // The registration screen returns the bound number under
                            // "PhoneNumber". The row shows it in the normal content color and
                            // stops reacting to taps, as initInfo does for an account that has a
                            // number.
                            String phoneNum = data.getStringExtra("PhoneNumber");
                            ctPhoneNum.setContent(phoneNum);
                            ctPhoneNum.setClickable(false);
                            ctPhoneNum.setContentColor(getResources().getColor(R.color.common_text_content_color));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /********************** UI监听 ********************/
    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {
        @Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:
                    // Each capture gets a new 32-character random name in the photo directory. The
                    // directory is created before the camera intent is started, and the intent
                    // writes straight to this file.
                    photoFile = new File(Constants.SD_PHOTO_PATH, UUID.randomUUID().toString().replace("-", "") + ".jpg");
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    CommonHelper.creatDirToSDCard(Constants.SD_PHOTO_PATH);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
                    break;
                case R.id.cus_photo_from_dialog_layout_btn_album:
                    Intent i = new Intent(PersonInfoActivity.this, AlbumActivity.class);
                    // The action string asks the album screen for single selection; the result
                    // arrives under SELECT_PHOTO_CODE.
                    i.setAction("extras_sigle_mode");
                    startActivityForResult(i, Constants.SELECT_PHOTO_CODE);
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //使输入法隐藏
            tvAgeTitle.setFocusable(true);
            tvAgeTitle.setFocusableInTouchMode(true);
            tvAgeTitle.requestFocus();

            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.common_head_layout_iv_left:
                    CommonHelper.clapseSoftInputMethod(PersonInfoActivity.this);
                    // Same exit rule as onBackPressed: an empty age blocks leaving. An age of
                    // three or more characters whose first three digits exceed 120 is also
                    // refused; for example, "150" gives 150 > 120 and a range toast. Otherwise the
                    // result is set, the save is started and the screen closes.
                    if ("".equals(etAge.getText().toString().trim())) {
                        FZZSPToastUtils.showToast(PersonInfoActivity.this, "请填写年龄", Toast.LENGTH_SHORT);
                    } else if (etAge.getText().toString().trim().length() >= 3
                            && ConvertUtil.strToInt(etAge.getText().toString().trim()
                                    .substring(0, 3)) > 120) {
                        FZZSPToastUtils.showToast(PersonInfoActivity.this, R.string.age_range, Toast.LENGTH_SHORT);
                    } else {
                        setResult(RESULT_OK);
                        updatePersonInfo();
                        finish();
                    }
                    break;
                case R.id.person_info_layout_rl_portrait:
                    Utils.showPhotoFromDialog(PersonInfoActivity.this, photoFromClickListener);
                    break;
                case R.id.person_info_layout_civ_portrait://查看大图
                    // With no portrait the tap offers camera or album. Otherwise PhotoViewActivity
                    // gets a one-item list holding the local path, the server URL and the preview
                    // URL, starting at position 0.
                    if (noPortraitState) {
                        Utils.showPhotoFromDialog(PersonInfoActivity.this,
                                photoFromClickListener);
                    } else {
                        intent.setClass(PersonInfoActivity.this, PhotoViewActivity.class);
                        Bundle extras = new Bundle();
                        List<AttachEntity> imageList = new ArrayList<AttachEntity>();
                        AttachEntity imageItem = new AttachEntity();
                        imageItem.setAttachLocalPath(portraitLocalPath);
                        imageItem.setAttachUrl(portraitUrl);
                        imageItem.setAttachThumbnailUrl(previewUrl);
                        imageList.add(imageItem);
                        extras.putSerializable("imagelist", (Serializable) imageList);
                        extras.putInt("current_position", 0);
                        intent.setAction("view_portrait_action");
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                    break;
                case R.id.person_info_layout_ct_phone:
                    // Opens registration with title tag 1 for binding a number; its result comes
                    // back under 4169.
                    intent.setClass(PersonInfoActivity.this, RegistrationActivity.class);
                    intent.putExtra("head_title_tag", 1);
                    startActivityForResult(intent, 4169);
                    break;
                case R.id.person_info_layout_ct_sex:
                    // The dialog must be shown before setSelectedItem marks the current code from
                    // getSexPosition; the chosen item comes back through selectSexListener.
                    dialog = new SelectSexDialog(PersonInfoActivity.this);
                    dialog.setCommonDialogListener(selectSexListener);
                    dialog.show();
                    dialog.setSelectedItem(getSexPosition());
                    isAlterSex = true;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        CommonHelper.clapseSoftInputMethod(PersonInfoActivity.this);
        if ("".equals(etAge.getText().toString().trim())) {
            FZZSPToastUtils.showToast(PersonInfoActivity.this, "请填写年龄", Toast.LENGTH_SHORT);
        } else if (etAge.getText().toString().trim().length() >= 3
                && ConvertUtil.strToInt(etAge.getText().toString().trim()
                .substring(0, 3)) > 120) {
            FZZSPToastUtils.showToast(PersonInfoActivity.this, R.string.age_range, Toast.LENGTH_SHORT);
        } else {
            setResult(RESULT_OK);
            updatePersonInfo();
            finish();
        }
    }

    /**
     * Checks for changes before any request starts, so the failure handler in putData knows
     * whether to toast. A pending local portrait is uploaded first, because its URL must go into
     * the PUT body.
     */
    private void updatePersonInfo() {

        /*
        判断个人信息是否有改变
        1， 头像
        2， 性别
        3， 年龄
         */
        isPersonalInfoChange = isPersonalInfoChange();


        if (portraitLocalPath != null)// 修改头像
        {
            uploadProfile();
        } else {
            putData();
        }
    }

    /*
     * 判断个人信息是否改变
     */
    private boolean isPersonalInfoChange() {
        // Checks in order and stops at the first hit: a new local portrait, a sex code differing
        // from the stored one, then the trimmed age text differing from initAge.
        boolean isChange = false;
        if (portraitLocalPath != null) {
            isChange = true;
        } else if (getSexPosition() != accountEntity.getSex()) {
            isChange = true;
        } else if (!etAge.getText().toString().trim().equalsIgnoreCase(initAge)) {
            isChange = true;
        }
        return isChange;
    }

    /**
     * 上传用户头像
     */
    private void uploadProfile() {
        // Sends the saved crop as a multipart "file" part of type image/jpeg. If the file is
        // missing, the error is only printed and the post is still made with the parameters built
        // so far.
        RequestParams params = new RequestParams();
        try {
            params.put("file", new File(portraitLocalPath), "image/jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClientUtil.post(PersonInfoActivity.this, Constants.IM_SERVER_DOMAIN + "File/UploadToPublic", params,
                new NormalHttpResponseHandler(PersonInfoActivity.this) {

                    @Override
                    public void onRequestSuccess(int arg0, Header[] arg1, byte[] arg2, Object args) {
                        try {
                            JSONObject resultObject = JSONUtil.getJSONObject(new String(arg2));
                            // Url and PreviewUrl from the JSON reply replace the portrait fields
                            // only when "Url" is present. The local file is then deleted and
                            // putData sends the profile.
                            if (resultObject != null && resultObject.has("Url")) {
                                portraitUrl = JSONUtil.getJSONValue(resultObject, "Url");
                                previewUrl = JSONUtil.getJSONValue(resultObject, "PreviewUrl");
                            }

                            if (!TextUtils.isEmpty(portraitLocalPath)) {
                                CommonHelper.deleteFile(portraitLocalPath);
                            }
                            putData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailure(int arg0, Header[] arg1, byte[] arg2,
                                                 Throwable arg3, Object args) {
                        // Only a 408 timeout starts the upload again; any other failure ends with
                        // no profile PUT.
                        if (arg0 == HttpStatus.SC_REQUEST_TIMEOUT) {
                            uploadProfile();
                        }
                    }
                });
    }

    private void putData() {
        StringEntity params = null;
        JSONObject infoJsonObject = new JSONObject();
        try {
            /** 处理生日问题，根据年龄动态计算生日字段**/
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int years = currentYear - Integer.parseInt(etAge.getText().toString().trim());
            calendar.set(Calendar.YEAR, years);
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.MONTH, 0);
            date = calendar.getTimeInMillis();
            infoJsonObject.put("Birthday", ConvertUtil.getSystemShortDateFormat(calendar.getTimeInMillis()));
            // Gender is sent as the string form of 0, 1 or 2 from getSexPosition, and Account is
            // the nickname row's text.
            infoJsonObject.put("Gender", String.valueOf(getSexPosition()));
            infoJsonObject.put("DisplayImage", portraitUrl);
            infoJsonObject.put("PreviewImage", previewUrl);
            infoJsonObject.put("Account", ctNickname.getContent());
            params = new StringEntity(infoJsonObject.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The account id goes in the query string of a PUT to the patient endpoint, with the JSON
        // built above as the body.
        AsyncHttpClientUtil.put(PersonInfoActivity.this, String.format("%s?id=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/Patient", accountEntity.getId()), params,
                new NormalHttpResponseHandler() {
                    @Override
                    public void onRequestSuccess(int arg0, Header[] arg1, byte[] arg2, Object args) {
                        JSONObject resultObject = JSONUtil
                                .getJSONObject(new String(arg2));

                        // This callback usually runs after finish() and onDestroy have closed
                        // accountRealm. In that case a new Realm is opened and the entity is found
                        // again by the stored user id, because the old managed object cannot be
                        // used.
                        Realm realm = accountRealm.isClosed()
                                ? FZZSPApplication.getInstance().getAccountsRealm() : accountRealm;
                        AccountEntity entity = realm == accountRealm ? accountEntity
                                : realm.where(AccountEntity.class)
                                .equalTo("id", preference.getString("user_id", "")).findFirst();
                        realm.beginTransaction();
                        entity.setSex(getSexPosition());
                        if (portraitUrl != null) {
                            entity.setPortraitUrl(portraitUrl);
                        }
                        // putData always sets date first, so the milliseconds form is written. The
                        // year-only branch writes current year minus age.
                        if (date > 0) {
                            entity.setBirthday(date);
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            entity.setBirthday((calendar.get(Calendar.YEAR) - Integer
                                    .parseInt(etAge.getText().toString().trim())));
                        }
                        realm.commitTransaction();
                        // Only a Realm opened inside this callback is closed here; the activity's
                        // own one is left for onDestroy.
                        if (realm != accountRealm) {
                            realm.close();
                        }

                        // 发广播，通知个人信息的更新
                        Intent intent = new Intent("edit_person_info_portrait_receiver");
                        PersonInfoActivity.this.sendBroadcast(intent);
                    }

                    @Override
                    public void onRequestFailure(int arg0, Header[] arg1, byte[] arg2,
                                                 Throwable arg3, Object args) {
                        // A 408 resends the whole PUT. Other failures show the server's "Message"
                        // text, or a default text, but only when something was edited.
                        if (arg0 == HttpStatus.SC_REQUEST_TIMEOUT) {
                            putData();
                        } else if (isPersonalInfoChange)//个人信息改变
                        {
                            try {
                                JSONObject jsonObject = arg2 == null ? null : JSONUtil.getJSONObject(new String(arg2));
                                String errorMsg = JSONUtil.getJSONValue(jsonObject, "Message");
                                Toast.makeText(PersonInfoActivity.this,
                                        (errorMsg == null ? getString(R.string.personal_info_modify_failed) : errorMsg),
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Maps the stored code to the shown text: 0 not filled, 1 male, 2 female. Any other code
     * leaves the row unchanged.
     */
    private void setUserSex(int sex_position) {
        switch (sex_position) {
            case 0:
                ctSex.setContent(getString(R.string.content_not_filled));
                break;
            case 1:
                ctSex.setContent(getString(R.string.male_sex));
                break;
            case 2:
                ctSex.setContent(getString(R.string.female_sex));
                break;
            default:
                break;
        }
    }

    /**
     * Turns the shown text back into a code: 1 for male, 2 for female, otherwise 0. This makes the
     * displayed text the only source of the sex value that is saved.
     */
    private int getSexPosition() {
        int sex_position = 0;
        if (ctSex.getContent().equals(getString(R.string.male_sex))) {
            sex_position = 1;
        } else if (ctSex.getContent().equals(getString(R.string.female_sex))) {
            sex_position = 2;
        }
        return sex_position;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the activity's Realm only if still open. Save callbacks that arrive later open
        // their own Realm instead.
        if (accountRealm != null && !accountRealm.isClosed()) {
            accountRealm.close();
        }
    }

    /**
     * Attached to the age field by initInfo; all three callbacks are empty, so editing the age
     * starts nothing until the save on exit.
     */
    public class editChangedlistener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
