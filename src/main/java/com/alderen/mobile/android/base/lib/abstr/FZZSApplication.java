/*
 * Base application class that wires up process-wide services when the app starts and holds state
 * shared across screens. In onCreate it publishes itself as the static instance, installs an HTTP
 * response cache, configures the image loader with disk and memory caches, and prepares an AMap
 * location client whose callback writes city and coordinates back into this object. Cookie stores
 * are static and created lazily on the first getCookieStoreInstence call. Subclasses must supply
 * the login and generic navigation hooks, which adapters such as ChatAddPanelAdapter call with
 * action codes from Constants.
 */
package com.alderen.mobile.android.base.lib.abstr;

import android.app.Activity;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.loopj.android.http.PersistentCookieStore;
import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.async.IMCookieStore;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.lib.abstr.BaseApplication;
import com.alderen.mobile.android.lib.imageloader.BaseDiskCache;
import com.alderen.mobile.android.lib.imageloader.BaseImageDownloader;
import com.alderen.mobile.android.lib.imageloader.DisplayImageOptions;
import com.alderen.mobile.android.lib.imageloader.HashCodeFileNameGenerator;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.imageloader.ImageLoaderConfiguration;
import com.alderen.mobile.android.lib.imageloader.QueueProcessingType;
import com.alderen.mobile.android.lib.imageloader.UsingFreqLimitedMemoryCache;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.CookieStore;

public abstract class FZZSApplication extends BaseApplication implements AMapLocationListener {
	public static final String TAG = "com.alderen.fzzs";

	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	protected static FZZSApplication instance;
	private static PersistentCookieStore healthCookieStore;
	private static IMCookieStore imCookieStore;

	private Handler mHandler;
	private Activity curActivity;
	public AMapLocationClient mLocationClient = null;
	/**
	 * Coordinates start at -1 and change only through the setters, which a successful location fix
	 * in onLocationChanged also calls.
	 */
	private double latitude = -1;
	private double longitude = -1;
	private String cityCode;
	private String cityName;
	private String streetName;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private BaseDiskCache imageLoadCache;
	private ImageLoaderConfiguration config = null;

