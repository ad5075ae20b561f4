/*
 * Opens url in a new WebView with JavaScript enabled, shown in an alert dialog with the given
 * title and a close button.
 */
package quavaro.hangqing.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a web page over the current screen.
 */
public class WebViewLauncher {
    public static void open(Context context, String url, String title) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        new AlertDialog.Builder(context).setTitle(title).setView(webView).setPositiveButton("关闭", null).show();
    }
}
