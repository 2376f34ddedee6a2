package com.alderen.mobile.android.fzzs.patient.common;

import java.io.File;

/**
 * 患者端常量: the base constants (server addresses and the rest) plus the app's own folders.
 * Each folder lies under the app's root folder (see getRootDir()) and ends in a separator.
 */
public class Constants extends com.alderen.mobile.android.base.lib.common.Constants {
	// 拍照、裁剪头像
	public static final String SD_PHOTO_PATH = getRootDir() + "photo" + File.separator;
	// 下载的语音
	public static final String SD_AUDIO_PATH = getRootDir() + "audio" + File.separator;
	// 图片缓存
	public static final String SD_IMAGE_CACHE_PATH = getRootDir() + "imageCache" + File.separator;
}