	{
		// Runs at construction, before onCreate, so these options exist when onCreate passes them
		// to the loader as defaults and when getOptions is called.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_imageloading)
				.showImageForEmptyUri(R.drawable.ic_imageload_failed)
				.showImageOnFail(R.drawable.ic_imageload_failed)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public void setCurrentActivity(Activity activity) {
		this.curActivity = activity;
	}

	public Activity getCurrentActivity() {
		return curActivity;
	}

	public boolean hasCurrentActivity() {
		return this.curActivity != null;
	}

	public static FZZSApplication getInstance() {
		return instance;
	}

	/**
	 * Creates both cookie stores on the first call and reuses them afterwards; the context passed
	 * on that first call is the one they are built with.
	 */
	public static CookieStore getCookieStoreInstence(Context context, String url) {
		if (healthCookieStore == null) {
			healthCookieStore = new PersistentCookieStore(context);
		}
		if (imCookieStore == null) {
			imCookieStore = new IMCookieStore(context);
		}

		// A URL containing HEALTHIM_SERVER_DOMAIN gets the PersistentCookieStore; any other URL,
		// including null, gets the IMCookieStore.
		CookieStore curIdentityStore = url != null
				&& url.contains(Constants.HEALTHIM_SERVER_DOMAIN) ? healthCookieStore
				: imCookieStore;
		return curIdentityStore;
	}

	/**
	 * Clears only the stores already created; if getCookieStoreInstence was never called, nothing
	 * happens, and any exception is printed rather than thrown.
	 */
	public static void clearCookies() {
		try {
			if (healthCookieStore != null) {
				healthCookieStore.clear();
			}

			if (imCookieStore != null) {
				imCookieStore.clear();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param cityCode
	 *            the cityCode to set
	 */
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	/**
	 * @return the cityCode
	 */
	public String getCityCode() {
		return cityCode;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that code reached from the later steps can already use getInstance.
		instance = this;
		mHandler = new Handler();
		startCache();

		imageLoadCache = new BaseDiskCache(new File(
				Constants.getPictureCacheDir())) {
		};
		// The disk cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes and the memory cache at
		// 2 * 1024 * 1024 = 2,097,152 bytes; three loader threads run at NORM_PRIORITY - 2 = 3,
		// tasks are queued LIFO, and the loader's memory-cache size bounds are 1080 by 1920.
		config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(1080, 1920).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheSize(50 * 1024 * 1024)
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				// 2m
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(imageLoadCache)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext(), 5000,
								30000))
				// connectTimeout (5s), readTimeout (30s)
				.defaultDisplayImageOptions(options).build();
		imageLoader.init(config);
		initLocation();
	}

	/**
	 * Puts a 10 * 1024 * 1024 = 10,485,760 byte cache in the "http" folder of the app cache dir;
	 * every failure is only logged, so startup carries on without a cache.
	 */
	public void startCache() {
		try {

			File httpCacheDir = new File(getApplicationContext().getCacheDir(),
					"http");
			long httpCacheSize = 10 * 1024 * 1024;
			// API level 19 and above use the platform HttpResponseCache; older levels use the
			// integralblue backport, which throws its own IOException type.
			if (android.os.Build.VERSION.SDK_INT > 18) {
				try {

					HttpResponseCache.install(httpCacheDir, httpCacheSize);

				} catch (IOException e) {
					Log.i(getClass().getName(),
							"HTTP response cache installation failed:" + e);
				}

			} else {
				try {
					com.integralblue.httpresponsecache.HttpResponseCache
							.install(httpCacheDir, httpCacheSize);
				} catch (com.integralblue.httpresponsecache.compat.java.io.IOException e) {
					Log.i(getClass().getName(),
							"Integralblue HttpResponse Cache install error,"
									+ e.toString());
				}

			}

		} catch (Exception e) {
			Log.i(TAG, "HTTP response cache installation failed:" + e);
		}
	}

	/**
	 * Works only when a cache is installed; with none, nothing is deleted and no new cache is
	 * installed.
	 */
	public void clearCache() {
		try {
			if (android.os.Build.VERSION.SDK_INT > 18) {

				HttpResponseCache mCache = HttpResponseCache.getInstalled();
				if (mCache != null) {
					// delete removes the installed cache and its contents, so startCache is called
					// again to put a fresh, empty cache in place.
					mCache.delete();
					startCache();
				}

			} else {
				com.integralblue.httpresponsecache.HttpResponseCache mCache = com.integralblue.httpresponsecache.HttpResponseCache
						.getInstalled();
				if (mCache != null) {
					mCache.delete();
					startCache();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Abstract navigation hook that each subclass must implement.
	 */
	public abstract void toLoginActivity(Context context);

	/**
	 * Called by ChatAddPanelAdapter with a Constants action code and a null object.
	 */
	public abstract void toOtherActivity(Context context, int action,
			Object object);

	/**
	 * Only configures the client; updates begin after startLocation, and if this throws,
	 * mLocationClient may stay null and later start or stop calls fail inside their own catch.
	 */
	private void initLocation() {
		try {
			mLocationClient = new AMapLocationClient(getApplicationContext());
			// 设置定位回调监听
			mLocationClient.setLocationListener(this);

			AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption.setNeedAddress(true);
			mLocationOption.setOnceLocation(false);
			mLocationOption.setWifiActiveScan(true);
			mLocationOption.setMockEnable(false);
			// High-accuracy mode with continuous fixes every 2000 ms, address lookup on and mock
			// locations off.
			mLocationOption.setInterval(2000);
			mLocationClient.setLocationOption(mLocationOption);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The isStarted check keeps a running client from being started twice.
	 */
	public void startLocation() {
		try {
			if (!mLocationClient.isStarted()) {
				mLocationClient.startAssistantLocation();
				mLocationClient.startLocation();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopLocation() {
		try {
			mLocationClient.stopLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			// Error code 0 means success; only then are city name, city code and coordinates
			// overwritten, while street name is never set here.
			if (amapLocation.getErrorCode() == 0) {
				// 定位成功回调信息，设置相关消息
				setCityName(amapLocation.getCity());
				setCityCode(amapLocation.getCityCode());
				setLatitude(amapLocation.getLatitude());
				setLongitude(amapLocation.getLongitude());
			} else {
				// 显示错误信息ErrCode是错误码，errInfo是错误信息
				Log.e("AmapError", "location Error, ErrCode:"
						+ amapLocation.getErrorCode() + ", errInfo:"
						+ amapLocation.getErrorInfo());
			}
		}
	}

	/**
	 * The same instance the loader uses as its default display options.
	 */
	public DisplayImageOptions getOptions() {
		return options;
	}

	public BaseDiskCache getImageLoadCache() {
		return imageLoadCache;
	}
}
