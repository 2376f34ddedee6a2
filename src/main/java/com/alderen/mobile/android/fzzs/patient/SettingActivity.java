/*
 * Settings screen that checks the server for a newer build of this app, downloads and installs it,
 * and logs the user off. On creation a silent version query only reveals the new-version label.
 * The check-version item repeats the query with a spinner and, if the server's Code exceeds the
 * installed versionCode, opens a dialog whose update button starts the download. Both queries
 * store PackagePath, which the download reads, and the download stores downloadPath, which the
 * installer launch reads. Requests that fail with HTTP 408 are re-sent by calling the same method
 * again.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.VersionInfoDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

	/**
	 * Spinner shared by the manual version check, the update download and logoff; each flow shows
	 * it only when hidden, and its completion paths dismiss it.
	 */
	private CusLoadingProgress progress;

	/**
	 * Package URL written by each version response whose Code parses, whether or not that build is
	 * newer; executeUpdate downloads from it.
	 */
	private String packagePath;
	/**
	 * Local path of the last saved update file, set before the signature check and read by
	 * openFile.
	 */
	private String downloadPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_layout);

		progress = new CusLoadingProgress(this);

		//Check Version
		try {
			// The URL becomes HEALTHIM_SERVER_DOMAIN + "api/versions/latest?app=patient", so the
			// domain constant must end with a slash; this quiet handler only toggles the label and
			// ignores failures.
			AsyncHttpClientUtil.get(this, String.format("%s/latest?app=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/versions", "patient"), this.onInitCheckVersionResponseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickListener(View v) {
		// Reuses the intent that started this screen, so its extras travel along to ManualActivity
		// and FeedBackActivity.
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.common_head_layout_iv_left:
			this.finish();
			break;
		case R.id.setting_layout_tv_function_detail:
			intent.setClass(this, ManualActivity.class);
			intent.putExtra("extra_intent_action", 16416);
			this.startActivity(intent);
			break;
		case R.id.setting_layout_tv_feedback:
			intent.setClass(this, FeedBackActivity.class);
			this.startActivity(intent);
			break;
		case R.id.setting_layout_tv_check_new_version:
			this.checkVersion();
			break;
		case R.id.setting_layout_tv_exit:
			this.logoff();
			break;
		}
	}

	private NormalHttpResponseHandler onCheckVersionResponseHandler = new NormalHttpResponseHandler() {
		@Override
		public void onRequestSuccess(int statusCode, Header[] headers,
				byte[] responseBody, Object tag) {
			// Dismissed before parsing so the spinner goes away even when the response is not 200,
			// is not JSON or names no newer build.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			if (statusCode == 200) {
				JSONObject jsonObject = null;
				String response = new String(responseBody);
				jsonObject = JSONUtil.getJSONObject(response);
				if (jsonObject != null) {
					try {
						String description = JSONUtil.getJSONValue(jsonObject,
								"Description");
						String versionName = JSONUtil.getJSONValue(jsonObject,
								"Name");
						// A missing or non-numeric Code makes Integer.valueOf throw; the catch
						// below swallows it and no dialog appears.
						int versionCode = Integer.valueOf(JSONUtil
								.getJSONValue(jsonObject, "Code"));
						packagePath = JSONUtil.getJSONValue(jsonObject,
								"PackagePath");
						// Only a strictly greater code prompts: server Code 12 against installed
						// versionCode 11 opens the dialog, while 11 against 11 shows nothing.
						if (versionCode > getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode) {
							VersionInfoDialog dlg = new VersionInfoDialog(
									SettingActivity.this);
							dlg.setOnVersionInfoDialogUpdateClickListener(onVersionInfoDialogUpdateClickListener);
							dlg.show();
							dlg.setContent(String.format("新的版本号: %s\n新功能:%s",
									versionName, description));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onRequestFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error, Object tag) {
			// On a 408 the spinner stays up and checkVersion re-sends the query; since
			// checkVersion shows the spinner only when hidden, it is not shown twice.
			if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
				checkVersion();
			} else {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		}
	};

	private NormalHttpResponseHandler onInitCheckVersionResponseHandler = new NormalHttpResponseHandler() {
		@Override
		public void onRequestSuccess(int statusCode, Header[] headers,
				byte[] responseBody, Object tag) {
			if (statusCode == 200) {
				JSONObject jsonObject = null;
				String response = new String(responseBody);
				jsonObject = JSONUtil.getJSONObject(response);
				if (jsonObject != null) {
					try {
						// Same comparison as the manual check, but a newer build only makes the
						// new-version label visible; parse errors leave the screen unchanged.
						int versionCode = Integer.valueOf(JSONUtil
								.getJSONValue(jsonObject, "Code"));
						packagePath = JSONUtil.getJSONValue(jsonObject,
								"PackagePath");
						if (versionCode > getPackageManager().getPackageInfo(
								getPackageName(), 0).versionCode) {
							findViewById(R.id.setting_layout_tv_new_version)
									.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onRequestFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error, Object tag) {
		}
	};

	private void checkVersion() {
		try {
			AsyncHttpClientUtil.get(SettingActivity.this, String.format("%s/latest?app=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/versions", "patient"), this.onCheckVersionResponseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The spinner is shown after the request is handed off; the handler's success and non-408
		// failure paths dismiss it.
		if (!progress.isShowing()) {
			progress.show();
		}
	}

	private VersionInfoDialog.OnVersionInfoDialogUpdateClickListener onVersionInfoDialogUpdateClickListener = new VersionInfoDialog.OnVersionInfoDialogUpdateClickListener() {
		@Override
		public void onClick() {
			// Reached only from the dialog that a successful manual check opens, so packagePath is
			// set by then.
			executeUpdate();
		}
	};

	private void executeUpdate() {
		try {
			// The whole package arrives as one byte array in responseBody and is written to disk
			// in a single call.
			AsyncHttpClientUtil.get(SettingActivity.this, packagePath,
					new NormalHttpResponseHandler() {
						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							super.onProgress(bytesWritten, totalSize);
						}

						@Override
						public void onRequestSuccess(int statusCode,
								Header[] headers, byte[] responseBody,
								Object tag) {
							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}
							if (statusCode == 200) {
								try {
									// The directory is getRootDir() followed directly by
									// "Download/", so the root must end with a separator.
									String downloadDir = String.format(
											"%sDownload/",
											Constants.getRootDir());
									File downloadDirFile = new File(downloadDir);
									if (!downloadDirFile.exists()) {
										downloadDirFile.mkdirs();
									}
									// The name is the current epoch milliseconds plus ".apk",
									// giving <root>Download/<millis>.apk, so each download gets a
									// new file.
									downloadPath = String.format("%s%s%s",
											downloadDir,
											System.currentTimeMillis(), ".apk");
									FileOutputStream fos = new FileOutputStream(
											downloadPath);
									// The finally closes the stream even if the write throws; the
									// outer catch then logs the error and no toast is shown.
									try {
										fos.write(responseBody);
									} finally {
										fos.close();
									}
									// The installer is launched only for a file that passes the
									// signature check; any other file is deleted and a retry toast
									// is shown.
									if (isSignedAsInstalledPackage(downloadPath)) {
										Toast.makeText(SettingActivity.this, "下载更新文件成功",
												Toast.LENGTH_SHORT).show();
										openFile();
									} else {
										new File(downloadPath).delete();
										Toast.makeText(SettingActivity.this,
												"下载更新文件失败，请重试", Toast.LENGTH_SHORT)
												.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(SettingActivity.this,
										"下载更新文件失败，请重试", Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onRequestFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error, Object tag) {
							// A 408 restarts the whole download from the same packagePath; other
							// failures just hide the spinner without a message.
							if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
								executeUpdate();
							} else {
								if (progress != null && progress.isShowing()) {
									progress.dismiss();
								}
							}
						}
					});
			if (progress != null && !progress.isShowing()) {
				progress.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the file parses as a package, carries at least one signature, has
	 * this app's package name, and its signature array equals the installed one element by element
	 * in the same order; any exception also yields false.
	 */
	private boolean isSignedAsInstalledPackage(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Hands the saved file to whatever handles the package-archive MIME type; NEW_TASK lets that
	 * viewer start in its own task.
	 */
	private void openFile() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(downloadPath)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * logout
	 */
	private void logoff() {
		// network request
		if (progress != null && !progress.isShowing()) {
			progress.show();
		}
		// Any success callback, whatever its status code, goes on to clearWork; the spinner shown
		// above is dismissed only when the clear task reports back.
		AsyncHttpClientUtil.post(this,
				Constants.HEALTHIM_SERVER_DOMAIN + "Account/LogOff",
				new NormalHttpResponseHandler() {
					@Override
					public void onRequestSuccess(int statusCode,
							Header[] headers, byte[] responseBody, Object tag) {
						try {
							clearWork();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error, Object tag) {
						// A 408 re-runs logoff, which posts again while the spinner stays visible.
						if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
							logoff();
						} else {
							if (progress.isShowing()) {
								progress.dismiss();
							}
						}
					}
				});
	}

	private void clearWork() {
		AsynHelper helper = new AsynHelper(AsynHelper.AsynHelperTag.LOGIN_OFF_CLEAR_TAG);
		helper.setOnTaskFinishedListener(this.taskFinishListener);
		// From HONEYCOMB on, the helper runs on a new cached thread pool; earlier systems use
		// execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			helper.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			helper.execute();
		}
	}

	/**
	 * Task finish listener
	 */
	AsynHelper.TaskFinishedListener taskFinishListener = new AsynHelper.TaskFinishedListener() {
		@Override
		public void back(Object result) {
			// Runs when the logoff clear task finishes; the result argument is ignored.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			startLoginActivity();
		}
	};

	private void startLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		// CLEAR_TASK with NEW_TASK empties the back stack, so back from the login screen cannot
		// return to settings or other signed-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		this.finish();
	}
}
