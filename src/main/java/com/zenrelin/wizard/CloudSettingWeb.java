/*
 * Hosts the cloud setup pages in a WebView and watches every navigation to decide when to leave.
 * The start URL comes from the loadUrl extra. URLs that CloudWebController recognises are saved
 * and may end the screen by opening the completion screen, opening the storage guide or simply
 * closing; any other URL is loaded in place. A spinner shown at start is dismissed by the first
 * page finish that isn't a redirect, and back presses walk the WebView history before closing.
 */
package com.zenrelin.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cloudauth.CloudWebController;

import jp.co.optex.optexvision.R;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class CloudSettingWeb extends Activity {

	private WebView webView;
	private ProgressDialog loadingDialog = null;
	/**
	 * Set false by any load error and stays false; onBackPressed only finishes when it is false.
	 */
	private Boolean loadSucceeded = true;
	/**
	 * Default WebView user agent, captured before any override so it can be restored.
	 */
	private String userAgent;

	private CloudWebController cloudConfig;

	/**
	 * pageFinished and redirected together tell a real page finish from one interrupted by a
	 * redirect.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		private Boolean clearHistoryPending = false;
		private Boolean pageFinished = false;
		private Boolean redirected = false;

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A finish that arrives during a redirect is skipped, so the spinner stays up until
			// the final page; loadingDialog must already exist here.
			if (!redirected) {
				pageFinished = true;

				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

			}

			// Otherwise the pending redirect is consumed, so the next finish counts.
			if (pageFinished && !redirected) {
				// if the webview needs to clear history
				if (clearHistoryPending) {
					clearHistoryPending = false;
					webView.clearHistory();
				}

			} else {
				// there is still redirections pending
				redirected = false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageFinished = false;
		}


		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			loadSucceeded = false;
		}

		// Handles every navigation and returns true, so the WebView never loads on its own;
		// recognised URLs are checked in order and the first match wins.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Log.v("hsc", "url = " + url);

			if (cloudConfig.isSetUpDoneUrl(url)) { // setup completed
				saveUrl(url);

				// Opens the completion screen and closes this one; finish() also dismisses the
				// spinner.
				Intent i = new Intent();
				i.setClass(CloudSettingWeb.this, CloudSetupCompleteActivity.class);
				startActivity(i);
				finish();
				return true;
			}

			else if (cloudConfig.isDidListUrl(url)
					|| cloudConfig.isRedirectUrl(url)) {
				// DID list and redirect URLs are saved but still loaded below.
				saveUrl(url);
			}

			else if (cloudConfig.isSetUpLaterUrl(url)) {
				// Save url
				saveUrl(url);
				Intent i = new Intent();
				i.setClass(CloudSettingWeb.this, AdvGuideStorageActivity.class);
				i.putExtra("add_camera", true);
				// clear the activities above it
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				// close the current activity;
				finish();
				return true;
			}

			else if (cloudConfig.isCloseWebViewUrl(url)) {
				finish();
				return true;
			}

			// A new navigation before the current page finished is a redirect, so onPageFinished
			// ignores the next finish.
			if (!pageFinished) {
				redirected = true;
			}

			pageFinished = false;

			String newUA = "";
			// google.com pages get the system http.agent user agent; all others get the WebView
			// default saved in userAgent.
			if (url.contains("google.com")) {
				newUA = System.getProperty("http.agent");
				webView.getSettings().setUserAgentString(newUA);

			} else {
				webView.getSettings().setUserAgentString(userAgent);
			}

			view.loadUrl(url);
			return true;

		}
	};

	WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}

		// Shows JavaScript alerts as native dialogs; the dialog can't be dismissed without its
		// button, so result is always resolved.
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(CloudSettingWeb.this)
					.setCancelable(false)
					.setMessage(message)
					.setPositiveButton(getText(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							}).show();
			return true;
		}

		// OK maps to confirm() and Cancel to cancel(); the dialog is non-cancelable, so one of
		// them always runs.
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(CloudSettingWeb.this)
					.setCancelable(false)
					.setMessage(message)
					.setPositiveButton(getText(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNeutralButton(getText(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							}).show();
			return true;
		}
	};

	/**
	 * Creates a new spinner on each call, with a transparent window background.
	 */
	private void showLoadingDialog() {
		loadingDialog = new ProgressDialog(CloudSettingWeb.this,
				android.R.style.Theme_Holo_Light_Dialog);

		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 設定Dialog不能被取消
		loadingDialog.setCancelable(false);
		loadingDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
	}

	private void bindViews() {
		webView = (WebView) findViewById(R.id.webview);
	}

	/**
	 * loadUrlPage runs first, but page callbacks arrive later on the UI thread, so the dialog
	 * exists before onPageFinished dereferences it.
	 */
	private void initPage() {

		loadUrlPage();
		showLoadingDialog();
	}

	/**
	 * Requires extras carrying loadUrl; an intent without extras makes getString throw a
	 * NullPointerException.
	 */
	private void loadUrlPage() {
		// get url from upper activity
		Bundle bundle = getIntent().getExtras();
		String loadURL = bundle.getString("loadUrl");

		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(100);

		// 暫存快取之用
		webView.setDrawingCacheEnabled(true);
		// The cache is cleared on every open, so pages are fetched fresh.
		webView.clearCache(true);
		userAgent = webView.getSettings().getUserAgentString();
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		Log.v("hsc", "loadURL = " + loadURL);

	
		webView.loadUrl(loadURL);
			
	}

	private void saveUrl(String url) {
		cloudConfig.saveInfoFromUrl(url);
	}

	/**
	 * Always reports RESULT_OK and dismisses the spinner so it doesn't outlive the activity.
	 */
	@Override
	public void finish() {
		setResult(RESULT_OK);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.finish();
	}

	/**
	 * Goes back in WebView history unless the current entry started at the base URL or there is no
	 * page to go back to. Otherwise it only closes after a load error, so back is ignored on a
	 * base page that loaded.
	 */
	@Override
	public void onBackPressed() {
		// If web has back page go back
		WebBackForwardList history = webView.copyBackForwardList();
		String originalUrl = history.getItemAtIndex(history.getCurrentIndex()).getOriginalUrl();
		if (!cloudConfig.isBaseUrl(originalUrl) && webView.canGoBack()) {
			webView.goBack();
		} else {
			// end actvitiy
			if(!loadSucceeded) {
				finish();		
			}
		}
	}

	@Override
	@JavascriptInterface
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prevent go into sleep mode
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);

		// Obtained before initPage, since the WebView client consults it on later navigations.
		cloudConfig = CloudWebController.getInstance(this, getString(R.string.config_cloud_server_domain));

		// bindViews must run before initPage, which configures webView.
		bindViews();
		initPage();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to onBackPressed and is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
