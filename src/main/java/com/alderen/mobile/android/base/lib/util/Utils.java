/*
 * Collects stateless static helpers used across the app's screens. They extract error text from
 * JSON response bodies, turn millisecond timestamps into localized labels, and load avatars and
 * photos into ImageViews through ImageLoader and PictureCache. Others copy to the clipboard, open
 * dialogs, build cache file paths, parse dates, compute day and month ranges, write files, check
 * phone numbers and DES-encrypt strings. The class has no fields; the deal* relative-time helpers
 * build on getShortTime, getLongDate and getLongTime, which use getNumForm for zero padding. Many
 * methods catch their own exceptions and return an empty string, -1, false or null, while the two
 * DES methods declare throws Exception. The image loaders set a placeholder, try a synchronous
 * cache hit, and otherwise hand the view to an asynchronous loader whose callback sets the final
 * bitmap.
 */
package com.alderen.mobile.android.base.lib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.base.lib.view.HintDialog;
import com.alderen.mobile.android.lib.imageloader.FailReason;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.imageloader.SimpleImageLoadingListener;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 共通的一些方法
 */
public class Utils {
    
    /**
     * 得到错误消息
     * 
     * @param context
     *            Context
     * @param exceptionMsg
     *            错误消息
     * @return 错误消息
     */
    public static String getErrorMessage(final Context context, byte[] exceptionMsg, String defalutError) {
        
        // Starts empty so that if a step throws (for example new String(null) when exceptionMsg is
        // null), the empty catch leaves nothing set and the caller receives "" instead of an
        // exception.
        String errorMsg = "";
        try {
            // The bytes are decoded with the platform default charset, and the "Message" field of
            // the resulting JSON object is taken.
            errorMsg = JSONUtil.getJSONValue(JSONUtil.getJSONObject(new String(exceptionMsg)), "Message");
            if (errorMsg == null || errorMsg.length() == 0) {
                // A null defalutError selects the network_anomaly string resource; any non-null
                // value, even an empty one, is returned as given.
                if (defalutError == null) {
                    errorMsg = context.getString(R.string.network_anomaly);
                }else{
                    errorMsg = defalutError;
                }
            }
        } catch (Exception e) {
        }
        
        return errorMsg;
    }
    
    /**
     * 得到错误消息
     * 
     * @param context
     *            Context
     * @param exceptionMsg
     *            错误消息
     * @return 错误消息
     */
    public static String getExceptionMessage(final Context context, byte[] exceptionMsg) {
        
        String errorMsg = "";
        try {
            // Same flow as getErrorMessage, but it reads the "ExceptionMessage" field and has no
            // caller-supplied fallback: a missing or empty field yields the network_anomaly
            // resource string.
            errorMsg = JSONUtil.getJSONValue(JSONUtil.getJSONObject(new String(exceptionMsg)), "ExceptionMessage");
            if (errorMsg == null || errorMsg.length() == 0) {
                errorMsg = context.getString(R.string.network_anomaly);
            }
        } catch (Exception e) {
        }
        
        return errorMsg;
    }
    
