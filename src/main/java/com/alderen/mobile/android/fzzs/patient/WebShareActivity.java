/*
 * Displays a web page, with JavaScript enabled, whose URL and title arrive as intent extras, and
 * offers a popup menu for it. One click listener serves both the header buttons and the popup's
 * buttons: back closes the screen, the right header button opens the menu, and the menu can copy
 * the URL or open it in an external browser. On a configuration change the page is loaded again
 * from the original URL.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusWebView;
import com.alderen.mobile.android.base.lib.view.WebShareMenuWindow;
import com.alderen.mobile.android.lib.view.CusHeadView;

public class WebShareActivity extends BaseActivity {

	private CusHeadView chHead;
	private CusWebView webView;

	private String shareUrl;
	private String shareTitle;
	private String shareThumbnailAddress;

	private WebShareMenuWindow menuWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.web_share_layout);
		// initControls must run first because init uses the header and web view it looks up.
		this.initControls();
		this.init();
	}

	private void initControls() {
		this.webView = (CusWebView) this
				.findViewById(R.id.web_share_layout_webview);
		this.chHead = (CusHeadView) this
				.findViewById(R.id.web_share_layout_ch_head);
	}

	private void init() {
		this.shareTitle = this.getIntent().getStringExtra(
				"extra_web_share_title");
		this.shareUrl = this.getIntent().getStringExtra(
				"extra_web_share_address");
		this.shareThumbnailAddress = this.getIntent().getStringExtra(
				"extra_web_share_thumbnail_address");
		this.chHead.getTvTitle().setText(shareTitle);
		this.chHead.setBtnClickListener(onClickListener);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.requestFocus();
		this.webView.loadUrl(this.shareUrl);
		// The popup gets the same listener, so its button clicks come back to onClick below.
		this.menuWindow = new WebShareMenuWindow(this, onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.common_head_layout_iv_left) {
				WebShareActivity.this.finish();
			} else if (v.getId() == R.id.common_head_layout_iv_right) {
				WebShareActivity.this.menuWindow.showPopupWindow(WebShareActivity.this.chHead);
			}
			// Menu buttons are checked separately from header buttons; each menu action dismisses
			// the popup first, and the collection button does nothing more.
			if (v.getId() == R.id.web_share_menu_window_layout_btn_collection) {
				WebShareActivity.this.menuWindow.dismiss();
			} else if (v.getId() == R.id.web_share_menu_window_layout_btn_copy_address) {
				WebShareActivity.this.menuWindow.dismiss();
				// The toast appears only when Utils.copyUri reports success.
				if(Utils.copyUri(WebShareActivity.this, WebShareActivity.this.shareUrl)){
					Toast.makeText(WebShareActivity.this, R.string.has_been_copy_to_the_cipboard, Toast.LENGTH_SHORT).show();
				}
			} else if (v.getId() == R.id.web_share_menu_window_layout_btn_open_in_brower) {
				WebShareActivity.this.menuWindow.dismiss();
				Uri uri = Uri.parse(WebShareActivity.this.shareUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				WebShareActivity.this.startActivity(intent);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only for changes the manifest declares as handled; reloading goes
		// back to shareUrl, dropping any navigation made inside the page.
		this.webView.loadUrl(this.shareUrl);
	}
}
