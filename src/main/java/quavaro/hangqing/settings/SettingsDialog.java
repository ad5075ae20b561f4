/*
 * Keeps the app's display and reading options in one ReadSettings object and moves it between
 * three places: the private SharedPreferences file "user", an Intent of extras handed to the
 * activity's reader, and a dialog of switches and spinners. Each dialog control writes one field
 * and calls saveAndNotify. That call persists the global preferences, pushes a fresh Intent to the
 * reader and, when a numbered mode is active, also stores a JSON snapshot for that mode.
 * buildModeIntent picks a mode, preferring a saved snapshot and otherwise applying a built-in
 * preset. The same file holds the comma-separated stock list, which restoreStockList merges with
 * saved contracts and feeds to the database helper and the reader.
 */
package quavaro.hangqing.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.gson.Gson;

import quavaro.hangqing.FullscreenMainActivity;
import quavaro.hangqing.R;
import quavaro.hangqing.StockHttp;
import quavaro.hangqing.StockReader.StockReader;
import quavaro.hangqing.future.Contract;
import quavaro.hangqing.future.gridAdapter;
import quavaro.hangqing.stocklist.StockListDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the live settings. The static members let other code save settings or read
 * the extra keys without an instance. Methods that reach the reader or the database cast the
 * stored context to FullscreenMainActivity, so that context must be that activity.
 */
public class SettingsDialog {
    /**
     * Preference and Intent-extra keys. Each string carries one field in saveSettings,
     * loadSettingsFromPrefs and toIntent, and those methods decide which field it carries, not the
     * key's name. A key must therefore change in all three places at once, or stored values stop
     * loading.
     */
    static public String keyPauseInterval = "sri";
    static public String keyExtraPasses = "srr";
    static public String keyReadSpeed = "srs";
    static public String keyDbVersion = "dbv";

    /**
     * Prefix for per-mode JSON snapshots. The mode number is appended to it, so mode 3 is stored
     * under "srcs3".
     */
    static public String keySavedModePrefix = "srcs";

    static public String keyEastMoneyNews = "srie";
    static public String keySnowballNews = "sris";

    /**
     * Static, so every instance shares it. loadSettingsFromPrefs overwrites it with the stored
     * value (default 1), and saveSettings and toIntent write it back out.
     */
    static public int dbVersion = 1;
    /**
     * Intent extra key for settings.landscape only. saveSettings does not write landscape to the
     * preferences, so the value lives on only in per-mode snapshots and in the Intent.
     */
    static public String silenceMode = "silence_mode";

    static public String keyWarnEnabled = "sswa";
    static public String keyFullScreen = "sssslp";
    static public String keyShowStatusBar = "ssrsri";
    static public String keyKeepScreenOn = "ssrsww";
    static public String keyReportTime = "srst";
    static public String keySoundAlert = "srsd";
    static public String keyRingtoneUri = "srsduri";
    static public String keyReadName = "srn";
    static public String keyReadHighLow = "srhl";
    static public String keyReadBuySell = "srb1s1";
    static public String keyNewHighLowAlert = "srhlai";

    static public String keyReadFuturesPrice = "srp";

    static public String keyReadPrice = "src";
    static public String keyReadChangePercent = "srcp";
    static public String keyReadChange = "srcv";

    static public String keyReadAmount = "sramt";
    static public String keyReadVolume = "srqty";
    static public String keyReadHolding = "srhld";
    static public String keyToggleSetting = "srss";




    /**
     * Live settings. loadModeSettings replaces this whole object, so code must read it through
     * this field rather than keep an older reference.
     */
    public ReadSettings settings = new ReadSettings();
    /**
     * Active preset mode. It stays -1 until buildModeIntent runs, and saveAndNotify stores a
     * per-mode snapshot only when it is above 0.
     */
    public int mode = -1;
    /**
     * Reassigned by showSettingsDialog. saveAndNotify, saveStockList, restoreStockList and the
     * timer and ringtone clicks all cast it to FullscreenMainActivity.
     */
    Context context;
    /**
     * Assigned from builder.show() at the end of showSettingsDialog and cancelled by the timer
     * click.
     */
    Dialog dialog;

    /**
     * Loads the stored settings at once, so settings holds persisted values or defaults before any
     * other call is made.
     */
    public SettingsDialog(Context c) {
        context = c;
        loadSettings();
    }

