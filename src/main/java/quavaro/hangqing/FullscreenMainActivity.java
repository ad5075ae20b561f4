package quavaro.hangqing;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.json.JSONObject;

import quavaro.hangqing.Controls.IndicatorSeekBar;
import quavaro.hangqing.Info.Info;
import quavaro.hangqing.PriceAlert.PriceData;
import quavaro.hangqing.StockReader.StockReader;
import quavaro.hangqing.Users.ui.login.LoginActivity;
import quavaro.hangqing.alert.CloseTimeAlert;
import quavaro.hangqing.pattern.PatternSearch;
import quavaro.hangqing.settings.ReadSettings;
import quavaro.hangqing.settings.SettingsDialog;
import quavaro.hangqing.stocklist.StockListDialog;
import quavaro.hangqing.storage.PriceDbHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher and main screen: a local page (assets/pages/main.html) with the buttons of every
 * job, the pause countdown over it and the speech speed bar under it. The page calls this activity
 * as "android"; the activity calls the page's functions through helpCallJsText and callJsObject.
 */
public class FullscreenMainActivity extends AppCompatActivity {
    public static boolean isCanStartWorkService = false;

    public StockReader reader;
    public SettingsDialog settingDialog;
    public StockListDialog stockListDialog;
    public PriceDbHelper dbHelper;
    /** What the page's last called function returned, as JSON text. */
    public String sCallJsReturn = "";
    /** A question that the reading asked, kept for the screen to answer. */
    public Intent Question;

    private WebView webView;
    private StrokeTextView countDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingDialog = new SettingsDialog(this);
        applyScreenSettings();

        webView = findViewById(R.id.webView_main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "android");
        webView.loadUrl("file:///android_asset/pages/main.html");
        countDown = findViewById(R.id.tv_countdown);

        IndicatorSeekBar speedBar = findViewById(R.id.seek_speed);
        speedBar.setProgress(settingDialog.settings.pageTurnSpeed);
        speedBar.setOnSeekBarChangeListener(new IndicatorSeekBar.SeekListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settingDialog.settings.pageTurnSpeed = seekBar.getProgress();
                reader.setSpeed(seekBar.getProgress());
            }

            @Override
            public void onIndicatorMoved(SeekBar seekBar, int progress, float distance) {
            }
        });

        dbHelper = new PriceDbHelper(this);
        isCanStartWorkService = true;
        reader = new StockReader(this, settingDialog);
        ((HQApp) getApplication()).stockExtra.reader = reader;

        if (savedInstanceState == null) startActivity(new Intent(this, SplashActivity.class));
    }

    @Override
    protected void onDestroy() {
        isCanStartWorkService = false;
        if (reader != null) reader.ReleaseService();
        super.onDestroy();
    }

    /** The settings dialog closing gives the focus back: the screen settings then apply. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyScreenSettings();
    }

    /** fullScreen, keepScreenOn and showStatusBar are honoured here, not by the reading. */
    void applyScreenSettings() {
        ReadSettings s = settingDialog.settings;
        if (s.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (s.showStatusBar) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(s.fullScreen
                ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    }

    /** The ringtone picker that SettingsDialog starts: its pick is the end-of-pause sound. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            settingDialog.settings.uri = uri == null ? "" : uri.toString();
            settingDialog.saveAndNotify(this);
        }
    }

    // ***** the activity's calls into the page ***** //

    /** Runs the page function fn with the text arg; its result lands in sCallJsReturn. */
    public void helpCallJsText(String fn, String arg) {
        callJsObject(fn, JSONObject.quote(arg));
    }

    /** Runs the page function fn with arg as a script value (JSON); its result lands in sCallJsReturn. */
    public void callJsObject(String fn, String arg) {
        runOnUiThread(() -> webView.evaluateJavascript(fn + "(" + arg + ")", value -> sCallJsReturn = value == null ? "" : value));
    }

    public void setCountDown(String seconds) {
        runOnUiThread(() -> countDown.setText(seconds));
    }

    public void refreshStockListView() {
        runOnUiThread(() -> {
            if (stockListDialog != null) stockListDialog.refreshList();
        });
    }

    /** The quote shown on the page; the page answers with the holding detail of that code. */
    public void setCurrStock(String type, String code, String quote) {
        helpCallJsText("setCurrStock", type + "," + code + "," + quote);
    }

    public void setDanmaku(String content, boolean bRefreshIndex) {
        helpCallJsText("setDanmaku", content);
    }

    public void setInfo(String type, List<Info> infos) {
        Map<String, Object> news = new HashMap<>();
        news.put("type", type);
        news.put("items", infos);
        callJsObject("setInfo", new Gson().toJson(news));
    }

    // ***** the page's calls (JavaScript interface "android") ***** //

    @JavascriptInterface
    public void play() {
        runOnUiThread(() -> {
            reader.StartRead(true);
            helpCallJsText("showPauseBtn", "");
        });
    }

    @JavascriptInterface
    public void pause() {
        runOnUiThread(() -> reader.PauseRead());
    }

    @JavascriptInterface
    public void next() {
        runOnUiThread(() -> reader.ReadNext());
    }

    @JavascriptInterface
    public boolean switchLoop() {
        return reader.switchLoop();
    }

    @JavascriptInterface
    public void showStockList() {
        runOnUiThread(() -> stockListDialog = StockListDialog.createAndShow(this));
    }

    @JavascriptInterface
    public void showSettings() {
        runOnUiThread(() -> settingDialog.showSettingsDialog(this));
    }

    @JavascriptInterface
    public void toggleSetting() {
        runOnUiThread(() -> settingDialog.toggleSetting(this));
    }

    /** Modes 1 to 5: a preset, or that mode's saved snapshot. */
    @JavascriptInterface
    public void setMode(int mode) {
        runOnUiThread(() -> reader.setSettings(settingDialog.buildModeIntent(mode)));
    }

    @JavascriptInterface
    public void setPatterns(boolean readTech, boolean filterHigh, boolean filterMid, boolean filterLow, boolean readInfo) {
        PatternSearch.readTech = readTech;
        PatternSearch.filterHigh = filterHigh;
        PatternSearch.filterMid = filterMid;
        PatternSearch.filterLow = filterLow;
        PatternSearch.readInfo = readInfo;
    }

    /** The time form: "HH:mm,15,10,5,4,3,2,1 (true/false each),autoClose,HH:mm,HH:mm". */
    @JavascriptInterface
    public void setTimeAlert(String timeSets, boolean enable) {
        runOnUiThread(() -> {
            reader.setTimeAlert(timeSets, enable);
            if (enable) CloseTimeAlert.scheduleAlerts(this, timeSets);
        });
    }

    /** The price alerts and holdings, for the page to work out the holding detail. */
    @JavascriptInterface
    public String getData() {
        return PriceData.getPriceDataString(this);
    }

    @JavascriptInterface
    public void openPriceAlerts() {
        Intent intent = new Intent(this, ViewWorkActivity.class);
        intent.putExtra("url", "price_alert.html?v=1");
        intent.putExtra("local", true);
        intent.putExtra("stocks", settingDialog.joinStockNames(reader.list));
        startActivity(intent);
    }

    @JavascriptInterface
    public void openFutures() {
        startActivity(new Intent(this, FutureActivity.class));
    }

    @JavascriptInterface
    public void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @JavascriptInterface
    public void openAgreement() {
        startActivity(new Intent(this, ViewAgreeActivity.class).putExtra("url", "agreement.html"));
    }
}
