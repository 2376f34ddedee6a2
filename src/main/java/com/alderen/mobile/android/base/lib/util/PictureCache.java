/*
 * Keeps two in-memory maps, one for thumbnails and one for larger pictures, from a local path or
 * URL to a softly referenced bitmap, and loads images away from the calling thread. Each display
 * method uses the local path when it is non-empty and the URL otherwise, both as the image source
 * and as the cache key. It then hands a worker to the fixed thread pool, which either decodes the
 * local file through MessageBitmapCache or passes the URL to ImageLoader. Successful and failed
 * loads reach callBack, which stores any non-null bitmap in the matching map and posts the
 * caller's ImageCallback through the handler. The getters choose their key the same way, so a
 * lookup only hits when it is given the same local path (or URL, when there is no local path) that
 * was used for display.
 */
package com.alderen.mobile.android.base.lib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.lib.imageloader.FailReason;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.imageloader.SimpleImageLoadingListener;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @ClassName: PictureCache
 * 
 * @Description: 图片缓存类 
 */
public class PictureCache extends Activity {

	/**
	 * 缩略图缓存  
	 */
	private static HashMap<String, SoftReference<Bitmap>> thumbnailCache = new HashMap<String, SoftReference<Bitmap>>();

	
	/**
	 * 大图片地址缓存
	 */
	private static HashMap<String, SoftReference<Bitmap>> largerPictureCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Created lazily by getInstance and kept for the life of the process, together with its
	 * handler and thread pool.
	 */
	private static PictureCache instance = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs it, so callbacks
	 * posted in callBack run on whichever thread first called getInstance.
	 */
	public Handler handler = new Handler();
	public final String TAG = getClass().getSimpleName();
	int threadCount = Runtime.getRuntime().availableProcessors();
	/**
	 * The pool has one more thread than there are processors, for example 5 threads on a 4-core
	 * device. Workers from both display methods share it.
	 */
	ExecutorService executorService = Executors.newFixedThreadPool(threadCount + 1);
	
	private PictureCache(){}
	
	/**
	 * Synchronized so that two threads cannot both see null and each build their own instance.
	 */
	public static synchronized PictureCache getInstance(){
		if (instance == null) {
			instance = new PictureCache();
		}
		return instance;
	}
	
	/**
	 * 
	 * putThumbnail:(添加缓存图片) 
	 * @param pathOrUrl 本地地址或网络地址
	 * @param bmp
	 */
	private synchronized void putThumbnail(String pathOrUrl,Bitmap bmp){
		// An empty key or a null bitmap is ignored. Storing under an existing key replaces the
		// earlier entry.
		if (TextUtils.isEmpty(pathOrUrl) || bmp == null) 
			return;
		thumbnailCache.put(pathOrUrl, new SoftReference<Bitmap>(bmp));
	}
	
	/**
	 * 
	 * putLargerPicture:(添加大图片缓存)
	 * @param pathOrUrl
	 * @param bmp
	 */
	private synchronized void putLargerPicture(String pathOrUrl,Bitmap bmp){
		if (TextUtils.isEmpty(pathOrUrl) || bmp == null) 
			return;
		largerPictureCache.put(pathOrUrl, new SoftReference<Bitmap>(bmp));
	}
	
	
	/**
	 * 
	 * getThumbnailCacheBitmap:(获取缓存的缩略图) 
	 * @param localPath
	 * @param urlPath
	 * @return
	 */
	public synchronized Bitmap getThumbnailCacheBitmap(String localPath,String urlPath){
		try {
			if (TextUtils.isEmpty(localPath) && TextUtils.isEmpty(urlPath)) {
				return null;
			}
			String cacheKey = !TextUtils.isEmpty(localPath) ? localPath : (TextUtils.isEmpty(urlPath) ? null : urlPath);
			Bitmap bmp = null;
			if (cacheKey != null && thumbnailCache.containsKey(cacheKey)) {
				SoftReference<Bitmap> sr = thumbnailCache.get(cacheKey);
				bmp = sr.get();
			}
			return bmp;
		} catch (Exception e) {
			// Any exception is logged and the method returns null, as it does for a miss.
			LogUtil.log(PictureCache.class.toString(), e.getMessage());
		}
		return null;
	}
	
	/**
	 * 
	 * getLargerPictureCacheBitmap:(获取缓存的大图片) 
	 * @param localPath
	 * @param urlPath
	 * @return
	 */
	public synchronized Bitmap getLargerPictureCacheBitmap(String localPath,String urlPath){
		// Follows the same key choice and miss rules as getThumbnailCacheBitmap, but reads the
		// larger-picture map.
		try {
			if (TextUtils.isEmpty(localPath) && TextUtils.isEmpty(urlPath)) {
				return null;
			}
			String cacheKey = !TextUtils.isEmpty(localPath) ? localPath : (TextUtils.isEmpty(urlPath) ? null : urlPath);
			Bitmap bmp = null;
			if (cacheKey != null && largerPictureCache.containsKey(cacheKey)) {
				SoftReference<Bitmap> sr = largerPictureCache.get(cacheKey);
				bmp = sr.get();
			}
			return bmp;
		} catch (Exception e) {
			LogUtil.log(PictureCache.class.toString(), e.getMessage());
		}
		return null;
	}
	