    /**
     * Serialises the whole settings object to JSON with Gson and stores it under
     * keySavedModePrefix plus index. commit writes synchronously, so a following loadModeSettings
     * on the same file sees the snapshot.
     */
    public static void saveModeSettings(Context context, int index, ReadSettings settings) {
        SharedPreferences pref = context.getSharedPreferences("user",  Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        Gson gson = new Gson();
        String s = gson.toJson(settings);
        edit.putString(SettingsDialog.keySavedModePrefix + index, s);
        edit.commit();
    }

    /**
     * Writes each field under its key in the user preferences, along with the static dbVersion.
     * Any exception is swallowed, so a save that fails before commit leaves the previous stored
     * values in place without notice.
     */
    public static void saveSettings(Context context, ReadSettings settings){
        Log.d("SettingDialog", "SaveSettings: Uri is:"+ settings.uri);
        try {
            SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(keyWarnEnabled, settings.nightMode);
            edit.putBoolean(keyShowStatusBar, settings.showStatusBar);
            edit.putBoolean(keyKeepScreenOn, settings.keepScreenOn);
            edit.putBoolean(keyReportTime, settings.volumeKeyTurn);
            edit.putBoolean(keySoundAlert, settings.tapToTurn);
            edit.putString(keyRingtoneUri, settings.uri);
            edit.putBoolean(keyReadName, settings.showProgress);
            edit.putBoolean(keyNewHighLowAlert, settings.autoBrightness);
            edit.putBoolean(keyReadHighLow, settings.useAnimation);
            edit.putBoolean(keyReadBuySell, settings.showTitle);
            edit.putBoolean(keyReadFuturesPrice, settings.paddingEnabled);
            edit.putBoolean(keyReadPrice, settings.verticalText);
            edit.putBoolean(keyReadChangePercent, settings.doubleTap);
            edit.putBoolean(keyReadChange, settings.showBattery);
            edit.putBoolean(keyReadVolume, settings.showTime);
            edit.putBoolean(keyReadAmount, settings.hideCover);
            edit.putBoolean(keyReadHolding, settings.boldText);
            edit.putBoolean(keyEastMoneyNews, settings.smoothScroll);
            edit.putBoolean(keySnowballNews, settings.highContrast);

            // From here on the values are integers. The last one is the static dbVersion rather
            // than a field of settings.
            edit.putInt(keyToggleSetting, settings.fontSizeIndex);
            edit.putInt(keyPauseInterval, settings.lineSpacingIndex);
            edit.putInt(keyExtraPasses, settings.pageTurnStyle);
            edit.putInt(keyReadSpeed, settings.pageTurnSpeed);
            edit.putInt(keyDbVersion, dbVersion);
            edit.commit();
            Log.d("SaveSettings", "speed is:"+settings.pageTurnSpeed);

        } catch (Exception ignored) {

        }
    }

    /**
     * Copies stored values into the current settings object, using the second argument of each get
     * call when a key is absent. On first launch, for example, pageTurnStyle becomes 1,
     * pageTurnSpeed 5, both index fields 0 and uri an empty string. It also overwrites the static
     * dbVersion.
     */
    private void loadSettingsFromPrefs( SharedPreferences pref){
        settings.nightMode = pref.getBoolean(keyWarnEnabled,true);
        settings.showStatusBar= pref.getBoolean(keyShowStatusBar,false);
        settings.keepScreenOn= pref.getBoolean(keyKeepScreenOn ,true);
        settings.volumeKeyTurn= pref.getBoolean(keyReportTime, true);
        settings.tapToTurn = pref.getBoolean(keySoundAlert,true);
        // An empty uri is what the ringtone click treats as "no existing choice", so it opens the
        // picker without preselecting anything.
        settings.uri = pref.getString(keyRingtoneUri,"");
        settings.showProgress = pref.getBoolean(keyReadName,true);
        settings.autoBrightness= pref.getBoolean(keyNewHighLowAlert,false);
        settings.useAnimation= pref.getBoolean(keyReadHighLow,true);
        settings.showTitle= pref.getBoolean(keyReadBuySell,true);
        settings.paddingEnabled= pref.getBoolean(keyReadFuturesPrice,true);
        settings.verticalText= pref.getBoolean(keyReadPrice,false);
        settings.doubleTap= pref.getBoolean(keyReadChangePercent,true);
        settings.showBattery= pref.getBoolean(keyReadChange,true);
        settings.showTime= pref.getBoolean(keyReadVolume,true);
        settings.hideCover= pref.getBoolean(keyReadAmount,true);
        settings.boldText= pref.getBoolean(keyReadHolding,true);
        settings.smoothScroll= pref.getBoolean(keyEastMoneyNews,true);
        settings.highContrast= pref.getBoolean(keySnowballNews,true);
        settings.fontSizeIndex= pref.getInt(keyToggleSetting,0);
        settings.lineSpacingIndex = pref.getInt(keyPauseInterval,0);
        settings.pageTurnStyle = pref.getInt(keyExtraPasses,1);
        settings.pageTurnSpeed = pref.getInt(keyReadSpeed,5);
        dbVersion = pref.getInt(keyDbVersion, 1);
    }



    /**
     * Selects a mode and returns the Intent to apply. A JSON snapshot saved for that mode wins.
     * Otherwise the mode's preset overrides some fields of the currently loaded settings, and the
     * remaining fields keep their loaded values. Nothing is saved here; the result is stored only
     * when saveAndNotify later runs while mode is above 0.
     */
    public Intent buildModeIntent(int _mode){
        mode = _mode;
        // Set before the lookup so the fallback keeps it for modes outside 1 to 5. A snapshot that
        // is found replaces settings and this value with it.
        settings.landscape  = _mode==1;
        try{
            // Any exception while reading or parsing the snapshot falls through to the presets
            // below.
            if (loadModeSettings(context, _mode)){
                return toIntent();
            }
        }catch (Exception ignored){

        }

        // Only these five numbers change fields; any other number returns the loaded settings with
        // landscape false. Mode 1 is the only landscape preset. Modes 1 and 2 set lineSpacingIndex
        // to 5, and modes 3 to 5 set it to 7.
        if (_mode ==1){
            settings.landscape = true;
            settings.lineSpacingIndex = 5;
            settings.pageTurnStyle = 0;
            settings.paddingEnabled = true;
            settings.hideCover = true;
            settings.showTime = true;
            settings.showProgress = true;
            settings.verticalText = false;
            settings.boldText = false;
            settings.highContrast  =false;
            settings.smoothScroll = false;
        }else if (_mode ==2){
            settings.landscape = false;
            settings.lineSpacingIndex = 5;
            settings.pageTurnStyle = 1;
            settings.paddingEnabled = true;
            settings.hideCover = false;
            settings.showTime = false;
            settings.showProgress = false;
            settings.verticalText = false;
            settings.boldText = false;
        }else if (_mode ==3){
            settings.landscape = false;
            settings.lineSpacingIndex = 7;
            settings.pageTurnStyle = 1;
            settings.paddingEnabled = true;
            settings.hideCover = false;
            settings.showTime = false;
            settings.showProgress = true;
            settings.verticalText = false;
            settings.boldText = false;
            settings.highContrast  =false;
            settings.smoothScroll = false;
        }else if (_mode ==4){
            settings.landscape = false;
            settings.lineSpacingIndex = 7;
            settings.pageTurnStyle = 1;
            settings.paddingEnabled = true;
            settings.hideCover = true;
            settings.showTime = true;
            settings.showProgress = true;
            settings.verticalText = false;
            settings.boldText = true;
            settings.highContrast  =true;
            settings.smoothScroll = true;
        }else if (_mode ==5){
            settings.landscape = false;
            settings.lineSpacingIndex = 7;
            settings.pageTurnStyle = 1;
            settings.paddingEnabled = true;
            settings.hideCover = true;
            settings.showTime = true;
            settings.showProgress = true;
            settings.verticalText = true;
            settings.boldText = true;
            settings.highContrast  =true;
            settings.smoothScroll = true;
            settings.showTitle =true;
        }

        return toIntent();
    }
    /**
     * Fills settings from the user preferences. It does nothing if context is null and shows a
     * toast if the preferences object is null. Exceptions are swallowed, leaving whatever values
     * settings already held.
     */
    public void loadSettings(){
        try {
            if (context==null)return;
            SharedPreferences pref = context.getSharedPreferences("user",  Context.MODE_PRIVATE);
            if (pref==null){
                Toast toast = Toast.makeText(context, "getSharedPreferences failed.", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            loadSettingsFromPrefs(pref);
        } catch (Exception ignored) {

        }

    }

    /**
     * Order matters. Global preferences are saved first, then the reader gets a fresh Intent, then
     * the per-mode snapshot is written so the mode reopens with these changes. The preferences use
     * the argument context, while the reader is reached through the stored context.
     */
    public void saveAndNotify(Context context){
        saveSettings(context, settings);
        ((FullscreenMainActivity)this.context).reader.setSettings(toIntent());
        if (mode>0) {
            saveModeSettings(context, mode, settings);
        }
    }

    /**
     * Rebuilds the stock list. With no stored list it asks StockHttp for the defaults and returns
     * before reloading settings. Otherwise it merges saved contract codes into the list, creates
     * database tables for the codes, and adds each qualifying code the reader lacks. It then
     * reloads the settings. Errors are logged, not thrown.
     */
    public void restoreStockList(StockReader reader) {
        try {
            if (context == null) return;
            SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            if (pref == null) {
                Toast toast = Toast.makeText(context, "getSharedPreferences failed.", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            String sStock = pref.getString("stocks", "");
            Log.d("settingDialog.getSavedStockList", "sStock:" + sStock);
            if (sStock.equals("") || sStock.isEmpty() || sStock == null) {
                StockHttp.loadDefaultStockList(context, reader);
                return;
            }else{
                // Each saved contract becomes a key made of stockPrefix plus its code. Wrapping
                // both sides in commas makes the check match whole entries. For a stored "a,b" and
                // a key k, ",a,b," is searched for ",k,", and ",k" is appended only when that
                // search fails.
                List<Contract> contracts = gridAdapter.getInstance(context,null).getSavedList();
                Iterator<Contract> it = contracts.iterator();
                // Starts with a comma, and each key is appended with a trailing comma. Every key
                // is therefore comma-wrapped, and the later ",key," lookup matches whole entries
                // only.
                String sLowerSavedAddList=",";
                while (it.hasNext()){
                    Contract contract = it.next();
                    String addKey = StockListDialog.stockPrefix + contract.getCode();
                    if (!("," + sStock + ",").contains("," + addKey + ",")){
                        sStock +=  "," + addKey;
                    }
                    sLowerSavedAddList += addKey+",";
                }

                // codes without the prefix, handed to the database helper
                String sRealStock= sStock.replaceAll("\\"+StockListDialog.stockPrefix,"");
                // The line above puts a backslash before the prefix, so the prefix's first
                // character is taken literally by the regex. Table-creation errors are ignored so
                // that the stock additions below still run.
                try{
                    Log.d("settingDialog.willCreateDB", "sStocks:" + sRealStock);
                    ((FullscreenMainActivity)context).dbHelper.createTables(sRealStock);
                }catch (Exception ignored){
                }

                // Splits the merged list, which now includes any appended contract keys, back into
                // single entries.
                String[] ss = sStock.split(",");
                for (int i = 0; i <ss.length ; i++) {
                    Log.d("settingDialog.check2add","reader.getListSttrin():"+reader.getListString() + ", ss[i]:" +ss[i]);
                    // An entry qualifies if it is unprefixed, or if it is prefixed and also among
                    // the saved contracts. A prefixed entry in "stocks" whose contract is no
                    // longer saved is therefore skipped. Entries the reader already lists are not
                    // added again.
                    if ((ss[i].startsWith(StockListDialog.stockPrefix) && sLowerSavedAddList.contains("," +ss[i]+ ",")) || (!ss[i].startsWith(StockListDialog.stockPrefix)) ){
                        if (!reader.iSCodeInList(ss[i])){
                            StockHttp.addStock(ss[i], context, this, reader, false);
                        }

                    }
                }
            }
            // Settings are reloaded only on this path; the empty-list branch returns before
            // reaching it.
            loadSettingsFromPrefs(pref);
        }catch (Exception e){
            Log.e("GetSavedStockList", String.valueOf(e));
        }
    }

    /**
     * Stores the display list under "stocks" as names joined by commas. It hands the same string
     * to the reader even when the write fails. A null list changes nothing.
     */
    public void saveStockList(List<Map<String, Object>> list){
        if (list==null)return;
        String sStock = joinStockNames(list);

        try{
            SharedPreferences pref = context.getSharedPreferences("user",  Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("stocks", sStock);
            edit.commit();
        }catch (Exception ignored){

        }
        ((FullscreenMainActivity)this.context).reader.setStocks(sStock);
    }

    /**
     * Returns true and replaces settings when a JSON snapshot exists for index. It returns false
     * for a null context, a null preferences object, an absent or empty entry, or any parse error,
     * and in those cases settings is left untouched.
     */
    public boolean loadModeSettings(Context context,int index){
        if (context == null) return false;

        try{
            SharedPreferences pref = context.getSharedPreferences("user",  Context.MODE_PRIVATE);
            if (pref==null){
                return false;
            }
            String saved = pref.getString(SettingsDialog.keySavedModePrefix +index, "");
            if ("".equals(saved)) return false;
            Gson gson = new Gson();
            ReadSettings tmp = gson.fromJson(saved,ReadSettings.class);
            settings = tmp;
            return true;

        }catch (Exception ignored){
        }
        return false;
    }

    /**
     * Packs every persisted field into a new Intent with no action. It also adds landscape under
     * silenceMode and the static dbVersion. saveAndNotify and toggleSetting pass this Intent to
     * the reader's setSettings, so its keys must stay in step with saveSettings.
     */
    public Intent toIntent(){
        Intent intent = new Intent();
        intent.putExtra(silenceMode, settings.landscape);
        intent.putExtra(keyWarnEnabled, settings.nightMode);
        intent.putExtra(keyShowStatusBar, settings.showStatusBar);
        intent.putExtra(keyKeepScreenOn, settings.keepScreenOn);
        intent.putExtra(keyReportTime, settings.volumeKeyTurn);
        intent.putExtra(keySoundAlert, settings.tapToTurn);
        intent.putExtra(keyRingtoneUri, settings.uri);
        intent.putExtra(keyReadName, settings.showProgress);
        intent.putExtra(keyNewHighLowAlert, settings.autoBrightness);
        intent.putExtra(keyReadHighLow, settings.useAnimation);
        intent.putExtra(keyReadBuySell, settings.showTitle);
        intent.putExtra(keyReadFuturesPrice, settings.paddingEnabled);
        intent.putExtra(keyReadPrice, settings.verticalText);
        intent.putExtra(keyReadChangePercent, settings.doubleTap);
        intent.putExtra(keyReadChange, settings.showBattery);
        intent.putExtra(keyReadVolume, settings.showTime);
        intent.putExtra(keyReadAmount, settings.hideCover);
        intent.putExtra(keyReadHolding, settings.boldText);
        intent.putExtra(keyEastMoneyNews, settings.smoothScroll);
        intent.putExtra(keySnowballNews, settings.highContrast);

        intent.putExtra(keyToggleSetting, settings.fontSizeIndex);
        intent.putExtra(keyPauseInterval, settings.lineSpacingIndex);
        intent.putExtra(keyExtraPasses, settings.pageTurnStyle);
        intent.putExtra(keyReadSpeed, settings.pageTurnSpeed);
        intent.putExtra(keyDbVersion, dbVersion);

        return intent;
    }

    /**
     * Joins, with commas, the text before the first "[" of each row's tv_name. For example, rows
     * "AAA[1]" and "BBB" build ",AAA,BBB" and then return "AAA,BBB". A null or empty list gives
     * "". A row without tv_name throws a NullPointerException.
     */
    public String joinStockNames(List<Map<String, Object>> list){
        if (list ==null) return "";
        String sStocks="";
        for (int i = 0; i <list.size() ; i++) {
            sStocks += "," + list.get(i).get("tv_name").toString().split("\\[")[0];
            Log.d("getStocks", list.get(i).get("tv_name").toString()+"|"+sStocks);
        }
        // Removes the single leading comma that the first row added.
        if (sStocks.length()>0)
            sStocks = sStocks.substring(sStocks.charAt(0) == ',' ? 1 : 0);
        Log.d("getStocks", sStocks);
        return sStocks;
    }

    /**
     * Flips the one display option chosen by the spinnerSort position, which is stored as
     * fontSizeIndex. It shows a toast with the new state and saves through saveAndNotify. Position
     * 0, and any value above 7, do nothing.
     */
    public void toggleSetting(Context context){
        switch (settings.fontSizeIndex){
            case 1://股票名称
                settings.showProgress = !settings.showProgress;
                Toast.makeText(context,"已"+(settings.showProgress?"打开":"关闭")+"股票名称",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                ((FullscreenMainActivity)context).reader.setSettings(toIntent());
                break;
            case 2://涨跌价格
                settings.showBattery = !settings.showBattery;
                Toast.makeText(context,"已"+(settings.showBattery?"打开":"关闭")+"涨跌价格",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                break;
            case 3://买一卖一
                settings.showTitle = !settings.showTitle;
                Toast.makeText(context,"已"+(settings.showTitle?"打开":"关闭")+"买一卖一",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                break;
            case 4://涨跌幅
                settings.doubleTap = !settings.doubleTap;
                Toast.makeText(context,"已"+(settings.doubleTap?"打开":"关闭")+"涨跌幅%",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                break;
            case 5://持仓信息
                settings.boldText = !settings.boldText;
                Toast.makeText(context,"已"+(settings.boldText?"打开":"关闭")+"持仓信息",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                break;
            case 6://报时
                settings.volumeKeyTurn = !settings.volumeKeyTurn;
                Toast.makeText(context,"已"+(settings.volumeKeyTurn?"打开":"关闭")+"每轮报时",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                break;
            case 7://股票名称
                settings.showProgress = !settings.showProgress;
                Toast.makeText(context,"已"+(settings.showProgress?"打开":"关闭")+"股票名称",Toast.LENGTH_LONG).show();
                saveAndNotify(context);
                break;
            default://无
                break;
        }
    }

    /**
     * Builds and shows the settings dialog. Each switch is set from settings before its listener
     * is attached, so setting the initial state does not trigger a save. After that, every change
     * writes one field and calls saveAndNotify at once, so the dialog needs no save step of its
     * own.
     */
    public void showSettingsDialog(Context context){
         this.context = context;

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.title_setting);
    View dilogview = LayoutInflater.from(context).inflate(R.layout.setting_readview, null);
    builder.setView(dilogview);
    Switch switchStatusBar = (Switch)dilogview.findViewById(R.id.swStatusBar);
    switchStatusBar.setChecked(settings.showStatusBar);
    switchStatusBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.showStatusBar = isChecked;
            saveAndNotify(context);
        }
    });
    // This switch drives nightMode, which is stored under keyWarnEnabled.
    Switch switchSilnce = (Switch)dilogview.findViewById(R.id.swNightMode);
    switchSilnce.setChecked(settings.nightMode);
    switchSilnce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.nightMode = isChecked;
            saveAndNotify(context);
        }
    });

    Switch swFullscreen = (Switch)dilogview.findViewById(R.id.swFullscreen);
    swFullscreen.setChecked(settings.fullScreen);
    swFullscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.fullScreen = isChecked;
            saveAndNotify(context);
        }
    });

    Switch swScreenOn = (Switch)dilogview.findViewById(R.id.swScreenOn);
    swScreenOn.setChecked(settings.keepScreenOn);
    swScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.keepScreenOn = isChecked;
                saveAndNotify(context);
        }
    });

