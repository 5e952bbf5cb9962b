/*
 * Shows a web page in a WebView under a toolbar title, both passed as extras by start(). The back
 * button and the toolbar's up arrow first walk the WebView history before leaving. When
 * internalOpen is set, clicked links stay inside the WebView, and a stack of scroll positions lets
 * each back step return to where the previous page was scrolled. A progress bar tracks page
 * loading.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Stack;

import jp.co.optex.optexvision.R;

public class ActivityOpenSourceLicenses extends AppCompatActivity {
    public static final String TAG = ActivityOpenSourceLicenses.class.getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;
    private String title;
    private String url;
    private boolean internalOpen = false;
    /**
     * One entry is pushed for each link followed and popped by the next page finish after a back
     * press.
     */
    private Stack<ScrollPosition> scrollStack = new Stack<>();
    private boolean restoringScroll = false;

    private static class ScrollPosition {
        public float scrollX = 0.0f;
        public float scrollY = 0.0f;
    }

    public static void start(Activity activity, String title, String url, boolean isInternalOpen) {
        Intent intent = new Intent(activity, ActivityOpenSourceLicenses.class);
        intent.putExtra("intent_title", title);
        intent.putExtra("intent_url", url);
        intent.putExtra("intent_is_internal_open", isInternalOpen);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()){
            // Tells onPageFinished that the page now loading came from history, so it should
            // restore the saved scroll position.
            restoringScroll = true;
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licenses);

        // Load bundle
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("intent_title");
            url = intent.getStringExtra("intent_url");
            internalOpen = intent.getBooleanExtra("intent_is_internal_open", false);
        }

        // Set up the toolbar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.tbMain);
        setSupportActionBar(mToolbar);
        // Toolbar navigation goes through onBackPressed, so it also steps back through page
        // history first.
        mToolbar.setNavigationOnClickListener(v -> {
                onBackPressed();
            }
        );
        TextView textView = (TextView) findViewById(R.id.tvTitle);
        textView.setText(title);
        ActionBar ab1 = getSupportActionBar();
        if (ab1 != null) {
            ab1.setDisplayShowTitleEnabled(false);
            ab1.setDisplayHomeAsUpEnabled(true);
            ab1.setHomeButtonEnabled(true);
        }

        // The WebView's user agent is replaced by the system http.agent property.
        String userAgent = System.getProperty("http.agent");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Set up webView.
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(userAgent);
        webView.loadUrl(url);

        // Hook Link without out of browser
        if (internalOpen) {
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    ScrollPosition scrollPosition = new ScrollPosition();
                    String currentUrl =view.getUrl();
                    scrollPosition.scrollX = view.getScrollX();
                    scrollPosition.scrollY = view.getScrollY();
                    scrollStack.push(scrollPosition);
                    // The base method returns false, so the WebView still loads the link itself
                    // after the scroll position is saved.
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Example: at scrollY 800 on a list page, following a link pushes 800; back
                    // reloads the list and this scrolls it to 800.
                    if (restoringScroll){
                        restoringScroll = false;
                        if(!scrollStack.empty()) {
                            ScrollPosition scrollPosition = scrollStack.pop();
                            view.scrollTo((int)scrollPosition.scrollX,(int)scrollPosition.scrollY);
                        }
                    }
                    super.onPageFinished(view, url);
                }
            };
            webView.setWebViewClient(webViewClient);
        }
        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "onProgressChanged: newProgress=" + newProgress);
                progressBar.setProgress(newProgress);//設置進度值
                // Below 100 the bar shows; at 100 it hides after 250 ms, so the full bar is
                // briefly visible.
                if (newProgress < 100){
                    progressBar.setVisibility(View.VISIBLE);
                }else {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                            progressBar.setVisibility(View.GONE);
                        }, 250);
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);

    }

}