    /**
     * 个人中心头像加载
     * @param context
     * @param ivPortrait
     * @param portriatLocalPath
     * @param portriatUrl
     */
    public static void loadPortrait(final Context context, final ImageView ivPortrait, String portriatLocalPath,
            String portriatUrl) {
        
        // A non-blank local path takes precedence over the URL entirely; if no thumbnail comes
        // back from the cache, the ImageView keeps whatever it was already showing.
        if (portriatLocalPath != null && portriatLocalPath.trim().length() > 0) {
            
            // 读取本地图片缓存
            Bitmap bmp = MessageBitmapCache.getInstance().getThumbnail(context, portriatLocalPath, 0.25F);
            if (bmp != null) {
                ivPortrait.setImageBitmap(bmp);
            }
            
        } else {
            // The URL branch runs only for a non-blank URL that does not equal
            // Constants.IM_SERVER_DOMAIN, ignoring case; every other value falls through to the
            // default avatar.
            if (!"".equals(portriatUrl) && portriatUrl != null && portriatUrl.trim().length() > 0
                    && !(Constants.IM_SERVER_DOMAIN).equalsIgnoreCase(portriatUrl)) {
                
                ImageLoader.getInstance().displayImage(portriatUrl, ivPortrait, new SimpleImageLoadingListener() {
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The default avatar is shown while the download runs and again on
                        // failure, so the view shows a placeholder rather than its previous
                        // picture during the load.
                        ivPortrait.setImageResource(R.drawable.ic_avatar);
                    }
                    
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.e("com.alderen.fzzs", "onLoadingFailed:" + failReason.getCause());
                        ivPortrait.setImageResource(R.drawable.ic_avatar);
                    }
                    
                    // On success the passed Bitmap is not used; the file that ImageLoader put in
                    // the application's image cache is looked up and re-read through
                    // MessageBitmapCache at 0.25F. This cast chain requires context to be an
                    // Activity whose Application is FZZSApplication.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        
                        // 下载图片缓存到FZZS
                        File f = ((FZZSApplication) ((Activity) context).getApplication()).getImageLoadCache().get(
                                imageUri);
                        
                        // 读取本地图片缓存
                        Bitmap bmp = MessageBitmapCache.getInstance().getThumbnail(context, f.getAbsolutePath(), 0.25F);
                        // If the re-read yields no bitmap, the default avatar set in
                        // onLoadingStarted stays visible.
                        if (bmp != null) {
                            ((ImageView) view).setImageBitmap(bmp);
                        }
                    }
                    
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        
                    }
                });
                
            } else {
                // 默认头像
                ivPortrait.setImageResource(R.drawable.ic_avatar);
            }
        }
    }
    
    /**
     * Pads clock and date fields to two digits, e.g. 7 becomes "07" and 12 stays "12".
     */
    public static String getNumForm(int value) {
        
        if (value <= 9) {
            return String.format("0%s", value);
        }
        
        return String.valueOf(value);
    }
    
    /**
     * 格式化毫秒为中国时间格式(上/下午 hh:mm) <br>
     * 
     * @param milliseconds
     *            毫秒值
     * @return 返回指定格式的短时间
     */
    public static String getShortTime(long milliseconds, Context mContext) {
        
        String result = "";
        try {
            
            // Calendar.getInstance uses the device's default time zone, so the same milliseconds
            // print differently on devices set to other zones.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            // AM_PM is 0 before noon and 1 from noon on, which picks the am or pm resource string.
            int amOrPm = cal.get(Calendar.AM_PM);
            
            // Calendar.HOUR runs 0 to 11, so 15:07 gives the pm string followed by "03:07", and
            // 12:05 gives the pm string with "00:05".
            result = String.format("%s %s:%s", amOrPm == 0 ? mContext.getString(R.string.am) : mContext
                    .getString(R.string.pm),
                    getNumForm(cal.get(Calendar.HOUR)), getNumForm(cal.get(Calendar.MINUTE)));
        } catch (Exception e) {
            
        }
        
        // Any exception, such as a null context when reading the am/pm strings, is swallowed and
        // leaves the empty string.
        return result;
    }
    
    /**
     * 格式化毫秒为中国时间格式(HH:mm) <br>
     * 
     * @param milliseconds
     *            毫秒值
     * @return 返回指定格式的短时间
     */
    public static String getShortTime(long milliseconds) {
        
        String result = "";
        try {
            
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            // HOUR_OF_DAY runs 0 to 23, so 15:07 formats as "15:07" with no am/pm label.
            result = String.format("%s:%s", getNumForm(cal.get(Calendar.HOUR_OF_DAY)), getNumForm(cal
                    .get(Calendar.MINUTE)));
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * 格式化毫秒为中国的日期格式 eg: 6月20日
     * 
     * @param milliseconds
     *            毫秒值
     * @return 返回指定格式的日期
     */
    public static String getLongDate(long milliseconds, Context mContext) {
        
        String result = "";
        try {
            
            // The current year decides whether the year is printed: a timestamp in this calendar
            // year gives month and day only.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            if (currentYear == cal.get(Calendar.YEAR)) {
                // MONTH is zero-based, hence the +1; 20 June of the current year yields "6", the
                // month string, "20", then the day string.
                result = String.format("%s%s%s%s", cal.get(Calendar.MONTH) + 1, mContext.getString(R.string.month), cal
                        .get(Calendar.DAY_OF_MONTH), mContext.getString(R.string.day));
            } else {
                // Other years get a year prefix, e.g. 20 June 2013 seen in a later year yields
                // "2013", the year string, "6", the month string, "20", then the day string.
                result = String.format("%s%s%s%s%s%s", cal.get(Calendar.YEAR), mContext.getString(R.string.year),
                        cal.get(Calendar.MONTH) + 1, mContext.getString(R.string.month), cal
                                .get(Calendar.DAY_OF_MONTH), mContext.getString(R.string.day));
            }
        } catch (Exception e) {
            
        }
        return result;
    }
    
    public static String getLongDateWithYear(long milliseconds, Context mContext) {
        String result = "";
        try {
            Calendar.getInstance().get(Calendar.YEAR);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            // Unlike getLongDate, the year is printed whatever the current year is.
            result = String.format("%s%s%s%s%s%s", cal.get(Calendar.YEAR), mContext.getString(R.string.year),
                    cal.get(Calendar.MONTH) + 1, mContext.getString(R.string.month), cal.get(Calendar.DAY_OF_MONTH),
                    mContext.getString(R.string.day));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 格式化毫秒为中国的时间格式 eg: 6月20日 15:00
     * 
     * @param milliseconds
     *            毫秒值
     * @return 返回指定格式的时间(eg : 6月20日 15:00)
     */
    public static String getLongTime(long milliseconds, Context mContext) {
        // Joins getLongDate with the 12-hour getShortTime, e.g. the date label, a space, then the
        // pm string and "03:00" for 15:00.
        return String.format("%s %s", getLongDate(milliseconds, mContext), getShortTime(milliseconds, mContext));
    }
    
    /**
     * 格式化毫秒为中国的时间格式 eg: 6月20日 15:00
     * 
     * @param milliseconds
     *            毫秒值
     * @return 返回指定格式的时间(eg : 6月20日 15:00)
     */
    public static String getLongTimeWithShortTime(long milliseconds, Context mContext) {
        // Same date part as getLongTime but with the 24-hour form, e.g. the date label followed by
        // "15:00".
        return String.format("%s %s", getLongDate(milliseconds, mContext), getShortTime(milliseconds));
    }
    
    /**
     * 处理聊天界面时间
     * @param date
     * @return
     */
    public static String dealChatTime(long date, Context mContext) {
        
        String result = "";
        // Zero or negative timestamps produce "", so callers get an empty label.
        if (date > 0) {
            // The compareWithCurDate result is read as a day offset: 0 is handled as today and -1
            // as yesterday, matching the inline labels; any other value, future days included,
            // takes the full date-and-time branch.
            int distance = ConvertUtil.compareWithCurDate(date);
            if (distance == 0) {
                result = getShortTime(date, mContext);// 今天
            } else if (distance == -1) {
                result = String.format("%s %s", mContext.getString(R.string.yestoday),
                        getShortTime(date, mContext)); // 昨天
                                                       // 15:00
            } else {
                result = getLongTime(date, mContext);
            }
        }
        
        return result;
    }
    
    /**
     * 处理访客时间
     * @param date
     * @return
     */
    public static String dealVisitTime(long date, Context mContext) {
        
        String result = "";
        // Same day-offset scheme as dealChatTime but shorter: today shows the 24-hour time,
        // yesterday only the label, and other days only month and day (plus the year outside the
        // current year).
        if (date > 0) {
            int distance = ConvertUtil.compareWithCurDate(date);
            if (distance == 0) {
                result = getShortTime(date);
            } else if (distance == -1) {
                result = mContext.getString(R.string.yestoday); // 昨天
            } else {
                result = getLongDate(date, mContext);
            }
        }
        
        return result;
    }
    
    /**
     * 圈子最新列表 时间
     * @param date
     * @return
     */
    public static String dealCircleNewListTime(long date, Context mContext) {
        
        String result = "";
        if (date > 0) {
            // Today shows "HH:mm", yesterday the label plus "HH:mm", and any other offset the
            // getLongDate label plus "HH:mm".
            int distance = ConvertUtil.compareWithCurDate(date);
            if (distance == 0) {
                result = getShortTime(date);// 今天
            } else if (distance == -1) {
                result = String.format("%s %s", mContext.getString(R.string.yestoday), getShortTime(date)); // 昨天
                                                                                                            // 15:00
            } else {
                result = String.format("%s %s", getLongDate(date, mContext), getShortTime(date)); // 6月20日
                                                                                                  // 15:00
            }
        }
        
        return result;
    }
    
    /**
     * 会话话题的时间
     * @param date
     * @return
     */
    public static String dealConversationTopicTime(long date, Context mContext) {
        
        String result = "";
        if (date > 0) {
            // Yesterday and older dates drop the time of day here, unlike dealCircleNewListTime.
            int distance = ConvertUtil.compareWithCurDate(date);
            if (distance == 0) {
                result = getShortTime(date);// 今天
            } else if (distance == -1) {
                result = String.format("%s", mContext.getString(R.string.yestoday)); // 昨天
            } else {
                result = String.format("%s", getLongDate(date, mContext)); // 6月20日
            }
        }
        
        return result;
    }
    
    /**
     * 处理会话列表时间
     * @param date
     * @return
     */
    public static String dealConversationListTime(long date, Context mContext) {
        
        String result = "";
        if (date > 0) {
            // Three named days are recognised: offsets 0, -1 and -2 map to today, yesterday and
            // the day before. This method reads R.string.yesterday, a different resource key from
            // the yestoday key used by the other helpers.
            int distance = ConvertUtil.compareWithCurDate(date);
            if (distance == 0) {
                result = mContext.getString(R.string.today);// 今天
            } else if (distance == -1) {
                result = mContext.getString(R.string.yesterday); // 昨天
            } else if (distance == -2) {
                result = mContext.getString(R.string.before_yesterday); // 前天
            } else {
                result = getLongDate(date, mContext); // 6月20日
            }
        }
        
        return result;
    }
    
    /**
     * 处理圈子时间
     * @param timeInMillis
     * @return
     */
    public static String dealCircleTime(long timeInMillis, Context mContext) {
        String result = "";
        if (timeInMillis > 0) {
            // Only the value's size and sign from compareWithCurTime are used; values above -60
            // are printed as a count followed by the before_minute_time string.
            long secondDist = ConvertUtil.compareWithCurTime(timeInMillis);
            if (secondDist > -60) {
                
                if (secondDist >= 0) { // 有时取出数据和当前时间比较，会出现比当前时间大的时间出现，这是界面上显示的值
                    secondDist = 1;
                }
                
                // After the clamp above, -25 prints as "25", and 0 or any positive value prints as
                // "1".
                secondDist = Math.abs(secondDist);
                result = String.format("%d%s", secondDist, mContext.getString(R.string.before_minute_time));// 分钟前
                
            } else {
                // From -60 downward the hour difference decides; an absolute value below 24 prints
                // that count with before_hour_time.
                int hourDist = Math.abs(ConvertUtil.compareWithCurTimeForHour(timeInMillis));
                if (hourDist < 24) {
                    result = String.format("%d%s", hourDist, mContext.getString(R.string.before_hour_time));// 小时前
                } else {
                    
                    // Past 24 hours the day offset decides: -1 gives the yesterday label, other
                    // non-zero offsets print their absolute value with before_day_time (e.g. -3
                    // gives "3" plus that string), and 0 leaves the result empty.
                    int distance = ConvertUtil.compareWithCurDate(timeInMillis);
                    if (distance == -1) {
                        result = mContext.getString(R.string.yestoday); // 昨天
                    } else if (distance != 0) {
                        result = String.format("%d%s", Math.abs(distance),
                                mContext.getString(R.string.before_day_time));// 天前
                    }
                }
            }
        }
        
        return result;
        
    }
    
    /**
     * 加载大图
     * @param context
     * @param ivImage
     * @param imageLocalPath
     * @param imageUrl
     */
    public static void loadLargerPhoto(Context context, ImageView ivImage, String imageLocalPath, String imageUrl,
            PictureCache.ImageCallback imageCallback) {
        
        // The large loading placeholder goes up first so the view shows something during the
        // asynchronous path.
        ivImage.setImageResource(R.drawable.ic_larger_imageloading);
        
        // A null callback is replaced with one that shows the bitmap, or the large failure
        // drawable when the bitmap is null.
        if (imageCallback == null) {
            imageCallback = new PictureCache.ImageCallback() {
                
                @Override
                public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.ic_larger_imageload_failed);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
        }
        
        PictureCache cache = PictureCache.getInstance();
        // A synchronous cache hit is shown at once and skips loading; otherwise PictureCache loads
        // from the local path or URL and reports through the callback, with the failure drawable
        // id passed along.
        Bitmap bmp = cache.getLargerPictureCacheBitmap(imageLocalPath, imageUrl);
        if (bmp == null) {
            cache.displayLargerPictureBmp(context, ivImage, imageLocalPath, imageUrl, imageCallback, R.drawable.ic_larger_imageload_failed);
        } else {
            ivImage.setImageBitmap(bmp);
        }
        
    }
    
    /**
     * 加载缩略图
     * @param context
     * @param ivImage
     * @param imageLocalPath
     * @param imageUrl
     */
    public static void loadThumbnailPhoto(Context context, ImageView ivImage, String imageLocalPath, String imageUrl,
            float scale, PictureCache.ImageCallback imageCallback) {
        
        try {
            // Same flow as loadLargerPhoto, but with the small placeholder and failure drawables
            // and the caller's scale forwarded to PictureCache; any exception is printed rather
            // than thrown.
            ivImage.setImageResource(R.drawable.ic_imageloading);
            
            if (imageCallback == null) {
                imageCallback = new PictureCache.ImageCallback() {
                    
                    @Override
                    public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
                        if (bitmap == null) {
                            imageView.setImageResource(R.drawable.ic_imageload_failed);
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                };
            }
            
            PictureCache cache = PictureCache.getInstance();
            Bitmap bmp = cache.getThumbnailCacheBitmap(imageLocalPath, imageUrl);
            if (bmp == null) {
                cache.displayThumbnailCacheBmp(context, ivImage, imageLocalPath, imageUrl, imageCallback, scale, R.drawable.ic_imageload_failed);
            } else {
                ivImage.setImageBitmap(bmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 加载缩略图
     * @param context
     * @param ivImage
     * @param imageLocalPath
     * @param imageUrl
     */
    public static void loadThumbnailPhotoForOne(Context context, ImageView ivImage, String imageLocalPath,
            String imageUrl) {
        
        try {
            ivImage.setImageResource(R.drawable.ic_imageloading);
            
            // 设置图片大小和此视图一致
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_imageloading);
            ivImage.setImageBitmap(bitmap);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) ivImage.getLayoutParams();
            layoutParams1.width = bitmap.getWidth();
            ivImage.setLayoutParams(layoutParams1);
            
            // This callback pairs with the fixed 0.4F scale below. After setting the image, it
            // resizes the view's width to the loaded bitmap's width.
            PictureCache.ImageCallback imageCallback = new PictureCache.ImageCallback() {
                
                @Override
                public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.ic_imageload_failed);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivImage.getLayoutParams();
                    layoutParams.width = bitmap.getWidth();
                    ivImage.setLayoutParams(layoutParams);
                }
            };
            
            PictureCache cache = PictureCache.getInstance();
            Bitmap bmp = cache.getThumbnailCacheBitmap(imageLocalPath, imageUrl);
            if (bmp == null) {
                cache.displayThumbnailCacheBmp(context, ivImage, imageLocalPath, imageUrl, imageCallback, 0.4F, R.drawable.ic_imageload_failed);
            } else {
                ivImage.setImageBitmap(bmp);
            }
            
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivImage.getLayoutParams();
            layoutParams.width = bmp.getWidth();
            ivImage.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }
    }
    
    /**
     * 复制
     * @param context
     */
    @SuppressLint("NewApi")
    public static boolean copyUri(Context context, String uri) {
        boolean result = false;
        try {
            // API levels above 11 use the android.content ClipboardManager with a ClipData; lower
            // levels fall back to the legacy android.text ClipboardManager, which stores text
            // only.
            if (Build.VERSION.SDK_INT > 11) {
                // 剪切板
                ClipboardManager c =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The string is parsed into a Uri and stored as a raw URI clip labelled "Label";
                // only the legacy branch trims the input.
                c.setPrimaryClip(ClipData.newRawUri("Label", Uri.parse(uri)));
                result = true;
            } else {
                android.text.ClipboardManager c =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                c.setText(uri.trim());
                result = true;
            }
        } catch (Exception e) {
            // Any failure, such as a null uri or a null clipboard service, is printed and reported
            // as false.
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
    
    /**
     * 复制文字
     * @param text
     * @return
     */
    @SuppressLint("NewApi")
    public static boolean copyText(Context context, String text) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT > 11) {
                // 剪切板
                ClipboardManager c =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // A plain-text clip with the same "Label" label; the text is stored untrimmed
                // here, while the legacy branch trims it.
                c.setPrimaryClip(ClipData.newPlainText("Label", text));
                result = true;
            } else {
                android.text.ClipboardManager c =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                c.setText(text.trim());
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    /**
     * 显示提示对话框(有标题内容)
     * @param context
     * @param controlId
     * @param title
     * @param content
     * @param listener
     */
    public static void showHintDialog(Context context, int controlId, Object backValue, String title,
            String content, CommonDialogListener listener) {
        // controlId goes to the dialog constructor, and backValue is stored on the dialog next to
        // the listener; the title and content are applied only after show().
        HintDialog hintDialog = new HintDialog(context, controlId);
        hintDialog.setCommonDialogListener(listener);
        hintDialog.setBackValue(backValue);
        hintDialog.show();
        hintDialog.setText(title, content);
    }
    
    /**
     * 显示提示对话框(无标题内容)
     * @param context 
     * @param backValue
     * @param content
     * @param listener
     */
    public static void showNoTitleHintDialog(Context context, Object backValue, String content,
            CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener listener) {
        // Same pattern without a title: backValue is stored as the callback argument, and the
        // content is set after show().
        CommonActionDialog hintDialog = new CommonActionDialog(context);
        hintDialog.setCallbackArgs(backValue);
        hintDialog.setOnSureActionExecuteDialogUpdateClickListener(listener);
        hintDialog.show();
        hintDialog.setContent(content);
    }
    
    /**
     * 显示选择图片来源(自定义)
     * @param context
     * @param mPhotoFromClickListener
     */
    public static void showPhotoFromDialog(final Context context,
            final CusPhotoFromDialog.PhotoFromClickListener mPhotoFromClickListener) {
        // The three button captions come from the Take_Photo, Local_Album and cancel string
        // resources; the listener receives the button clicks.
        CusPhotoFromDialog dialog = new CusPhotoFromDialog(context);
        dialog.setBtnClickListener(mPhotoFromClickListener);
        dialog.setBtnTitle(context.getResources().getString(R.string.Take_Photo),
                context.getResources().getString(R.string.Local_Album),
                context.getResources().getString(R.string.cancel));
        dialog.show();
    }
    
    /**
     * 获取音频保存路径
     * @param userId
     * @return
     */
    public static String getAudioSavePath(String userId) {
        // getSavePath(4) selects the audio directory. The name joins the user id, the current
        // milliseconds and ".amr", e.g. user "42" at 1700 ms gives the audio dir plus
        // "42_1700.amr".
        String audioPath = getSavePath(4) + userId + "_"
                + String.valueOf(System.currentTimeMillis()) + ".amr";// 文件路径
        File file = new File(audioPath);
        File parent = file.getParentFile();
        
        // Only the parent directory is created; the file itself is not created here.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        
        return audioPath;
    }
    
    /**
     * 获取音频保存路径
     * 
     * @param dir
     * @param suffix
     * @return
     */
    public static String getAudioSavePath(String dir,String suffix) {
        // Same scheme with a caller-chosen prefix and suffix; the suffix must carry its own dot,
        // e.g. dir "a" and suffix ".mp3" give the audio dir plus "a_<millis>.mp3".
        String audioPath = getSavePath(4) + dir + "_"
                + String.valueOf(System.currentTimeMillis()) + suffix;// 文件路径
        File file = new File(audioPath);
        File parent = file.getParentFile();
        
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        
        return audioPath;
    }
    
    /**
     * Type 5 selects the picture cache directory, and every other value selects the audio cache
     * directory.
     */
    public static String getSavePath(int type) {
        
        String path = null;
        
        // 空间使用状态
        if (CommonHelper.checkSDCard()) {
            if (type == 5) {
                path = Constants.getPictureCacheDir();
            } else {
                path = Constants.getAudioCacheDir();
            }
            
        } else {
            String s = null;
            if (type == 5) {
                s = "picCache";
            } else {
                s = "audioCache";
            }
            
            path = FZZSApplication.getInstance().getFilesDir().toString() + File.separator + "MGJ-IM"
                    + File.separator + s + File.separator;
        }
        
        return path;
    }
    
    /**
     * 写一些 Stream 操作
     * @param is
     * @param os
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed or flushed
        // here, so the caller owns both; a read or write error silently stops the copy partway.
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (;;) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * 得到小图路径
     * @param data
     * @param context
     * @return
     */
    public static String getSmallPhoto(Intent data, Context context) {
        
        Bitmap mBitmap = null;
        String smallPhotoPath = null;
        // The photo is first taken from the Intent's data Uri, using uri.getPath() directly as a
        // file path for BitmapFactory.
        Uri uri = data.getData();
        try {
            if (uri != null) {
                mBitmap = BitmapFactory.decodeFile(uri.getPath());
                
            }
            if (mBitmap == null) {
                // When that gives no bitmap, the Bitmap stored under the "data" extra is used and
                // cropped before saving.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    mBitmap = (Bitmap) bundle.get("data");
                    Bitmap rectBitmap;
                    if (mBitmap.getWidth() - mBitmap.getHeight() > 0) {
                        int y = (mBitmap.getWidth() - mBitmap.getHeight()) / 2;
                        rectBitmap =
                                Bitmap.createBitmap(mBitmap, 0, y, mBitmap.getHeight(), mBitmap.getHeight() - y);
                    } else {
                        int x = (mBitmap.getWidth() - mBitmap.getWidth()) / 2;
                        rectBitmap = Bitmap.createBitmap(mBitmap, x, 0, mBitmap.getWidth() - x, mBitmap.getWidth());
                    }

                    if (rectBitmap != null) {
                        // The cropped bitmap is written to the small-photo directory at quality
                        // 100, and the saved path is returned; a failure shows the
                        // take_photo_failed toast and leaves the result null.
                        smallPhotoPath =
                                ViewUtil.saveBitmap(rectBitmap, Constants.getSmallPhotoDir(), 100);
                    } else {
                        Toast.makeText(context, R.string.take_photo_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            smallPhotoPath = null;
            Toast.makeText(context, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        
        return smallPhotoPath;
    }
    
    /**
     * 取得星期
     * @param timeInMilli
     * @param context
     * @return
     */
    public static String getWeek(long timeInMilli, Context context) {
        String week = "";
        try {
            // setFirstDayOfWeek only affects week-numbering rules; DAY_OF_WEEK still maps Sunday
            // to 1 through Saturday to 7, which the switch relies on.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMilli);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);// 以周日为首日
            
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case 1:
                    week = context.getString(R.string.week_sun);// Sunday
                    break;
                case 2:
                    week = context.getString(R.string.week_mon);// Monday
                    break;
                case 3:
                    week = context.getString(R.string.week_tue);// Tuesday
                    break;
                case 4:
                    week = context.getString(R.string.week_wed);// Wednesday
                    break;
                case 5:
                    week = context.getString(R.string.week_thu);// Thursday
                    break;
                case 6:
                    week = context.getString(R.string.week_fri);// Friday
                    break;
                case 7:
                    week = context.getString(R.string.week_sat);// Saturday
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return week;
        
    }
    
    /**
     * 格式化时间以符合前台提交给后台 转成 yyyy/M/dd
     * @param timeInMilli
     * @return
     */
    public static String getDateFormate(long timeInMilli) {
        
        String result = "";
        try {
            // A new SimpleDateFormat is made per call because the class is not thread-safe. The
            // default time zone applies, and "M" with "dd" gives "2014/3/05" for 5 March 2014.
            Date date = new Date(timeInMilli);
            SimpleDateFormat df = new SimpleDateFormat("yyyy/M/dd");
            result = df.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 格式化时间以符合前台提交给后台 转成 yyyy-M-dd
     * @param timeInMilli
     * @return
     */
    public static String getMDateFormate(long timeInMilli) {
        
        String result = "";
        try {
            Date date = new Date(timeInMilli);
            // Same as getDateFormate but with dashes: 5 March 2014 becomes "2014-3-05".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-M-dd");
            result = df.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 格式化时间以符合前台提交给后台 转成 yyyy-MM-dd
     * @param timeInMilli
     * @return
     */
    public static String getDateFormateForChina(long timeInMilli) {
        
        String result = "";
        try {
            Date date = new Date(timeInMilli);
            // Two-digit month and day: 5 March 2014 becomes "2014-03-05".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            result = df.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 时间精确到秒
     * 例如:2014-05-01 22:59:00
     * @param timeInMilli
     * @return
     */
    public static String getTimeToAccurateSeconds(long timeInMilli) {
        String result = "";
        try {
            Date date = new Date(timeInMilli);
            // A full 24-hour timestamp in the default time zone, e.g. "2014-05-01 22:59:00".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = df.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 把String类型的时间转成long型（毫秒）形式的时间
     * @param strDate
     *            format 为 yyyy/M/dd 的日期格式
     * @return
     */
    public static long getTimeInMilli(String strDate) {
        
        // -1 is returned when none of the four patterns parses; each fallback is tried only after
        // the previous parse throws.
        long result = -1;
        try {
            // parse reads from the start of the text and does not require the whole string to be
            // consumed, so trailing text after a valid date is ignored.
            DateFormat df = new SimpleDateFormat("yyyy/M/dd");
            result = df.parse(strDate).getTime();
        } catch (Exception e) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                result = df.parse(strDate).getTime();
            } catch (Exception form) {
                try {
                    // "Z" takes an RFC 822 offset, so "2014-06-18T10:00:00+0800" is parsed here
                    // after the slash patterns fail; the same text without an offset reaches the
                    // next pattern and is read in the default time zone.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    result = df.parse(strDate).getTime();
                } catch (Exception form1) {
                    try {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        result = df.parse(strDate).getTime();
                    } catch (Exception form2) {
                        
                    }
                }
                
            }
        }
        return result;
    }
    
    /**
     * 通过2014年6月3日时间转换为时间
     * @param time
     * @return
     */
    public static long getTimeInMillisWithZhTime(String time){
        // The current time is the fallback, so unparseable input returns the present moment rather
        // than an error value, unlike the -1 from getTimeInMilli.
        long result = Calendar.getInstance().getTimeInMillis();
        
        try {
            // Expects the Chinese year, month and day markers, e.g. "2014年06月03日" gives midnight
            // of 3 June 2014 in the default time zone.
            DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
            Date dateTime = df.parse(time);
            result = dateTime.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 得到时间格式如：yyyy-MM-dd HH:MM:SS
     * @param timeInMillis
     * @return
     */
    public static String getDateFmtFromTime(long timeInMillis) {
        
        String result = "";
        try {
            Date date = new Date(timeInMillis);
            // Same pattern as getTimeToAccurateSeconds, but a failure is silently dropped instead
            // of printed.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = df.format(date);
        } catch (Exception e) {
        }
        
        return result;
    }
    
    /**
     * 得到时间格式如：yyyy-MM-dd HH:MM
     * @param timeInMillis
     * @return
     */
    public static String getDateFmtFromShortTime(long timeInMillis) {
        
        String result = "";
        try {
            Date date = new Date(timeInMillis);
            // Minute precision: 1 May 2014 at 22:59:30 formats as "2014-05-01 22:59".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            result = df.format(date);
        } catch (Exception e) {
        }
        
        return result;
    }
    
    /**
     * 返回一个指定 年月日 yyyy/M/dd 形式的时间
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static String getDateFormate(int year, int month, int day) {
        
        String result = "";
        try {
            // Starts from the current moment and replaces only year, month and day. month goes
            // straight into Calendar.MONTH, so it is zero-based here, unlike getMinTimeInMonth:
            // (2014, 5, 3) gives "2014/6/03".
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, day);
            SimpleDateFormat df = new SimpleDateFormat("yyyy/M/dd");
            result = df.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取一个日期的最早时间 例:2014/6/18 00:00:000
     * @param date
     * @return long
     */
    public static long getMinTimeInDay(long date) {
        // 开始时间设为当天的0点0分0秒
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(date);
        
        // HOUR_OF_DAY is set last, so it takes precedence over the 12-hour HOUR field. MILLISECOND
        // is not touched, so the result keeps the input's milliseconds, e.g. 2014/6/18
        // 15:20:10.250 becomes 2014/6/18 00:00:00.250.
        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));
        startCal.set(Calendar.HOUR, startCal.getActualMinimum(Calendar.HOUR));
        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        
        return startCal.getTimeInMillis();
    }
    
    /**
     * 获取一个日期的最晚时间 例:2014/6/18 23:59:59
     * @param date
     * @return long
     */
    public static long getMaxTimeInDay(long date) {
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(date);
        
        // Minutes and seconds go to 59, and HOUR_OF_DAY, set last, goes to 23; milliseconds keep
        // the input's value, so 2014/6/18 08:00:00.250 becomes 2014/6/18 23:59:59.250.
        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
        endCal.set(Calendar.HOUR, endCal.getActualMaximum(Calendar.HOUR));
        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
        
        return endCal.getTimeInMillis();
    }
    
    /**
     * 返回指定 某一年某一月 最小的时间 (一个月的第一天)
     * @param year
     * @param month 从1到12月，不是日历Calendar类从0到11
     */
    public static long getMinTimeInMonth(int year, int month) {
        // 开始时间设为初一的0点0分0秒
        Calendar startCal = Calendar.getInstance();
        // Year and month come from the arguments, with month shifted from 1-12 to Calendar's 0-11.
        // Day, minute, second and hour are reset, while milliseconds remain those of the current
        // time.
        startCal.set(Calendar.YEAR, year);
        startCal.set(Calendar.MONTH, month - 1);
        startCal.set(Calendar.DATE, startCal.getActualMinimum(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));
        startCal.set(Calendar.HOUR, startCal.getActualMinimum(Calendar.HOUR));
        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        return startCal.getTimeInMillis();
    }
    
    /**
     * 返回指定 某一年某一月 最大的时间 (一个月的最后一天)
     * @param year
     * @param month 从1到12月，不是日历Calendar类从0到11
     */
    public static long getMaxTimeInMonth(int year, int month) {
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.YEAR, year);
        endCal.set(Calendar.MONTH, month - 1);
        // The last day comes from getActualMaximum of DAY_OF_MONTH on the calendar as set so far;
        // the time is then pushed to 23:59:59, with milliseconds from the current time.
        endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.MINUTE, endCal.getActualMaximum(Calendar.MINUTE));
        endCal.set(Calendar.SECOND, endCal.getActualMaximum(Calendar.SECOND));
        endCal.set(Calendar.HOUR, endCal.getActualMaximum(Calendar.HOUR));
        endCal.set(Calendar.HOUR_OF_DAY, endCal.getActualMaximum(Calendar.HOUR_OF_DAY));
        
        return endCal.getTimeInMillis();
    }
    
    /**
     * 验证手机号码
     * @param mobiles
     * @return True 验证成功，False验证失败
     */
    public static boolean isMobileNO(String mobiles) {
        // The pattern is compiled on every call and expects 11 characters: a listed
        // three-character prefix such as 13x, 15x, 18x, 145, 147, 170, 176, 177 or 178, then eight
        // digits. For example, "13812345678" matches while "12812345678" does not.
        Pattern p =
                Pattern.compile("^((1[3,5,8][0-9])|(14[5,7])|(17[0,6,7,8]))\\d{8}$");
        
        // A null argument makes matcher throw NullPointerException, which is not caught here.
        Matcher m = p.matcher(mobiles);
        
        return m.matches();
    }
    
    /**
     * 将数据中的bytes写入到文件中
     * @param b 字节数组
     * @param destDir 保存的文件夹路径
     * @param fileName String 保存的文件名
     */
    public static void writeFile(byte[] b, String destDir, String fileName) {
        
        File myFile = null;
        try {
            
            // Missing directories are created. The file path is destDir and fileName concatenated
            // with no separator, so destDir must end with one, e.g. "/data/x/" plus "a.bin".
            File destDirFile = new File(destDir);
            if (!destDirFile.exists()) {
                destDirFile.mkdirs();
            }
            myFile = new File(String.format("%s%s", destDir, fileName));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        try {
            // 覆盖原文件
            if (!myFile.exists()) {
                // An existing file is deleted and a missing one created; FileOutputStream then
                // creates or truncates the file either way, and the finally block closes the
                // stream even if write fails.
                myFile.createNewFile();
            } else {
                myFile.delete();
            }
            
            // 创建输出流
            FileOutputStream outputStream = new FileOutputStream(myFile);
            try {
                outputStream.write(b);
                // 保存到文件
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * 获取两位数字的字符串,例如:02
     * @param num
     * @return
     */
    public static String getReminderNumStr(int num) {
        // Same padding as getNumForm, e.g. 3 gives "03" and 15 gives "15".
        String result = "";
        try {
            if (num <= 9) {
                result = String.format("0%s", num);
            } else {
                result = String.valueOf(num);
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * str结构:16:8|14:30||20:1|3:5||19:6|4:23
     * ||表示格开
     * |左侧是星期  右侧是时间(例如：16:8,小时：分钟)
     * @param cycle 形如 16:8|14:30||20:1|3:5||19:6|4:3
     * @return
     */
    public static int[] StrToIntArray(String cycle) {
        // "||" becomes a comma, each single "|" is removed and each ":" becomes a comma; the
        // string is then split on commas and each piece parsed. An empty or non-numeric piece
        // throws NumberFormatException to the caller.
        String[] cyclesStrArray = cycle.replace("||", ",").replace("|", "").replace(":",",").split(",");
        int[] cycles_intArray = new int[cyclesStrArray.length];
        for (int j = 0; j < cyclesStrArray.length; j++) {

            cycles_intArray[j] = Integer.parseInt(cyclesStrArray[j]);
        }
        return cycles_intArray;
    }

    /**
     * 获取计划执行时间周期 (00:00)
     * 
     * @param timeArray
     * @return
     */
    public static String getTimeFormat(int[] timeArray) {

        String hour;
        // Reads only the first two elements as hour and minute, so the array needs at least two;
        // [8, 5] gives "08:05" and [14, 30] gives "14:30".
        if (timeArray[0] <= 9) {
            hour = "0" + timeArray[0]; // 小时
        } else {
            hour = "" + timeArray[0];
        }

        String timeStr =
                String.format("%s:%s", hour, (timeArray[1] <= 9 ? "0" + timeArray[1]
                        : "" + timeArray[1])); // 分钟
        return timeStr;
    }
    
    /**
     * 解密
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static String decryptVerification(String message, String key)
            throws Exception {
        // Input is Base64 text as produced by encryptVerification. The UTF-8 bytes of key serve
        // both as the DES key (DESKeySpec takes the first 8 bytes and needs at least 8) and as the
        // CBC IV, so decryption needs the same key string used to encrypt.
        byte[] bytesrc = Base64.decode(message.getBytes(),Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        byte[] retByte = cipher.doFinal(bytesrc);
        // The decrypted bytes become a String in the platform default charset, matching
        // message.getBytes() in encryptVerification.
        return new String(retByte);

    }
    
    /**
     * 加密
     * @param message
     * @param key
     * @return
     * @throws Exception
     */
    public static String encryptVerification(String message, String key)
            throws Exception {
        // Mirrors decryptVerification: same transformation, key derivation and key-as-IV. PKCS5
        // padding extends the message to a multiple of 8 bytes, and any cipher failure propagates
        // to the caller.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] encryptbyte = cipher.doFinal(message.getBytes());
        // Base64.DEFAULT wraps long output with line breaks and ends with a newline; Base64.decode
        // in decryptVerification accepts this form.
        return new String(Base64.encode(encryptbyte,Base64.DEFAULT));
    }
    
}