    Switch swTapToTurn = (Switch)dilogview.findViewById(R.id.swTapToTurn);
    swTapToTurn.setChecked(settings.tapToTurn);
    swTapToTurn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.tapToTurn = isChecked;
            saveAndNotify(context);
        }
    });
    Switch swVolumeKeyTurn = (Switch)dilogview.findViewById(R.id.swVolumeKeyTurn);
    swVolumeKeyTurn.setChecked(settings.volumeKeyTurn);
    swVolumeKeyTurn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.volumeKeyTurn = isChecked;
            saveAndNotify(context);
        }
    });

    Switch swShowProgress = (Switch)dilogview.findViewById(R.id.swShowProgress);
    swShowProgress.setChecked(settings.showProgress);
    swShowProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.showProgress = isChecked;
            saveAndNotify(context);
        }
    });
    Switch swAutoBrightness = (Switch)dilogview.findViewById(R.id.swAutoBrightness);
    swAutoBrightness.setChecked(settings.autoBrightness);
    swAutoBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.autoBrightness = isChecked;
            saveAndNotify(context);
        }
    });
    Switch swUseAnimation = (Switch)dilogview.findViewById(R.id.swUseAnimation);
    swUseAnimation.setChecked(settings.useAnimation);
    swUseAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.useAnimation = isChecked;
            saveAndNotify(context);
        }
    });
    Switch switchShowTitle = (Switch)dilogview.findViewById(R.id.switchShowTitle);
    switchShowTitle.setChecked(settings.showTitle);
    switchShowTitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.showTitle = isChecked;
            saveAndNotify(context);
        }
    });
    Switch switchPaddingEnabled = (Switch)dilogview.findViewById(R.id.switchPaddingEnabled);
    switchPaddingEnabled.setChecked(settings.paddingEnabled);
    switchPaddingEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.paddingEnabled = isChecked;
            saveAndNotify(context);
        }
    });
    Switch switchVericalText = (Switch)dilogview.findViewById(R.id.switchVericalText);
    switchVericalText.setChecked(settings.verticalText);
    switchVericalText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.verticalText = isChecked;
            saveAndNotify(context);
        }
    });

    Switch switchDoubleTapEnabled = (Switch)dilogview.findViewById(R.id.switchDoubleTapEnabled);
    switchDoubleTapEnabled.setChecked(settings.doubleTap);
    switchDoubleTapEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.doubleTap = isChecked;
            saveAndNotify(context);
        }
    });

    Switch swShowBattery = (Switch)dilogview.findViewById(R.id.swShowBattery);
    swShowBattery.setChecked(settings.showBattery);
    swShowBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.showBattery = isChecked;
            saveAndNotify(context);
        }
    });

    Switch swShowTime = (Switch)dilogview.findViewById(R.id.swShowTime);
    swShowTime.setChecked(settings.showTime);
    swShowTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.showTime = isChecked;
            saveAndNotify(context);
        }
    });

    Switch swHideCover = (Switch)dilogview.findViewById(R.id.swHideCover);
    swHideCover.setChecked(settings.hideCover);
    swHideCover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.hideCover = isChecked;
            saveAndNotify(context);
        }
    });
    Switch swBoldText = (Switch)dilogview.findViewById(R.id.swBoldText);
    swBoldText.setChecked(settings.boldText);
    swBoldText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.boldText = isChecked;
            saveAndNotify(context);
        }
    });

    // On the UI thread, asks the activity to call its JS object with "goSetTimer", then closes
    // this dialog. dialog is already set at that point, because clicks can only arrive after
    // builder.show() has returned.
    TextView tv_setTimer = (TextView)dilogview.findViewById(R.id.tv_setTimer);
    tv_setTimer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((FullscreenMainActivity)SettingsDialog.this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((FullscreenMainActivity) SettingsDialog.this.context).callJsObject("goSetTimer", "");
                    dialog.cancel();
                }
            });

        }
    });
    // Opens the system ringtone picker and preselects the stored uri when there is one. The choice
    // returns to the activity's onActivityResult under request code 1001, not to this class.
    TextView tv_selectRing = (TextView)dilogview.findViewById(R.id.tv_selectNotifyRinging);
    tv_selectRing.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置通知铃声");
            if(!TextUtils.isEmpty(settings.uri)){
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(settings.uri));
            }

            ((FullscreenMainActivity)SettingsDialog.this.context).startActivityForResult(intent,1001);




        }
    });

    // The three spinners store their selected position as an index, so each list in the layout
    // must keep its order for stored indices to keep their meaning. spinnerSort's index also picks
    // which option toggleSetting flips.
    AppCompatSpinner spinnerSort = (AppCompatSpinner)dilogview.findViewById(R.id.spinnerSort);
    spinnerSort.setSelection(settings.fontSizeIndex);
    spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            settings.fontSizeIndex = position;
            saveAndNotify(context);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    });

    // The position chosen here is stored as lineSpacingIndex, which the mode presets also set (5
    // or 7).
    AppCompatSpinner spinnerSpeed = (AppCompatSpinner)dilogview.findViewById(R.id.spinnerSpeed);
    spinnerSpeed.setSelection(settings.lineSpacingIndex);
    spinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            settings.lineSpacingIndex = position;
            saveAndNotify(context);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    });
    // The position chosen here is stored as pageTurnStyle, which defaults to 1 and which the
    // presets set to 0 for mode 1 and 1 for modes 2 to 5.
    AppCompatSpinner spinnerRange = (AppCompatSpinner)dilogview.findViewById(R.id.spinnerRange);
    spinnerRange.setSelection(settings.pageTurnStyle);
    spinnerRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            settings.pageTurnStyle = position;
            saveAndNotify(context);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    });

    switchDoubleTapEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.doubleTap = isChecked;
            saveAndNotify(context);
        }
    });

    swShowBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settings.showBattery = isChecked;
            saveAndNotify(context);
        }
    });

    // Changes are already saved by the time this button is pressed. Its handler is empty, and
    // AlertDialog closes the dialog on its own after the click.
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    });
    // Keeps the shown dialog so the timer click can cancel it.
    dialog = builder.show();
    }
}
