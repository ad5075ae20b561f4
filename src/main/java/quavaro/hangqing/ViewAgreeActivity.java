/*
 * Shows a backend page in a WebView. The url extra from the launching intent is appended to a
 * fixed site root.
 */
package quavaro.hangqing;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ViewAgreeActivity extends AppCompatActivity {
    String url = "";
    WebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_view_agree);
        this.url = getIntent().getStringExtra("url");
        Log.i("ViewAgreeActivity", url);
        webView = this.findViewById(R.id.webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every resume, so returning to this screen reloads the page.
        webView.loadUrl("http://www.app-backend.example/"+url);
    }
}
