/*
 * Appends timestamped entries to one text file per day under Constants.getRootDir(), also printing
 * each to Logcat. The one-argument log writes to log/user_operation and reports its own write
 * failures through the two-argument log, which writes to log/system_operation and reports failures
 * only to Logcat. Both skip the file when external storage is not mounted or the directory can't
 * be created.
 */
package com.alderen.mobile.android.base.lib.util;

import android.os.Environment;
import android.util.Log;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.lib.util.ConvertUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志信息记录工具类
 * <p>
 * 当前记录用户操作日志
 * <p>
 */
public class LogUtil {

    /**
     * 记录日志
     * 
     * @param operation
     *            操作类型
     */
    public static void log(String operation) {
        // Logcat output comes first, so the message is seen even when the file write is skipped
        // below.
        Log.i(LogUtil.class.getName(), operation);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String fileDir = Constants.getRootDir() + "log/user_operation";
            File file = new File(fileDir);
            if (!file.isDirectory()) {
                boolean success = file.mkdirs();
                if (!success) {
                    return;
                }
            }
            File saveFileDir = new File(fileDir);
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date part uses the default locale and time zone, so all entries written on one
            // local day share a file.
            String fileName = simpleDateFormat.format(date) + ".txt";

            File saveFile = new File(saveFileDir, fileName);
            FileOutputStream outStream = null;
            try {
                // The true flag opens the file for appending, so each call adds to that day's file
                // instead of replacing it.
                outStream = new FileOutputStream(saveFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // 写入日志信息
            String dataformate = ConvertUtil.getCurrentTimeFormate();
            // Each entry starts with a CRLF, then the current time and a dashed rule on one line,
            // then the operation text.
            String date2 = "\r\n" + dataformate + "------------------\r\n" + operation + "\r\n";
            try {
                try {
                    outStream.write(date2.getBytes());
                } catch (IOException exception) {
                    // This goes to the system_operation file, not back into this method, so a
                    // failing write cannot recurse here.
                    log(LogUtil.class.getName(), "log：" + exception.getMessage());
                }
            } finally {
                try {
                    // Closing in finally releases the stream even when the write fails.
                    outStream.close();
                } catch (IOException exception) {
                    log(LogUtil.class.getName(), "log：" + exception.getMessage());
                }
            }
        }
    }

    /**
     * 记录日志
     * 
     * @param modelName
     *            模块名称
     * @param operation
     *            操作类型
     */
    public static void log(String modelName, String operation) {
        Log.w(modelName, operation);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String fileDir = Constants.getRootDir() + "log/system_operation";
            File file = new File(fileDir);
            if (!file.isDirectory()) {
                boolean isSuccess = file.mkdirs();
                if (!isSuccess) {
                    return;
                }
            }
            File saveFileDir = new File(fileDir);
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String fileName = simpleDateFormat.format(date) + ".txt";

            File saveFile = new File(saveFileDir, fileName);
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(saveFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // 写入日志信息
            String dataformate = ConvertUtil.getCurrentTimeFormate();
            // Unlike the one-argument form, the block starts with the module name instead of a
            // blank line.
            String date2 = modelName + "\r\n" + dataformate + "------------------\r\n" + operation + "\r\n";
            try {
                try {
                    outStream.write(date2.getBytes());
                } catch (IOException exception) {
                    // Only Logcat is used here, since calling log(String, String) again would
                    // re-enter this same failing path.
                    Log.e(LogUtil.class.getName(), "log：" + exception.getMessage());
                }
            } finally {
                try {
                    outStream.close();
                } catch (IOException exception) {
                    Log.e(LogUtil.class.getName(), "log：" + exception.getMessage());
                }
            }
        }
    }

}
