/*
 * Keeps the user's watch list and drives the background PlayService that reads quotes aloud. Each
 * list entry is a map whose "tv_name" value has the form "code[name]", and it is saved through
 * settingDialog after every change. The constructor restores the list, stops any running
 * PlayService and then starts and binds a new one. Until onServiceConnected sets mPlayService,
 * every method that forwards to the service returns without effect. As PlayService.StockCallback
 * it also passes quote and info results back to the activity.
 */
package quavaro.hangqing.StockReader;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.FullscreenMainActivity;
import quavaro.hangqing.Info.Info;
import quavaro.hangqing.KeepAlive.KeepAliveHelper;
import quavaro.hangqing.PlayService;
import quavaro.hangqing.PriceAlert.PriceData;
import quavaro.hangqing.StockHttp;
import quavaro.hangqing.device.AppUtil;
import quavaro.hangqing.future.gridAdapter;
import quavaro.hangqing.settings.SettingsDialog;
import quavaro.hangqing.stocklist.StockListDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockReader implements PlayService.StockCallback {
    /**
     * Built by initReaderService and reused by ReleaseService to stop that same service.
     */
    Intent intentPlayService;

    /**
     * Stays null until initialEnv sets it; initReaderService passes whatever value it holds as the
     * "Path" extra.
     */
    String mSampleDirPath = null;
    /**
     * Asset names that initialEnv copies into mSampleDirPath.
     */
    public static final String FILE_TEXT_DAT = "bd_etts_text.dat";
    public static final String FILE_MALE_DAT = "bd_etts_navi_speech_m15_mand_eng_high_am-style24k_v4.6.0_20210721.dat";
    public static final String FILE_FEMALE_DAT = "bd_etts_navi_speech_f7_mand_eng_high_am-style24k_v4.6.0_20210721.dat";

    /**
     * The constructor casts its Context to this type, so any other Context fails with
     * ClassCastException.
     */
    public FullscreenMainActivity mActivity;
    /**
     * Raw alert JSON, refreshed on each StartRead alongside priceDataList.
     */
    public String sPriceDataList = "";
    List<PriceData> priceDataList;

    /**
     * Set only by StartRead; Speak reads it to tag spoken text with "OnRead".
     */
    private boolean bOnRead = false;

    private int iStockCount = 0;
    private String sCurrCode = "";

    /**
     * Each entry holds a single "tv_name" key, e.g. "600000[Name]"; code lookups take the text
     * before the first '['.
     */
    public List<Map<String, Object>> list = null;
    public List<Map<String, Object>> listPause = null;
    List<String> lstDanmakus = new ArrayList<>();

    SettingsDialog settingDialog;

    PlayService mPlayService = null;

    /**
     * mPlayService is assigned before setSettings runs, because setSettings returns early while it
     * is null.
     */
    ServiceConnection sconnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.d("StockReader", "onServiceDisconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("onService Connected",
                    "connected");
            PlayService.PlayBinder binder = ((PlayService.PlayBinder) service);
            mPlayService = binder.getService();
            mPlayService.bind(StockReader.this, mActivity);
            setSettings(settingDialog.toIntent());
        }

    };

    /**
     * When there is no network, the constructor returns before starting the service, so
     * mPlayService stays null until StartRead calls initReaderService.
     */
    public StockReader(Context context, SettingsDialog settingDialog) {
        this.mActivity = (FullscreenMainActivity) context;
        this.settingDialog = settingDialog;
        list = new ArrayList<>();
        listPause = new ArrayList<>();
        settingDialog.restoreStockList(this);

        if (!StockHttp.isNetworkConnected(mActivity)) {
            this.ShowText("请连接网络！");
            return;
        }

        // A PlayService left running is stopped so the one started below begins fresh; any failure
        // while stopping is swallowed.
        if(AppUtil.isServiceRunning(mActivity,PlayService.class.getName())){
            try{
                if(mActivity!=null){
                    mActivity.stopService(new Intent(mActivity, PlayService.class));
                }
            }catch (Exception e){

            }
        }

        initReaderService();

    }


    /**
     * Replaces the queued danmaku strings with just this one.
     */
    private void GetDanmakus(String strStock) {
        lstDanmakus.clear();
        lstDanmakus.add(strStock);
    }

    /**
     * Copies only when isCover is true or dest does not exist yet, reading the asset through the
     * class loader in 1024-byte chunks until read returns -1.
     */
    private void copyFromAssetsToSdcard(boolean isCover, String source, String dest) {
        File file = new File(dest);
        if (isCover || (!isCover && !file.exists())) {
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                is = mActivity.getApplicationContext().getClass().getClassLoader().getResourceAsStream("assets/" + source);
                fos = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * When the storage permission is missing, it requests it and returns, so the copy happens only
     * on a later call after the permission is granted.
     */
    private void initialEnv() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            Toast.makeText(mActivity, "为了使用离线语音，请同意读写手机文件！", Toast.LENGTH_LONG).show();
            return;
        }
        if (mSampleDirPath == null) {
            final String sdcardPath = Environment.getExternalStorageDirectory().toString();
            mSampleDirPath = sdcardPath + "/" + "HangQing";
        }
        makeDir(mSampleDirPath);
        // Passing false keeps any file already present in the directory.
        copyFromAssetsToSdcard(false, FILE_FEMALE_DAT, mSampleDirPath + "/" + FILE_FEMALE_DAT);
        copyFromAssetsToSdcard(false, FILE_MALE_DAT, mSampleDirPath + "/" + FILE_MALE_DAT);
        copyFromAssetsToSdcard(false, FILE_TEXT_DAT, mSampleDirPath + "/" + FILE_TEXT_DAT);
    }

    private void makeDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            // 文件夹不存在，才创建
            file.mkdirs();
        }
    }

    private void startPlayService() {

    }

    /**
     * A code already in the list is ignored; a new entry is saved before its quote is requested.
     */
    public void AddStockList(String strStock, String strName, boolean fromPush) {
        Log.d("StockReader.AddStockList", "StockCode:" + strStock + ",StockName:" + strName);
        if (list == null)
            list = new ArrayList<>();
        if (iSCodeInList(strStock)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tv_name", strStock + "[" + strName + "]");
        list.add(map);

        settingDialog.saveStockList(list);

        StockHttp.showStockQuote(strStock, mActivity, this);
    }

    /**
     * The code is read before the entry is removed; codes carrying stockPrefix also have their
     * contract deleted, with the prefix stripped.
     */
    public void DelStockListItem(int i) {
        String strCode = list.get(i).get("tv_name").toString().split("\\[")[0];
        list.remove(i);
        if (strCode.startsWith(StockListDialog.stockPrefix)) gridAdapter.delContract(mActivity, strCode.replace(StockListDialog.stockPrefix, ""));
        settingDialog.saveStockList(list);
        mActivity.refreshStockListView();
    }

    public void PauseRead() {
        PauseRead(false);
    }

    /**
     * Also resets the activity countdown to "0"; passing true skips showing the play button.
     */
    public void PauseRead(boolean bVoice) {
        if (mPlayService == null) return;
        Log.d("StockReader.PauseRead", "bOnRead before:" + mPlayService.reading);
        mPlayService.reading = false;
        Log.d("StockReader.PauseRead", "bOnRead after:" + mPlayService.reading);

        mPlayService.pauseReading();
        mActivity.setCountDown("0");
        if (!bVoice) {
            mActivity.helpCallJsText("showPlayBtn", "");
        }
    }

    /**
     * 静默停止
     */
    public void PauseRead(boolean bVoice, boolean bIgnoreCallback) {
        if (mPlayService == null) return;
        mPlayService.stopped = true;
        PauseRead(bVoice);
    }

    /**
     * Rebuilds the label with the pause flag appended: "600000[Name]" paused becomes
     * "600000[Name]true", and only the code "600000" is returned.
     */
    public String PauseStockListItem(int i, boolean bPause) {
        String strName = list.get(i).get("tv_name").toString().split("\\]")[0];
        String strCode = list.get(i).get("tv_name").toString().split("\\[")[0];

        list.get(i).put("tv_name", strName + "]" + bPause);
        Log.d("StockReader", "PauseStockListItem:" + strName);

        mActivity.refreshStockListView();

        return strCode;
    }

    public void ReadNext() {
        if (mPlayService == null) return;
        mPlayService.readNext();
    }

    /**
     * Unbinds before stopping; errors such as the connection not being bound are ignored.
     */
    public void ReleaseService() {
        try {
            mActivity.unbindService(sconnection);
            mActivity.stopService(intentPlayService);
        } catch (Exception e) {
        }

    }


    /**
     * 设置并显示股票代码
     */
    public void SetStockList(String stockCodes) {
        SetStockList(stockCodes, false);
    }

    /**
     * Each comma-separated entry is trimmed to its code, e.g. "600000[A],00700[B]" adds "600000"
     * and "00700", while createTables receives the whole string.
     */
    public void SetStockList(String stockCodes, boolean clearCurr) {
        if (clearCurr) list.clear();
        mActivity.dbHelper.createTables(stockCodes);
        String[] sCodes = stockCodes.split(",");
        for (int i = 0; i < sCodes.length; i++) {
            StockHttp.addStock(sCodes[i].split("\\[")[0], mActivity, settingDialog, this, false);
        }
    }

    /**
     * Moves the chosen entry to index 0, then saves and redraws the list.
     */
    public void SetToTopStockListItem(int i) {
        String strName = list.get(i).get("tv_name").toString().split("\\[")[0];
        Map item = list.get(i);
        list.remove(i);
        list.add(0, item);
        String strCodes = "";
        for (int j = 0; j < list.size(); j++) {
            strCodes = strCodes + "," + list.get(j).get("tv_name").toString().split("\\[")[0];
        }
        strCodes = (strCodes.length() == 0 ? "" : strCodes.substring(1));
        settingDialog.saveStockList(list);

        mActivity.refreshStockListView();
    }

    public void setCountDown(String str) {
        mActivity.setCountDown(str);
    }

    public void setSettings(Intent data) {
        if (mPlayService == null) return;
        mPlayService.applySettings(data);
    }

    public void setSpeed(int iSpeed) {
        if (mPlayService == null) return;
        mPlayService.setSpeed(iSpeed);
    }

    public void setStocks(String sStocks) {
        if (mPlayService == null) return;
        mPlayService.setStockCodes(sStocks);
    }

    /**
     * Writes straight into the service's settings object.
     */
    public void setTimeAlert(String sVal, boolean bEnable) {
        if (mPlayService == null) return;
        mPlayService.getSettings().bTimeAlert = bEnable;
        mPlayService.getSettings().sTimeAlert = sVal;
    }

    public void ShowText(String strStock) {
        Toast.makeText(mActivity, strStock, Toast.LENGTH_LONG).show();
    }

    public void Speak(String strSpeak) {
        Speak(strSpeak, "");
    }

    /**
     * The read state is captured before PauseRead, which also shows the play button; the type
     * passed on is, e.g., "alert,OnRead" or "alert,".
     */
    public void Speak(String strSpeak, String strType) {
        String sState = bOnRead ? "OnRead" : "";
        PauseRead();
        if (mPlayService == null) return;
        mPlayService.speak(strSpeak, strType + "," + sState);
    }

    public void UpdateViews(String TValue, String text) {
    }

    /**
     * Strings are queued only when the danmaku setting is on.
     */
    public void addDanmaku(String str, boolean isNewLine) {
        if (settingDialog.settings.showDanmaku) {
            lstDanmakus.add(str);
        }
    }

    @Override
    public void setCurrStock(String sType, String text) {
        Log.i("setCurrStock.sType", sType);
        String[] types = sType.split(",");
        if (types.length <= 1) return;
        Log.i("setCurrStock.StockResul", text);
        String[] quotes = text.split("=");
        if (quotes.length <= 1) return;
        Log.i("setCurrStock activity", text);
        mActivity.setCurrStock(types[0], types[1], quotes[1]);
    }

    public void setDanmaku(String content, boolean bRefreshIndex) {
        mActivity.setDanmaku(content, bRefreshIndex);
    }

    @Override
    public void setInfo(String type, List<Info> infos) {
        mActivity.setInfo(type, infos);
    }

    public void StartRead() {
        StartRead(false);
    }

    /**
     * With no service yet it only starts one and returns, so reading begins on a later call once
     * it is bound.
     */
    public void StartRead(boolean bIgnoreCallback) {
        this.bOnRead = true;
        if (mPlayService == null) {
            initReaderService();
            return;
        }

        // Clears the stopped flag set by the three-argument PauseRead.
        if (bIgnoreCallback) mPlayService.stopped = false;

        setSettings(settingDialog.toIntent());

        mPlayService.refreshStockCodes();
        String strStocks = settingDialog.joinStockNames(list);
        mPlayService.setStockCodes(strStocks);
        // Alerts are re-read from preferences on each start, so saved edits apply from the next
        // start.
        priceDataList = PriceData.getPriceData(mActivity);
        sPriceDataList = PriceData.getPriceDataString(mActivity);
        mPlayService.onPriceAlerts(priceDataList);

        if (!bIgnoreCallback) mActivity.helpCallJsText("showPauseBtn", "");
    }

    /**
     * Toggles looping and returns the new value, or false when no service is bound.
     */
    public boolean switchLoop() {
        if (mPlayService != null) {
            mPlayService.restartRead = !mPlayService.restartRead;
            return mPlayService.restartRead;
        }
        return false;
    }

    /**
     * Joins the labels with commas and drops the trailing one; an empty list yields "".
     */
    public String getListString() {
        String s = "";
        for (int i = 0; i < list.size(); i++) {
            s += list.get(i).get("tv_name").toString() + ",";
        }
        Log.d("stockReader.getListString", s);
        return s.substring(0, s.length() > 0 ? s.length() - 1 : 0);

    }

    /**
     * Assumes every label contains '['; indexOf returning -1 would make substring throw.
     */
    public boolean iSCodeInList(String strCode) {
        for (int iCode = 0; iCode < list.size(); iCode++) {
            String name = list.get(iCode).get("tv_name").toString();
            String code = name.substring(0, name.indexOf('['));
            if (code.equals(strCode)) return true;
        }
        return false;
    }

    /**
     * The speed comes from preferences, defaulting to "5"; binding is asynchronous, and
     * mPlayService is set later in onServiceConnected.
     */
    public void initReaderService() {
        String strSettings = SharedPrefsUtil.getUserValue(mActivity, "speed", "5");
        intentPlayService = new Intent(mActivity, PlayService.class);
        intentPlayService.putExtra("Speaker", "0");
        intentPlayService.putExtra("Speed", strSettings);
        intentPlayService.putExtra("Path", mSampleDirPath);

        KeepAliveHelper.register(mActivity);
        KeepAliveHelper.startService(mActivity, PlayService.class, intentPlayService);
        mActivity.bindService(intentPlayService, sconnection, Context.BIND_ABOVE_CLIENT);

    }


}