	/**
	 * 
	 * displayThumbnailCacheBmp:(显示并缓存缩略图图片) 
	 * @param localPath
	 * @param urlPath
	 */
	public void displayThumbnailCacheBmp(final Context context,final ImageView iv,String localPath,String urlPath,final ImageCallback callback,final float scale,final int defaultResId){
		try {
			// If both inputs are empty the method returns without running the callback at all.
			if (TextUtils.isEmpty(localPath) && TextUtils.isEmpty(urlPath)) 
				return;
			final boolean useLocal;
			final String pathOrUrl;
			if (!TextUtils.isEmpty(localPath)) {
				useLocal = true;
				pathOrUrl = localPath;
			}else if(!TextUtils.isEmpty(urlPath)){
				useLocal = false;
				pathOrUrl = urlPath;
			}else{
				return;
			}
			final Runnable calculateBitmapWorker = new Runnable() {
				
				@Override
				public void run() {
					try {
						if (useLocal) {//本地缩略图
							// A local path is turned into a thumbnail by MessageBitmapCache using
							// the caller's scale. The result is cached and sent back even if it is
							// null.
							final Bitmap thumbnail = MessageBitmapCache.getInstance().getThumbnail(context, pathOrUrl, scale);
							callBack(false,iv,pathOrUrl,thumbnail, callback);
						}else{//加载在线缩略图
							// ImageLoader also shows the downloaded image in iv directly. The
							// listener below runs later and supplies the bitmap that is cached and
							// passed to the callback.
							ImageLoader.getInstance().displayImage(pathOrUrl, iv, new SimpleImageLoadingListener(){
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									Bitmap bitmap = null;
									try {
										// The default resource is decoded only while the network
										// is connected. When offline the callback receives null
										// and nothing is cached.
										if (NetworkManager.isConnected(context)) 
											bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
										callBack(false,iv,pathOrUrl,bitmap, callback);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								@Override
								public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
									try {
										// The context must be an Activity whose Application is
										// FZZSApplication. The downloaded file is looked up in the
										// loader's file cache and scaled into a thumbnail. If the
										// cast or the lookup throws, the error is printed and the
										// callback is never run.
										File f = ((FZZSApplication)((Activity)context).getApplication()).getImageLoadCache().get(pathOrUrl);
										Bitmap bitmap = MessageBitmapCache.getInstance().getThumbnail(context,f.getAbsolutePath(), scale);
										callBack(false,iv,pathOrUrl,bitmap,callback);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
						}
					} catch (Exception e) {
						// Any exception thrown in the worker, such as a failed local decode, gets
						// the same network-dependent fallback as a failed download.
						Bitmap bitmap = null;
						if (NetworkManager.isConnected(context)) 
							bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
						callBack(false,iv,pathOrUrl,bitmap, callback);
					}
				}
			};
			// The method returns at once, and results arrive later through callBack.
			executorService.execute(calculateBitmapWorker);
		} catch (Exception e) {
			LogUtil.log(PictureCache.class.toString(), e.getMessage());
		}
	}
	
	/**
	 * 
	 * displayLargerPictureBmp:(显示并缓存大图片图片) 
	 * @param localPath
	 * @param urlPath
	 */
	public void displayLargerPictureBmp(final Context context,final ImageView iv,String localPath,String urlPath,final ImageCallback callback,final int defaultResId) {
		// Follows the same source and key rules as displayThumbnailCacheBmp, with no scaling, and
		// stores results in the larger-picture map.
		try {
			if (TextUtils.isEmpty(localPath) && TextUtils.isEmpty(urlPath)) 
				return;
			final boolean useLocal;
			final String pathOrUrl;
			if (!TextUtils.isEmpty(localPath)) {
				useLocal = true;
				pathOrUrl = localPath;
			}else if(!TextUtils.isEmpty(urlPath)){
				useLocal = false;
				pathOrUrl = urlPath;
			}else{
				return;
			}
			final Runnable calculateBitmapWorker = new Runnable() {
				
				@Override
				public void run() {
					try {
						if (useLocal) {//本地大图
							final Bitmap thumbnail = MessageBitmapCache.getInstance().getLargeBmp(context, pathOrUrl);
							callBack(true,iv,pathOrUrl,thumbnail, callback);
						}else{//加载在线大图
							ImageLoader.getInstance().displayImage(pathOrUrl, iv, new SimpleImageLoadingListener(){
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									super.onLoadingStarted(imageUri, view);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									Bitmap bitmap = null;
									if (NetworkManager.isConnected(context)) 
										bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
									callBack(true,iv,pathOrUrl,bitmap, callback);
								}
								
								@Override
								public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
									// Unlike the thumbnail path, the bitmap from the loader is
									// cached and passed on unchanged.
									callBack(true,iv,pathOrUrl,loadedImage,callback);
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
						}
					} catch (Exception e) {
						Bitmap bitmap = null;
						if (NetworkManager.isConnected(context)) 
							bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
						callBack(true,iv,pathOrUrl,bitmap, callback);
					}
				}
			};
			executorService.execute(calculateBitmapWorker);
		} catch (Exception e) {
			LogUtil.log(PictureCache.class.toString(), e.getMessage());
		}
	}	
	
	
	/**
	 * The bitmap is cached synchronously on the worker or loader thread before the callback is
	 * posted. pathOrUrl is passed as the callback's only extra argument.
	 */
	private void callBack(boolean isLargerPicture,final ImageView ivImage,final String pathOrUrl,final Bitmap bitmap, final ImageCallback callback){
		if (bitmap != null) {
			if (isLargerPicture) {
				putLargerPicture(pathOrUrl, bitmap);
			}else{
				putThumbnail(pathOrUrl, bitmap);
			}
		}
		final Bitmap bmpToCallback = bitmap;
		if (callback !=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Exceptions thrown by the caller's callback are swallowed.
						callback.imageLoad(ivImage, bmpToCallback,pathOrUrl);
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * 异步加载图像的回调
	 * */
	public interface ImageCallback{
		/**
		 * When invoked from callBack, params holds exactly one element, the pathOrUrl that was
		 * used as the cache key.
		 */
		public void imageLoad(ImageView iv,Bitmap bmp, Object... params);
	}
}
