/*
 * Hosts a hybrid page in a WebView with a JavaScript bridge named "android". Through the bridge
 * the page can show toasts, close the screen with a result, and read or write a price list string
 * kept in user preferences under price_data. onCreate reads the url, local and stocks extras and
 * configures the view. onResume loads either the bundled asset page or the remote page, with the
 * stocks list appended. isAppPage decides which links stay in the view; other links go to an
 * outside app through ACTION_VIEW.
 */
package quavaro.hangqing;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quavaro.hangqing.Common.SharedPrefsUtil;

public class ViewWorkActivity extends AppCompatActivity {
    String logTag = "ViewWork";
    String url = "";
    boolean local = false;
    String stocks = "";
    WebView webView = null;
    /**
     * Self-reference that the bridge methods use as the Context for toasts and preferences.
     */
    ViewWorkActivity activity = null;

    private static final String LOCAL_PAGE_BASE = "file:///android_asset/pages/";
    private static final String REMOTE_PAGE_BASE = "https://www.app-backend.example/";

    /**
     * Null is rejected. A local asset URL passes only when its parsed path contains no "..":
     * pages/a.html passes, but pages/../x fails. A remote URL must start with the exact site root,
     * scheme included.
     */
    private static boolean isAppPage(String target) {
        if (target == null) {
            return false;
        }
        if (target.startsWith(LOCAL_PAGE_BASE)) {
            String path = Uri.parse(target).getPath();
            return path != null && !path.contains("..");
        }
        return target.startsWith(REMOTE_PAGE_BASE);
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public void showToast(String msg) {
        Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void close() {
        // Uses the same result code 1 and extra as onBackPressed, so the caller gets the same
        // result however the page is left.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "hello main page.");
        setResult(1, returnIntent);
        finish();
    }

    @JavascriptInterface
    public String getData() {
        // Returns "[]" when nothing has been saved yet, so the page's first read yields an empty
        // array.
        String data = SharedPrefsUtil.getUserValue(this.activity, "price_data", "[]");
        Log.d(logTag, "getData:" + data);
        return data;
    }

    @JavascriptInterface
    public void saveData(String data) {
        Log.d(logTag, "saveData" + data);
        // Replaces the previous stored value with whatever string the page passes; getData returns
        // it unchanged.
        SharedPrefsUtil.setUserValue(this.activity, "price_data", data);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "hello main page.");
        setResult(1, returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;
        setContentView(R.layout.activity_view_work);
        Intent intent = getIntent();
        this.url = intent.getStringExtra("url");
        this.local = intent.getBooleanExtra("local", false);
        // Double quotes are removed before the list goes into the page URL, so "a","b" becomes
        // a,b.
        this.stocks = intent.getStringExtra("stocks").replaceAll("\"", "");
        Log.i("ViewWorkActivity", url + "&stocks=" + stocks);
        webView = this.findViewById(R.id.webView_work);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);//设置硬件加速
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity's @JavascriptInterface methods to page scripts as window.android.
        webView.addJavascriptInterface(this, "android");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Approved pages load in this view, and other links are handed to the system.
                    // Returning true in every case stops the WebView from navigating on its own; a
                    // link with no app to handle it is only logged.
                    if (isAppPage(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(logTag, "no activity for " + url);
                        }
                    }
                    return true;
                }
            });


        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);
        webSettings.setDefaultFixedFontSize(16);
        webSettings.setDefaultFontSize(16);
        // DOM storage lets the page keep its own state in localStorage across loads.
        webSettings.setDomStorageEnabled(true);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (local) {
            webView.loadUrl(LOCAL_PAGE_BASE+url+"&stocks="+stocks);
        } else {
            webView.loadUrl(REMOTE_PAGE_BASE+url+"&stocks="+stocks);
        }
    }
}
