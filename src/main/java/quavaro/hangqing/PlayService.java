/*
 * Reads a list of market quotes aloud from an Android foreground service, one code after another
 * in a loop. readNext picks a position in the comma-separated stockCodes, startRead and fetchQuote
 * fetch that quote on an AsyncTask, and a build*Text method turns the response fields into spoken
 * text plus a notification line. When an utterance ends, onSpeechDone uses the utterance's flag to
 * choose whether to follow with extra detail, comments, chart patterns or news, and otherwise
 * calls readNext again. At the end of the list the loop either starts over or runs a one-second
 * PauseTask countdown, which also polls for rapid price moves through readWave and handleWaveData.
 * currentCode, currentIndex, reading and the pause and wave fields are shared by all of these
 * paths, and a separate RxJava interval subscription serves the AbsWorkService callbacks.
 */
package quavaro.hangqing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.Headset.HeadsetPlugReceiver;
import quavaro.hangqing.Headset.HeadsetStopCallback;
import quavaro.hangqing.Info.IFetchHtml;
import quavaro.hangqing.Info.Info;
import quavaro.hangqing.Info.InfoFetch;
import quavaro.hangqing.KeepAlive.work.AbsWorkService;
import quavaro.hangqing.PriceAlert.PriceData;
import quavaro.hangqing.device.AppUtil;
import quavaro.hangqing.device.SoundPlayer;
import quavaro.hangqing.device.Speaker;
import quavaro.hangqing.filter.CodeFilter;
import quavaro.hangqing.future.Contract;
import quavaro.hangqing.future.gridAdapter;
import quavaro.hangqing.market.MarketResolver;
import quavaro.hangqing.pattern.PatternSearch;
import quavaro.hangqing.quote.FuturesQuoteParser;
import quavaro.hangqing.quote.QuoteFields;
import quavaro.hangqing.settings.ReadSettings;
import quavaro.hangqing.settings.SettingsDialog;
import quavaro.hangqing.stocklist.StockListDialog;
import quavaro.hangqing.storage.PriceDbHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.Document;

/**
 * The headset callback StopReadFromHeadset ends the reading loop, and the IFetchHtml callbacks
 * doExam and doExamSnowball receive fetched news that onSpeechDone later reads out.
 */
public class PlayService extends AbsWorkService implements HeadsetStopCallback, IFetchHtml {
    // 为true时每次都提示新高新低
    public static boolean alwaysAlert = false;

    // 初始化
    ReadSettings settings = new ReadSettings();
    // 新闻
    List<Info> infoList = new ArrayList<Info>();
    /**
     * Filled by doExamSnowball and read by onSpeechDone when settings.highContrast is on. A list
     * holding only one empty placeholder has size 1, which onSpeechDone's size > 1 test treats as
     * no news.
     */
    List<Info> snowballInfo = new ArrayList<Info>();

    //耳机事件接受者
    HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver();

    /**
     * setCurrStock gets a label and a price text, and setInfo gets a news list tagged with the key
     * passed by doExam(Document) or doExamSnowball.
     */
    public interface StockCallback {
        public void setCurrStock(String sName, String sPrice);
        public void setInfo(String sType, List<Info> sInfo);
    }

    private StockCallback stockCallback = null; //当前股票的代码和价格
    private FullscreenMainActivity activity = null;

    /**
     * Comma-separated codes that readNext splits on every call. findNextIndex returns an index
     * into activity.reader.list that readNext then uses on this array, so both must hold the same
     * codes in the same order; refreshStockCodes keeps them aligned by building this string from
     * reader.list.
     */
    String stockCodes = "sh600001,sz000001";

    private PlayBinder binder = new PlayBinder();

    /**
     * onBind(Intent) returns this binder, so a bound activity can call the service's public
     * methods directly.
     */
    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    /**
     * The AbsWorkService variant returns a Messenger binder whose Handler is tied to the looper of
     * the calling thread.
     */
    @Override
    public IBinder onBind(Intent intent, Void v) {
        return new Messenger(new Handler()).getBinder();
    }

    /**
     * reading keeps the loop going: onSpeechDone and the end-of-list branch of readNext only
     * continue while it is true. stopped is set by StopReadFromHeadset, and while it stays set
     * readNext returns at once.
     */
    public boolean reading = false;
    public boolean stopped = false;
    /**
     * An empty currentCode tells readNext to start from the first readable entry rather than
     * advance from the current one.
     */
    private String currentCode = "";
    /**
     * readNext matches both the code and this index, so a code that appears twice in the list is
     * advanced from the right position.
     */
    private int currentIndex = 0;

    /**
     * onCreate ORs in FLAG_IMMUTABLE on API 23 and up; every PendingIntent built here uses these
     * flags.
     */
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * While true and a code is current, readNext reads the same code again instead of advancing;
     * nothing in readNext clears it.
     */
    public boolean restartRead = false;

    public NotifyReceiver notifyReceiver = null;
    private Speaker speaker;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * onCreate and showNotification both create a channel with this id, and creating a channel
     * whose id already exists does not add a second one.
     */
    public String channelId = "quavaro.hangqing";
    /**
     * Built once by showNotification on API 24 and up; later calls only change its text.
     */
    public RemoteViews remoteViews = null;

    /**
     * The interval subscription from startWork; isWorkRunning reports true while it is not
     * disposed.
     */
    private Disposable workDisposable;
    /**
     * Wall-clock seconds of the last saveData call.
     */
    private long lastSaveTime;

    /**
     * Both a finished and an interrupted utterance go to onSpeechDone; the flag chain moves on
     * from there only while reading.
     */
    public final UtteranceProgressListener speechListener =
            new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                }

                // 语音读完后调用
                @Override
                public void onDone(final String s) {
                    // onSpeechDone treats the received id as the flag of the finished utterance,
                    // for example a quote code, "Tech1" or "Info".
                    PlayService.this.onSpeechDone(s);
                }

                // An error does not call onSpeechDone, so the reading chain does not move on from
                // an utterance that fails.
                @Override
                public void onError(String s) {
                }

                @Override
                public void onStop(String s, boolean b) {
                    PlayService.this.onSpeechDone(s);
                }

            };

    /**
     * Keeps the code and its position in step; i must be a valid index into codes.
     */
    private void setCurrent(String[] codes, int i) {
        currentCode = codes[i]; currentIndex = i;
    }

    /**
     * Maps the stored interval choice to seconds: styles 1 to 3 give 5, 10 and 15, and 4 to 10
     * give the fixed values below. Any other value gives 0, which readNext treats as no pause and
     * starts the next pass at once.
     */
    private int getPauseSeconds(int workStyle){
        switch (workStyle) {
            case 1:
            case 2:
            case 3:
                return 5 * workStyle;
            case 4: //30s
                return 30;
            case 5: //1min
                return 60;
            case 6: //2min
                return 120;
            case 7: //5min
                return 300;
            case 8: //10min
                return 600;
            case 9: //20min
                return 1200;
            case 10: //30min
                return 1800;
            default: //0 stop
                return 0;
        }

    }

    /**
     * The log line appears only when at least 3 seconds have passed since the previous call, and
     * lastSaveTime is updated on every call. Example: calls at t=0, 2 and 4 log only at 0, because
     * at t=4 the gap to the call at t=2 is 2 seconds.
     */
    private void saveData() {
        long now = System.currentTimeMillis() / 1000L;
        if (Math.abs(lastSaveTime - now) >= 3L) {
            Log.d("wsh-daemon", "保存数据到磁盘。");
        }
        lastSaveTime = now;
    }

    /**
     * stopped is set before stopAll, so any readNext that fires later returns at once. The
     * screen's countdown is reset to 0 and the page is told to show its play button.
     */
    @Override
    public void StopReadFromHeadset() {
        stopped = true;
        reading = false;
        Log.d("PlayService.StopReadFromHeadset", "bOnRead after:" + reading);
        stopAll();
        if (activity != null) activity.setCountDown("0");
        if (activity != null) activity.helpCallJsText("showPlayBtn", "");
    }

    @Override
    public Boolean isWorkRunning() {
        return workDisposable != null && !workDisposable.isDisposed();
    }

    /**
     * Reads a static flag kept on the main activity class.
     */
    @Override
    public Boolean canStartWork() {
        Log.d("daemo", "FMA.isCanStartWorkService;" + FullscreenMainActivity.isCanStartWorkService);
        return FullscreenMainActivity.isCanStartWorkService;
    }

    @Override
    public void onServiceKilled() {
        saveData();
        Log.d("wsh-daemon", "onServiceKilled --- 保存数据到磁盘");
    }

    /**
     * Observable.interval runs on RxJava's computation scheduler and emits 0, 1, 2 and so on every
     * 3 seconds. doOnDispose makes stopWork's dispose also run saveData.
     */
    @Override
    public void startWork() {
        Log.d("wsh-daemon", "检查磁盘中是否有上次销毁时保存的数据");
        workDisposable = Observable.interval(3L, TimeUnit.SECONDS).doOnDispose(new Action() {
            @Override
            public void run() {
                Log.d("wsh-daemon", " -- doOnDispose ---  取消订阅 .... ");
                PlayService.this.saveData();
            }
        }).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long count) {
                Log.d("wsh-daemon", "每 3 秒采集一次数据... count = " + count);
                // Every 18th tick after the first (about 54 s) runs saveData; at count 18 the
                // logged saveCount is 0, and at 36 it is 1.
                if (count > 0L && count % 18L == 0L) {
                    PlayService.this.saveData();
                    Log.d("wsh-daemon", "   采集数据  saveCount = " + (count / 18L - 1L));
                }
            }
        });
    }

    /**
     * saveData runs even when no subscription was active.
     */
    @Override
    public void stopWork() {
        if (workDisposable != null && !workDisposable.isDisposed()) {
            workDisposable.dispose();
        }
        saveData();
    }

    // ******* 播放语音通用处理 ******************************************************** //
    public boolean initSpeaker(String speaker, String speed, String path) {
        // Each call replaces the Speaker, and onStartCommand calls this on every start command;
        // the method always returns true.
        this.speaker = new Speaker(this);
        return true;
    }

    /**
     * Applies the rate to the current speaker if one exists, then stores it as
     * settings.pageTurnSpeed and saves the settings using the bound activity.
     */
    public void setSpeed(int speed) {
        if (speaker != null) speaker.setSpeechRate(speed);
        Log.d("ps.setSpeed", "speed is:" + speed);
        settings.pageTurnSpeed = speed;
        SettingsDialog.saveSettings(activity, settings);
    }

    /**
     * Loads into the same settings object the text builders read, so the next quote read uses the
     * new values.
     */
    public void applySettings(Intent data){
        settings.loadFromIntent(data);
    }

    /**
     * The activity must not be null. Restoring the reader list here gives findNextIndex and
     * refreshStockCodes a list to work from.
     */
    public void bind(StockCallback callback, FullscreenMainActivity _activity) {
        this.stockCallback = callback;
        this.activity = _activity;
        if (activity.reader.list == null) activity.settingDialog.restoreStockList(activity.reader);
    }

    /**
     * @param id 股票代码
     */
    private static void updateCurrStock(String stock, PlayService ps, String id) {
        // Only a callback whose class simple name is StockReader is updated. The label prefix is
        // tested in order: futures prefix, ETF, HK, then currency, index or stock. Example: a code
        // that is neither a foreign quote nor a stock code gets "INDEX,<code>". The raw response
        // is passed as the price.
        if (ps.stockCallback.getClass().getSimpleName().equals("StockReader")) {
            if (id.startsWith(StockListDialog.stockPrefix)){
                ps.stockCallback.setCurrStock("FUTURE," + id, stock);
            } else if (MarketResolver.isEtf(id)) {
                ps.stockCallback.setCurrStock("ETF," + id, stock);
            } else if (StockHttp.isHkStock(id)) {
                ps.stockCallback.setCurrStock("HK," + id, stock);
            } else {
                ps.stockCallback.setCurrStock((QuoteFields.isForeignQuote(id) ? "CURRENCY" : !StockHttp.isStockCode(id) ? "INDEX" : "STOCK") + "," + id, stock);

            }
        }
    }

    // ****** A股播放文本处理 ******************************************************** //
    /**
     * @param stock 需要播放的股票
     * @return 播放的文字
     */
    private String buildQuoteText(String sStockCode, String stock) {
        // Reads an A-share response of the form name=\"f0,f1,...\": res[0] is the name, res[2] the
        // previous close, res[3] the price, res[4] and res[5] the high and low, res[8] the volume,
        // res[10]/res[11] and res[20]/res[21] the first bid and ask volume and price. res[30] and
        // res[31] are joined with a space for the price store.
        String text = stock;
        // ETFs and fund codes get three decimals; all other codes get two.
        final String sFormat =
                MarketResolver.isEtf(sStockCode) ? "%.3f" : !StockHttp.isFundCode(sStockCode) ? "%.2f" : "%.3f";
        // A body after '=' that is shorter than 10 characters returns a fixed error text, and a
        // response without '=' is returned unchanged.
        final String[] parts = stock.split("=");

        try {
            if (parts.length > 1) {
                if (parts[1].length() < 10)  return "有错误!";

                // 拆分成数组
                final String[] res = parts[1].split(",");

                // Each read stores the price and asks for a rapid-move note in mode 0. A non-empty
                // note is placed at the front of the spoken text.
                PriceDbHelper.insertPrice(this, sStockCode, res[3], res[30] + " " + res[31]);
                final String sNote = PriceDbHelper.checkRapidMove(this, sStockCode, res[0], Float.parseFloat(res[3]), res[30] + " " + res[31], 0);

                // The direction word is chosen from the signed change before it is made absolute,
                // and signedChange is kept for the arrows and the percent word.
                Double prevClose = Double.parseDouble(res[2]);
                Double change = Double.parseDouble(res[3]) - prevClose; // 涨跌额
                String sChangePrice = change > 0 ? "涨" : "跌";
                double signedChange = change;
                // After abs, a change is worded by size. Three-decimal codes always use sFormat.
                // Below 0.1 it is spoken as whole fen, so 0.07 gives "7分". Below 1 the digits are
                // cut from the decimal text, so 0.25 gives "0.2500" and then "2角5分". Above 1 it is
                // formatted with sFormat plus "元".
                change = Math.abs(change);

                // 朗读涨跌文件
                if (sFormat == "%.3f") sChangePrice += String.format(sFormat, change);
                else if (change < 0.1 && change > 0) sChangePrice += String.format("%.0f", change * 100) + "分";
                else if (change < 1 && change > 0) sChangePrice += (change + "00").substring(2, 3) + "角" + (change + "00").substring(3, 4) + "分";
                else if (change > 1 && change > 0) sChangePrice += String.format(sFormat, change) + "元";

                // A zero change drops the amount entirely.
                if (change == 0) sChangePrice = "";

                // A change above 5% of the previous close is marked "大"; for example, a previous
                // close of 10 with a change of 0.6 is 6%. The leading Chinese comma is added in
                // both cases.
                if ((change / prevClose) > 0.05) sChangePrice = "，大" + sChangePrice; else sChangePrice = "，" + sChangePrice;
                if (!this.settings.showBattery) sChangePrice = "";

                // When autoBrightness is on, the day's high and low are compared with the pair
                // stored in lastPriceMap for this code. A higher high or a lower low, or any read
                // while alwaysAlert is set, adds a "new" note and plays a sound. The first
                // sighting of a code only stores the pair.
                String newHighNote = "";
                String newLowNote = "";
                String highPrice = "高" + String.format(sFormat, (Double.parseDouble(res[4]))) + ",";
                String lowPrice = "低" + String.format(sFormat, (Double.parseDouble(res[5]))) + ",";
                if (settings.autoBrightness) {
                    if (lastPriceMap.containsKey(sStockCode)) {
                        final String[] vals = lastPriceMap.get(sStockCode).split(",");
                        if (alwaysAlert || Double.parseDouble(res[4]) > Double.parseDouble(vals[0])) {
                            newHighNote = ";新" + highPrice; SoundPlayer.playSound(activity, "");
                        }
                        if (alwaysAlert || Double.parseDouble(res[5]) < Double.parseDouble(vals[1])) {
                            newLowNote = ";新" + lowPrice; SoundPlayer.playSound(activity, "");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            lastPriceMap.replace(sStockCode, res[4] + "," + res[5]);
                        }
                    } else {
                        lastPriceMap.put(sStockCode, res[4] + "," + res[5]);
                    }

                }

                // 设置股票名称、价格、涨跌
                if (!settings.useAnimation) { lowPrice = ""; highPrice = ""; }
                // The percent is the absolute change over the previous close times 100, so 0.25 on
                // 10.00 gives "2.50%"; the sign word comes from signedChange.
                String sChangePer = "," + (signedChange > 0 ? "涨" : "跌") + String.format(sFormat, change / Double.parseDouble(res[2]) * 100) + "%";
                if (!this.settings.doubleTap) sChangePer = "";

                // 买一、卖一的委托价格和委托量
                String sStockBuy = ",买一" + res[11] + "元," + String.format("%.0f", Double.parseDouble(res[10]) / 100) + "手";
                // The ask text is appended to the bid text, so turning showTitle off removes both.
                // Volumes are divided by 100 to give lots.
                String sStockSell = sStockBuy + ",卖一" + res[21] + "元," + String.format("%.0f", Double.parseDouble(res[20]) / 100) + "手";
                if (!this.settings.showTitle) sStockSell = "";

                // 设置总量及金额
                String sStockTotal = ",成交量" + String.format("%.0f", Double.parseDouble(res[8]) / 100) + "手";
                // When showTime is off, the volume is dropped.
                if (!this.settings.showTime) sStockTotal = "";

                String sStockAmount = ",成交额" + String.format("%.0f", Double.parseDouble(res[9])) + "元";

                // 显示在浮动框
                showNotification(res[0].replace("\"", "") + String.format(sFormat, Double.parseDouble(res[3])) + "元" + (signedChange > 0 ? "↑" : "↓") + sChangePrice.replace("，", "") + sChangePer, "");

                // 现价
                String sCurrPrice = String.format(sFormat, Double.parseDouble(res[3])) + ",";
                // The spoken order is: rapid-move note, name (if showProgress is on), price,
                // change, percent, new high and low notes, high, low, volume, then bid and ask.
                // Each flag that is off leaves its part empty.
                if (!this.settings.verticalText) sCurrPrice = "";

                // 要输出的文字
                text = sNote + (this.settings.showProgress ? res[0] : "") + "," + sCurrPrice + sChangePrice +
                        sChangePer + newHighNote + newLowNote + highPrice + lowPrice + sStockTotal + sStockSell;
            }
        } catch (Exception e) {
            // Any bad index or unparsable number replaces the whole text with the localized error
            // string.
            text = getString(R.string.Err);
        }
        return text;
    }


    // ****** 港股股票播放文本处理 *************************************************** //
    private String buildHkText(String sStockCode, String stock) {
        // Reads an HK response: res[1] is the name, res[3] the previous close, res[4] and res[5]
        // the high and low, res[6] the price, res[7] the change, res[8] the percent and res[12]
        // the volume. The change comes from the feed rather than being computed, and every price
        // uses three decimals.
        String text = stock;

        Log.d("getSpeakTextHK", sStockCode + "|" + stock);
        final String[] parts = stock.split("=");
        String res[] = null;

        try {
            if (parts.length > 1) {
                if (parts[1].length() < 10)  return "有错误!";

                // 拆分成数组
                res = parts[1].split(",");
                String sStockName = res[1];
                Double prevClose = Double.parseDouble(res[3]);

                String sStockCurrY = "";
                // 涨跌额
                Double dPrice = Double.parseDouble(res[7]);
                // The change is worded with the same fen and jiao rules as buildQuoteText, except
                // that amounts above 1 always use three decimals.
                String sUpDown = dPrice > 0 ? "涨" : "跌";

                double signedChange = dPrice;
                dPrice = Math.abs(dPrice);
                if (dPrice < 0.1 && dPrice > 0) sUpDown += String.format("%.0f", dPrice * 100) + "分";
                else if (dPrice < 1 && dPrice > 0) sUpDown += (dPrice + "00").substring(2, 3) + "角" + (dPrice + "00").substring(3, 4) + "分";
                else if (dPrice > 1 && dPrice > 0) sUpDown += String.format("%.3f", dPrice) + "元";

                if (dPrice == 0) sUpDown = "";
                // A change above 5% of the previous close gets the "大" mark, the same as in the
                // A-share text.
                if ((dPrice / prevClose) > 0.05) sUpDown = "，大" + sUpDown; else sUpDown = "，" + sUpDown;
                if ((!this.settings.showBattery)) sUpDown = "";

                // 拼接百分比
                String sChangePer = "";
                String sStockDayH = "高：" + String.format("%.3f", (Double.parseDouble(res[4]))) + ",";
                String sStockDayL = "低：" + String.format("%.3f", (Double.parseDouble(res[5]))) + ",";

                if (!this.settings.useAnimation) { sStockDayH = ""; sStockDayL = ""; }
                // The feed's percent text is used as it is, with any minus sign removed; the
                // direction word comes from the signed change.
                sChangePer = "," + (signedChange > 0 ? "涨" : "跌") + res[8].replace("-", "") + "%";

                if (!this.settings.doubleTap) sChangePer = "";
                String sStockTotal = ",成交";
                // The feed volume is divided by 100 and rounded to whole lots.
                sStockTotal += String.format("%.0f", Double.parseDouble(res[12]) / 100) + "手";

                if (!this.settings.showTime) sStockTotal = "";

                showNotification(res[1].replace("\"", "") +
                        String.format("%.3f", Double.parseDouble(res[6])) + "元" +
                        (signedChange > 0 ? "↑" : "↓") + sUpDown.replace("，", "") +
                         sChangePer, "");

                // 现价
                String sStockCurrP = String.format("%.3f", Double.parseDouble(res[6])) + "元" + ",";
                if (!this.settings.verticalText) sStockCurrP = "";

                // When showProgress is off, the name is left out but its separating comma stays.
                if (!this.settings.showProgress) sStockName = "";
                text = sStockCurrY + sStockName + "," + sStockCurrP + sUpDown + sChangePer + sStockDayH + sStockDayL + sStockTotal;
            }

        } catch (Exception e) {
            text = getString(R.string.Err);
        }
        return text;
    }



    /**
     * Maps each code to its last seen "high,low" pair. It is held only in memory, so it starts
     * empty with every new service instance.
     */
    Map<String, String> lastPriceMap = new HashMap<String, String>(); //记录最新的最高最低价格

    /**
     * Parses a rapid-move poll result. The code is taken from the response prefix by removing "var
     * hq_str_" and "nf_". When checkRapidMove, called in mode 1, returns a note, the code and the
     * note are stored and wavePending is set, and PauseTask speaks it on its next tick. Parse
     * errors are printed and otherwise ignored.
     */
    private void handleWaveData(String stock) {
        if (TextUtils.isEmpty(stock)) return;
        String[] parts = stock.split("=");
        if (parts.length > 1) {
            if (parts[1].length() < 10) return;
        } else {
            return;
        }
        try {

            final String[] fields = parts[1].split(",");

            String stockCode = parts[0].replace("var hq_str_", "").replace("nf_", "");
            String note = PriceDbHelper.checkRapidMove(PlayService.this, stockCode, fields[0], Float.parseFloat(fields[3]), fields[30] + " " + fields[31], 1);
            // An empty note means no rapid move, so the pending state is left unchanged.
            if (note.equals("")) return;

            waveCode = stockCode;
            wavePending = true;
            pendingWaveText = note;
            Log.d("GetWaves", note);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取行情并检测异动
     */
    private static class WaveTask extends AsyncTask<String, Void, String> {
        /**
         * The weak reference lets a fetch that finishes after the service is gone be dropped
         * instead of keeping the service alive.
         */
        private WeakReference<PlayService> serviceRef;

        WaveTask(PlayService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected String doInBackground(String... strings) {
            return StockHttp.fetchText(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("PlayService", ".GetWaveTask.onPostExecute," + s);

            final PlayService service = serviceRef.get();
            // onPostExecute runs on the main thread, so handleWaveData sets the wave fields from
            // there while PauseTask reads them on its timer thread.
            if (service == null) return;

            service.handleWaveData(s);
        }
    }

    /**
     * Only stock codes are polled, and only while the network is connected; other codes return
     * without any request.
     */
    public void readWave(String stockCode) {
        Log.d("PlayService", "GetStockWave");
        if (!StockHttp.isStockCode(stockCode)) return; //非股票则退出
        if (!StockHttp.isNetworkConnected(this)) return;

        final String stockURL = "https://hq.sinajs.cn/list=" + stockCode; // 取股市信息
        new PlayService.WaveTask(this).execute(stockURL);
    }

    /**
     * Patterns are loaded first. Futures, foreign quotes and special codes get a single empty
     * placeholder in both news lists, so onSpeechDone finds no news. For other codes each list is
     * either fetched (if its setting is on), and replaced later by the doExam callbacks, or reset
     * to the placeholder.
     */
    private void loadInfo(String stockCode) {
        loadPatterns(stockCode);

        if (stockCode.startsWith(StockListDialog.stockPrefix) || QuoteFields.isForeignQuote(stockCode) || CodeFilter.isSpecialCode(stockCode)) {
            //期货、外汇等无新闻
            snowballInfo.clear(); snowballInfo.add(Info.createEmptyInfo());
            infoList.clear(); infoList.add(Info.createEmptyInfo());
        } else {
            if (this.settings.smoothScroll) {
                InfoFetch.fetch(stockCode, this);
            } else {
                infoList.clear();
                infoList.add(Info.createEmptyInfo());
            }

            if (this.settings.highContrast) {
                InfoFetch.fetchSnowball(stockCode, this);
            } else {
                snowballInfo.clear();
                snowballInfo.add(Info.createEmptyInfo());
            }
        }

        // commentList becomes just the code as an owner tag; onSpeechDone speaks the entries after
        // index 0 only while that tag equals currentCode.
        commentList.clear();
        commentList.add(stockCode);
    }

    /**
     * Index 0 holds the code as an owner tag, and onSpeechDone reads the entries after it, taking
     * the text before " - " as the pattern name.
     */
    private void loadPatterns(String stockCode) {
        patternList.clear();
        patternList.add(stockCode);
        PatternSearch.searchSymbol(this, patternList, stockCode, "900", true);
    }

    /**
     * Builds speech for foreign quotes using the QuoteFields helpers for the change, the percent
     * and the last price; res[6] and res[7] are the high and low, res[8] the price shown, and
     * res[9] the name. Every value uses four decimals, so a change of -0.0123 becomes "跌0.0123，".
     */
    private String buildCurrencyText(String stock) {
        String text = stock;
        String sEmpty = "";

        final String[] parts = stock.split("=");
        String res[] = null;

        try {
            if (parts.length > 1) {
                if (parts[1].length() < 10) return "有错误!";

                // Tracked futures symbols go to buildFuturesText, which has no try block of its
                // own; its parse errors are caught by this method's catch.
                String stockCode = parts[0].replace("var hq_str_", "");
                //期货行情
                if (FuturesQuoteParser.isTrackedSymbol(stockCode))  return buildFuturesText(stock);

                // 拆分成数组
                res = parts[1].split(",");

                // A parse failure here, or a missing field, ends in the catch block and returns
                // the localized error text.
                double dUpDown = Double.parseDouble(QuoteFields.getPriceChange(parts[1]));

                String sUpDown = dUpDown > 0 ? "涨" : "跌";
                double dAbs = Math.abs(dUpDown);
                sUpDown = sUpDown + String.format("%.4f", dAbs) + "，";

                String sChangePer = QuoteFields.getPriceChangePercent(parts[1]) + "%,";
                // A zero change drops the amount but keeps the percent text.
                sUpDown = dAbs == 0 ? "" : sUpDown;

                // 现价
                String sStockCurrP = QuoteFields.getLastPrice(parts[1]);
                String sStockDayH = ",高：" + String.format("%.4f", (Double.parseDouble(res[6]))) + ",";
                String sStockDayL = ",低：" + String.format("%.4f", (Double.parseDouble(res[7]))) + ",";

                if (!this.settings.useAnimation) { sStockDayH = ""; sStockDayL = ""; }

                String sChangeText = "," + (dUpDown > 0 ? "涨" : "跌") + sChangePer;
                if (!this.settings.doubleTap) sChangeText = "";

                // The callback gets the name and a compact line such as price, arrow and percent,
                // with the commas removed from the percent.
                if (stockCallback != null) {
                    stockCallback.setCurrStock(res[9], String.format("%.4f", Double.parseDouble(res[8])) + "元" + (dUpDown > 0 ? "↑" : "↓") + sChangePer.replace(",", ""));
                }
                showNotification(res[9].replace("\"", "") +
                        String.format("%.4f", Double.parseDouble(res[8])) + "元" + (dUpDown > 0 ? "↑" : "↓") + sUpDown.replace("，", "") +
                        "," + sChangePer, "");

                // 要播报的文字
                text = (this.settings.showProgress ? res[9] : sEmpty) + "。" + sStockCurrP + sUpDown + sChangeText + sStockDayH + sStockDayL;
            }

        } catch (Exception e) {
            text = getString(R.string.Err);
        }
        return text;
    }

    /**
     * Builds futures speech with three decimals. The FuturesQuoteParser values are used for the
     * change, the percent, the product name and the price, and res[4] and res[5] give the high and
     * low.
     */
    private String buildFuturesText(String stock) {
        String text = stock;
        final String[] parts = stock.split("=");
        if (parts.length > 1) {
            if (parts[1].length() < 10) return "有错误!";
            // 拆分成数组
            final String[] res = parts[1].split(",");

            // Exceptions are not caught here; when called from buildCurrencyText, that caller's
            // catch turns them into the error text.
            double dUpDown = Double.parseDouble(FuturesQuoteParser.getPriceChange(parts[1]));

            String sUpDown = dUpDown > 0 ? "涨" : "跌";
            double dAbs = Math.abs(dUpDown);
            sUpDown = sUpDown + String.format("%.3f", dAbs) + "，";
            String sChangePer = FuturesQuoteParser.getPriceChangePercent(parts[1]) + "%,";
            if (dAbs == 0) sUpDown = "";

            // 现价
            String sCurr = FuturesQuoteParser.getSymbol(parts[1]);

            // 高低
            String sStockDayH = ",高：" + String.format("%.3f", (Double.parseDouble(res[4]))) + ",";
            // When useAnimation is off, both the high and the low are dropped.
            String sStockDayL = ",低：" + String.format("%.3f", (Double.parseDouble(res[5]))) + ",";

            if (!this.settings.useAnimation) {sStockDayL = ""; sStockDayH = "";}

            String sChangeText = "," + (dUpDown > 0 ? "涨" : "跌") + sChangePer;
            if (!this.settings.doubleTap) sChangeText = "";

            // The value from FuturesQuoteParser.getSymbol is parsed as the displayed price, so it
            // must be numeric or this throws.
            if (stockCallback != null) {
                stockCallback.setCurrStock(FuturesQuoteParser.getProductName(parts[1]), String.format("%.3f", Double.parseDouble(FuturesQuoteParser.getSymbol(parts[1]))) + "元" + (dUpDown > 0 ? "↑" : "↓") + sChangePer.replace(",", ""));
            }

            showNotification(
                    FuturesQuoteParser.getProductName(parts[1]) +
                            String.format("%.3f", Double.parseDouble(FuturesQuoteParser.getSymbol(parts[1]))) + "元" + (dUpDown > 0 ? "↑" : "↓")
                            + sUpDown.replace("，", "") + "," + sChangePer, "");

            // 要播报的文字
            text = FuturesQuoteParser.getProductName(parts[1]) +
                    "。" + sCurr + sUpDown + sChangeText + sStockDayH + sStockDayL;
        }
        return text;
    }


    // ****** 指数播报 ************************************************************* //
    private String buildIndexText(String stockPrice) {
        // Builds index speech. The change in points is spoken as the raw double text, so 12.5
        // gives "涨12.5点，"; the name, current level and percent come from the same comma fields.
        String text = stockPrice;

        final String[] parts = stockPrice.split("=");
        String res[] = null;

        try {
            if (parts.length > 1) {
                if (parts[1].length() < 10) return "有错误!";

                // 拆分成数组
                res = parts[1].split(",");

                // 涨跌点数
                double dUpDown = Double.parseDouble(res[2]);

                String sUpDown = dUpDown > 0 ? "涨" : "跌";
                double dAbs = Math.abs(dUpDown);

                // A zero change clears the amount, and further down showBattery off clears it too.
                sUpDown += dAbs + "点，";
                String sChangePer = res[3] + "%,";
                if (dAbs == 0) sUpDown = "";

                // 现价
                String sStockCurrY = String.format("%.2f", (Double.parseDouble(res[1]))) + ",";
                // verticalText controls the bare level near the start of the speech, and
                // useAnimation controls the "当前…点" form at the end.
                if (!this.settings.verticalText) sStockCurrY = "";

                // 现价
                String sStockCurrP = "当前" + String.format("%.2f", (Double.parseDouble(res[1]))) + "点,";
                if (!this.settings.useAnimation) sStockCurrP = "";

                if (!this.settings.showBattery) sUpDown = "";
                String sChangeText = "," + (dUpDown > 0 ? "涨" : "跌") + sChangePer;
                if (!this.settings.doubleTap) sChangeText = "";

                // The callback is updated before the notification, and both use the level with two
                // decimals, an arrow and the percent without its comma.
                if (stockCallback!=null) stockCallback.setCurrStock(res[0], String.format("%.2f", (Double.parseDouble(res[1]))) + "点" + (dUpDown>0 ? "↑" : "↓") + sChangePer.replace(",",""));
                showNotification(res[0].replace("\"", "") +
                                String.format("%.2f", (Double.parseDouble(res[1]))) + "点" + (dUpDown>0 ? "↑" : "↓") + sUpDown.replace("，","") + sChangePer, "");

                //res[0] 指数名称
                //res[1] 当前点数，res[2] 涨跌点数，res[3] 涨跌率
                text = (this.settings.showProgress ? res[0] : "") + "。" + sStockCurrY + sUpDown + sChangeText + sStockCurrP;
            }
        } catch (Exception e) {
            text = getString(R.string.Err);
        }
        return text;
    }

    /**
     * The pause list is searched for the whole code between its commas. A list entry whose text
     * after ']' is "false" is also treated as paused.
     */
    private boolean isPaused(String stockCode) {
        // The stored list is given a leading comma so its first entry can match. Example:
        // "sh600001,sz000001," becomes ",sh600001,sz000001,", which contains ",sz000001,". A
        // stored entry matches only when a comma follows it.
        if (activity != null) {
            String sCodes = SharedPrefsUtil.getUserValue(activity, StockPauseAdapter.pauseListKey, "");
            if (("," + sCodes).indexOf("," + stockCode + ",") >= 0) return true;

            if (activity.reader == null) return false;
            // tv_name is split on '['; s[0] is the code. For "sh600001[abc]false", the text after
            // ']' is "false", so the entry counts as paused.
            for (int i = 0; i < activity.reader.list.size(); i++) {
                String[] s = activity.reader.list.get(i).get("tv_name").toString().split("\\[");
                if (s.length > 1 && s[0].equals(stockCode)) {
                    if (s[1].split("\\]").length > 1 && s[1].split("\\]")[1].equals("false")) return true; // 股票名称 [投资者代码-正在播放标记]
                }
            }
        }
        return false;
    }

    /**
     * 找到下一个需要播放的股票索引
     *
     * @return 返回股票的下标
     */
    private int findNextIndex() {
        // Always scans from index 0, so it returns the first readable entry, not the one after the
        // current entry. Entries without '[' and entries whose text after ']' is "false" are
        // skipped; -1 means none are readable or no reader list is available.
        if (activity == null || activity.reader == null || activity.reader.list == null) return -1;
        for (int i = 0; i < activity.reader.list.size(); i++) {
            String[] s = activity.reader.list.get(i).get("tv_name").toString().split("\\[");
            if (s.length <= 1 || s[1].split("\\]").length > 1 && s[1].split("\\]")[1].equals("false"))
                continue; // 股票名称 [投资者代码-正在播放标记]
            return i;
        }
        return -1;
    }


    // ****** 主方法体 ******************************************************** //
    public void startRead(String stockCode, Speaker speaker) {
        // A paused code moves straight on; readNext advances because currentCode and currentIndex
        // were already set to this entry.
        if (isPaused(stockCode)) {
            Log.d("playservice", "isStockPaused: " + stockCode);
            readNext();
            return;
        }

        // While offline, a 10-second countdown titled as waiting for network starts instead, and
        // its end calls readNext.
        if (!StockHttp.isNetworkConnected(this)) {
            showNotification("网络似乎是不通的:(", "");
            pauseSeconds = 10;
            pauseTimer = new Timer();
            pauseTask = new PauseTask("等待网络，");
            pauseTimer.scheduleAtFixedRate(pauseTask, 0, 1000);

            return;
        }

        // Futures codes carry StockListDialog.stockPrefix and are matched against the saved
        // contracts; if none matches, the code is skipped.
        if (stockCode.startsWith(StockListDialog.stockPrefix)) {
            for (Contract con : gridAdapter.getInstance(activity, null).getSavedList()) {
                Log.i("GetStock.future", "sStockCode:" + stockCode + ", con:" + con.code + "|" + con.month + "|" + con.toString());
                if ((StockListDialog.stockPrefix + con.getCode()).equals(stockCode)) {
                    readFuture(con);
                    return;
                }
            }
            readNext();
            return;
        }

        fetchQuote(this, stockCode, speaker, true); //播放实时行情
    }

    /**
     * Static, so callers pass the service in; toRead false updates the callback and notification
     * without speaking. Routing order: foreign quote, then non-stock codes split into HK or index,
     * then A-share stock.
     */
    public static void fetchQuote(PlayService ps, String code, Speaker speaker, boolean toRead) {
        final String stockURL = "https://hq.sinajs.cn/list=" + code; // 取股市信息
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return StockHttp.fetchText(strings[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    Log.i("GetStock", code + ",服务端返回的信息是  :" + s);
                    if (!s.equals("")) {
                        String text, stockCode = "";
                        // The callback is updated from the raw response before any text is built,
                        // so it happens even when the text ends up as an error.
                        if (ps.stockCallback != null) updateCurrStock(s, ps, code);
                        if (QuoteFields.isForeignQuote(code)) {
                            text = ps.buildCurrencyText(s);
                        } else if (!StockHttp.isStockCode(code)) {
                            if (StockHttp.isHkStock(code)) {
                                text = ps.buildHkText(code, s);
                            } else {
                                text = ps.buildIndexText(s);
                            }
                        } else {
                            text = ps.buildQuoteText(code, s);
                        }

                        text = text.replace("\"", "");
                        // The code becomes the utterance flag only when the text contains a comma.
                        // The short error text built here has none, so its flag stays empty.
                        if (text.split(",").length > 1) stockCode = code;

                        // In landscape mode a quote is spoken only once its price alert is
                        // reached; otherwise the loop skips to the next code without speaking.
                        if (ps.settings.landscape) {
                            Log.d("PlayService", "isSilenceMode");
                            if (!PriceData.reachAlert(ps, code, s)) { //没有达到预警价格
                                ps.readNext(); //跳过该条，读下一条
                                return;
                            }
                        }

                        // This uses the Speaker passed in, not the service's own field.
                        if (toRead) speaker.speak(text, stockCode);
                    } else {
                        // An empty response speaks a connection failure flagged with the code, so
                        // onSpeechDone continues the loop as it would after a quote.
                        if (toRead) speaker.speak("连接失败", code);
                    }
                }
            }

        }.execute(stockURL);
    }

    /**
     * An empty flag reaches onSpeechDone as an ordinary finished utterance, so while reading is
     * set the loop continues after this text.
     */
    public void speakText(String text) {
        this.speak(text, "");
    }

    /**
     * Does nothing until initSpeaker has created a speaker.
     */
    public void speak(String text, String flag){
        if (speaker == null) return;
        speaker.speak(text, flag);
    }

    /**
     * 刷新股票名称及前缀
     */
    public void refreshStockCodes() {
        // Without a bound activity, the main screen is launched as a new task, which a service
        // context needs, and nothing is read.
        if (activity == null) {
            Intent startApp = new Intent(getApplicationContext(), FullscreenMainActivity.class);
            startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startApp);
            return;
        }

        if (activity.reader.list == null) {
            activity.settingDialog.restoreStockList(activity.reader);
        }

        // Rebuilding the codes from reader.list keeps the codes array and findNextIndex's indices
        // aligned.
        restartReading(activity.settingDialog.joinStockNames(activity.reader.list));
    }

    /**
     * Clearing currentCode makes readNext start from findNextIndex's first readable entry.
     */
    public void restartReading(String stockCodes) {
        this.stockCodes = stockCodes;
        reading = true;
        currentCode = "";
        readNext();
    }

    /**
     * Unlike pauseReading, this leaves reading set, so if the stop reaches onSpeechDone the loop
     * moves on to the next item.
     */
    public void stopSpeaker() {
        speaker.stop();
    }

    /**
     * Seconds left in the countdown. readNext cancels the timers whenever this is non-zero and
     * then sets it to 0.
     */
    int pauseSeconds = 0;
    /**
     * Counts countdown ticks towards the next rapid-move poll. It is not reset when a countdown
     * starts, so the count carries over between pauses.
     */
    final int[] pauseCounter = {30};
    /**
     * Extra passes already run since the last pause, compared with settings.pageTurnStyle.
     */
    int repeatCount = 0;

    /**
     * java.util.Timer runs the task on its own background thread, so readNext called from
     * PauseTask runs off the main thread and uses readNext's 50-try network wait.
     */
    Timer pauseTimer = null;
    PauseTask pauseTask = null;

    /**
     * Scheduled at a fixed rate of one tick per second from a delay of 0. An empty title keeps the
     * default pause title.
     */
    private class PauseTask extends TimerTask {
        String title = "暂停中，";

        public PauseTask(String _title) {
            this.title = TextUtils.isEmpty(_title) ? title : _title;
        }

        @Override
        public void run() {
            // Shows the remaining seconds in the notification on every tick.
            showNotification(title + pauseSeconds + "秒后继续朗读", "行情朗读");
            if (activity != null)
            try {
                // Any exception from updating the screen's countdown is ignored, so the tick still
                // goes on.
                activity.setCountDown("" + pauseSeconds);
            } catch (Exception e) {
            }
            // Both counters go down by one on every tick.
            pauseSeconds--; pauseCounter[0]--;

            // A pending rapid move takes priority: its note is spoken with the "Wave" flag, which
            // onSpeechDone does not continue from, that code's quote is read, then the countdown
            // is cancelled and readNext starts a fresh pass from the first readable entry.
            if (wavePending) {
                Log.d("ReadStock", "Wave to read:" + pendingWaveText);
                speaker.speak(pendingWaveText, "Wave");
                currentCode = waveCode;
                startRead(currentCode, speaker);
                loadInfo(currentCode);

                wavePending = false;
                if (pauseTask != null) { pauseTask.cancel(); pauseTask = null; }
                if (pauseTimer != null) {pauseTimer.cancel(); pauseTimer = null; }
                pauseSeconds = 0; reading = true;
                currentCode = "";
                readNext();
            } else {
                // The end of the countdown is checked before the poll counter, so on a tick where
                // both reach zero the countdown ends.
                if (pauseSeconds <= 0) {
                    Log.d("ReadStock", "Pause end");
                    currentCode = "";
                    if (pauseTask != null) {
                        pauseTask.cancel(); pauseTask = null;
                    }
                    if (pauseTimer != null) {
                        pauseTimer.cancel(); pauseTimer = null;
                    }
                    pauseSeconds = 0; reading = true;
                    currentCode = "";

                    // With tapToTurn on, a sound plays and the timer thread sleeps for the
                    // duration returned. A return of 0 or 10000 or more falls back to 2000 ms, so
                    // 0 waits 2000 ms and 3500 waits 3500 ms.
                    if (settings.tapToTurn) {
                        int code = SoundPlayer.playSound(activity, settings.uri);
                        Log.d("PlayService", "duration:" + code);
                        code = (code != 0 && code < 10000) ? code : 2000;
                        try {
                            Thread.sleep(code);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    readNext();
                } else if (pauseCounter[0] <= 0){
                    pendingWaveText = "";
                    wavePending = false;
                    String[] s = getStockCodes().split(",");
                    for (int i = 0; i < s.length; i++) {
                        readWave(s[i]);
                    }

                    pauseCounter[0] = 30; //约30秒后再次获取异动数据
                }
            }
        }
    }

    /**
     * Offline, this returns without speaking or scheduling a retry.
     */
    public void readFuture(Contract con) {
        if (!StockHttp.isNetworkConnected(this)) {
            return;
        }

        final String stockURL = "https://hq.sinajs.cn/list=nf_" + con.getCode(); // 取股市信息
        Log.d("PlayService", stockURL);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return StockHttp.fetchText(strings[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s != null) {
                    Log.i("PS.readContract", "服务端返回的信息是  :" + s);
                    String[] parts = s.split("=");
                    String text, stockCode = "";
                    if (parts.length >= 2) {
                        List<String> l = new ArrayList<String>();
                        // Strips the first character and the last two from the body after '=', so
                        // "\"a,b,c\";" becomes "a,b,c", and stores it on the contract as a
                        // one-element list.
                        l.add(parts[1].substring(1, parts[1].length() - 2));
                        con.setPrice(l);
                        if (stockCallback != null && stockCallback.getClass().getSimpleName().equals("StockReader"))
                            stockCallback.setCurrStock("FUTURE," + con.getCode(), s);

                        showNotification(con.getNotifyText(), "Title");
                        // In landscape mode the contract is shown but not spoken, and the loop
                        // moves on.
                        if (settings.landscape) { readNext(); return; }
                        text = con.getReadText(settings);
                        stockCode = StockListDialog.stockPrefix + con.getCode();
                    } else {
                        text = "连接失败";
                        showNotification("连接失败", "Title");
                        if (settings.landscape) { readNext(); return; }
                        stockCode = StockListDialog.stockPrefix + con.getCode();
                    }

                    // The flag is the prefixed contract code, the same form used in currentCode
                    // for futures.
                    speaker.speak(text, stockCode);
                }
            }
        }.execute(stockURL);
    }


    // ***** 播放方法完成后，回调方法 ****************************************** //
    List<String> patternList = new ArrayList<>();
    /**
     * commentList and patternList both keep their owner code at index 0, set by loadInfo and
     * loadPatterns.
     */
    List<String> commentList = new ArrayList<>();
    private String waveCode = "";
    /**
     * handleWaveData sets these on the main thread, and PauseTask consumes and clears them on the
     * timer thread.
     */
    private boolean wavePending = false;
    private String pendingWaveText = "";

    public void onPriceAlerts(List<PriceData> list) {
    }

    /**
     * The finished utterance's flag drives a cascade: detail, then comments, then patterns, then
     * news, then readNext. Each step speaks with a flag that the next callback excludes from that
     * step. Example: a quote flag leads to pattern "Tech1"; when that ends, a third list entry
     * gives "Tech2", otherwise news is spoken with "Info", and "Info" ends in readNext.
     */
    public void onSpeechDone(String s) {
        String[] action = s.split(",");
        // A flag whose first field is "Wave" or "Command" never continues the cascade; only a
        // second field "OnRead", as in "Command,OnRead", turns reading back on and reads the next
        // code.
        if (action.length > 0 && (action[0].equals("Wave") || action[0].equals("Command"))) {
            if (action.length > 1 && action[1].equals("OnRead"))  { reading = true; readNext(); }
            return;
        } else {
            String questionKey = "ADDSTOCK";
            boolean isAdd = s.startsWith(questionKey);
            // A flag starting with ADDSTOCK stores the rest as a question for the activity, so
            // "ADDSTOCKsh600001" stores "sh600001". The activity must be bound.
            if (isAdd) {
                activity.Question = new Intent();
                activity.Question.putExtra("type", questionKey);
                activity.Question.putExtra("value", s.replace(questionKey, ""));
                return;
            }
        }

        if (s.equals("Command")) return;
        // After a pause or a stop has cleared reading, a finished utterance ends the chain here.
        if (!reading) return;

        // Read In Detail
        if (settings.boldText) {
            // The page's last returned text is used only when it starts with currentCode and has
            // no "NaN"; quotes are removed, tabs become ';', and the "code:" prefix is stripped.
            // Example: "sh600001:a\tb" gives "a;b".
            String r = "";

            if (activity != null) {
                String sJsExchange = activity.sCallJsReturn.replace("\"", "").replace("\t", ";").replace("\\t",";");
                Log.d("playservice", "callJs return:" + sJsExchange);
                if (sJsExchange.startsWith(currentCode) && sJsExchange.indexOf("NaN") < 0) {
                    r = sJsExchange.replace(currentCode + ":", "");
                }
            }

            // The "Hold" flag keeps this step from repeating, and news or pattern flags skip it so
            // the cascade does not loop back.
            if (r.length() > 1 && !s.equals("Hold") && !s.equals("Info") && !s.equals("Danmaku")  && !s.startsWith("Tech") && !s.startsWith("Info"))
            { speaker.speak(r, "Hold"); return; }
        }

        // Speak Comments
        if (commentList.size() > 1 && !s.equals("Info") && !s.equals("Danmaku")  && !s.startsWith("Tech") && !s.startsWith("Info") && commentList.get(0).equals(currentCode))
        {
            // Speaks up to three comments, using the text before " - " in each. The "Danmaku" flag
            // skips this step and the detail step next time, but lets the pattern step run.
            String cmdTech = "第一条评论：" + commentList.get(1).split(" - ")[0] + "，";

            if (commentList.size() > 2) cmdTech += "第二条评论：" + commentList.get(2).split(" - ")[0] + "，";
            if (commentList.size() > 3) cmdTech += "第三条评论：" + commentList.get(3).split(" - ")[0] + "。";
            speaker.speak(cmdTech, "Danmaku");
            return;
        }

        // Speak Patterns
        if (patternList.size() > 1 && !s.equals("Info") &&
                (s.startsWith("Tech") && (patternList.size() >= 3 && s.equals("Tech1") || patternList.size() >= 4 && s.equals("Tech2")) || !s.startsWith("Tech"))) {

            // The step is entered for a non-Tech flag, or for "Tech1" with at least 3 entries, or
            // for "Tech2" with at least 4. With 2 entries, only entry 1 is spoken and the
            // disclaimer follows it; with 3, entries 1 and 2; with 4, entries 1 to 3. "Tech3"
            // never qualifies, so news follows it.
            if (patternList.get(0).equals(currentCode) && !s.startsWith("Tech")) {
                String cmdTech = "您的股票K线出现经典的技术形态：" + patternList.get(1).split(" - ")[0] + "，";
                if (patternList.size() == 2) cmdTech += "，以上技术形态分析或有延时与不准确，仅供参考。";
                speaker.speak(cmdTech, "Tech1");
                return;
            } else if (patternList.get(0).equals(currentCode) && (patternList.size() > 2 && s.equals("Tech1"))) {
                String cmdTech = "其次，您的股票K线还出现了如下经典的技术形态：" + patternList.get(2).split(" - ")[0] + "，";
                if (patternList.size() == 3) cmdTech += "，以上技术形态分析或有延时与不准确，仅供参考。";
                speaker.speak(cmdTech, "Tech2");
                return;
            } else if (patternList.get(0).equals(currentCode) && (patternList.size() > 3 && s.equals("Tech2"))) {
                String cmdTech = "同时，您的股票K线还出现了如下经典的技术形态：" + patternList.get(3).split(" - ")[0] + "。";
                cmdTech += "，以上技术形态分析或有延时与不准确，仅供参考。";
                speaker.speak(cmdTech, "Tech3");
                return;
            }
        }

        // Speak Info
        if ((infoList.size() > 1 || snowballInfo.size() > 1) && !s.startsWith("Info")) {
            // Either news list with more than its placeholder enables this step; the "Info" flag
            // of the spoken news skips it next time, which leads to readNext.
            String r = "";
            String date = Info.getTodayDateString();
            Log.d("onSpeechFinish.info","date is:" + date);

            // Only today's items from the first list are read, and only those read fewer than two
            // times before.
            if (this.settings.smoothScroll) {
                for (Info p : infoList) {
                    // Appending stops once r reaches 500 characters; the item that crosses the
                    // limit is kept whole.
                    if (r.length() < 500) {
                        if (p.lastUpdate.contains(date) && Info.queryInfoReadTimes(p.title) < 2) r += p.getRead(0) + ";";  //只播报两次
                    }
                    Log.d("onSpeechFinish.info", r);
                }
            }

            // Items from the second list are read when their date string contains today's date,
            // with no read-count limit.
            if (this.settings.highContrast) {
                for (Info p : snowballInfo) {
                    if (r.length() < 500) {
                        if (Info.getDateString(p.lastUpdate).contains(date)) {
                            r += p.getRead(0) + ";";
                        }
                    }
                    Log.d("onSpeechFinish.info", r);
                }
            }

            // With no fresh news, control falls through to readNext.
            if (r.length() > 0) {speaker.speak(r, "Info"); return;} //有新闻则朗读，否则读下一支
        }

        // This is where a finished quote, comment, pattern or news utterance goes on to the next
        // code.
        if (reading) readNext();

    }

    /**
     * Replaces the list without telling the callback.
     */
    @Override
    public void doExam(String sInfo){
        infoList = InfoFetch.examEastMoney(sInfo);
    }

    /**
     * Replaces the list and passes it to the callback, which must be set by bind.
     */
    @Override
    public void doExam(Document sInfo){
        infoList = InfoFetch.examEastMoney(sInfo);
        stockCallback.setInfo("EASTMONEY", infoList);
    }

    /**
     * Replaces the second list and passes it to the callback, which must be set.
     */
    @Override
    public void doExamSnowball(String sInfo){
        snowballInfo = InfoFetch.examSnowball(sInfo);
        stockCallback.setInfo("SNOWBALL", snowballInfo);
    }

    /**
     * Leaves currentCode and currentIndex as they are. If the current code is no longer at
     * currentIndex in the new list, readNext's search finds no match and reads nothing.
     */
    public void setStockCodes(String stockCodes){
        Log.d("ps.setReadStocks", stockCodes);
        this.stockCodes = stockCodes;
    }

    /**
     * reading is cleared before the speaker stops, so a stop callback that reaches onSpeechDone
     * returns early.
     */
    public void pauseReading() {
        if (speaker == null) return;
        this.reading = false;
        speaker.stop();
    }


    // *********** 下一条数据 然后跳到下一条 ****************************************************** //
    public void readNext() {
        // Entry point of the reading loop. It does nothing while stopped is set or a phone call is
        // active, and it cancels any running countdown. While offline, off the main thread, it
        // retries up to 50 times at 5 s each, up to 250 s in total; on the main thread (the
        // AsyncTask callbacks, the screen's buttons) it does not wait, and the countdown below
        // retries instead.
        if (stopped || AppUtil.isPhoneInCall(activity)) {
            return;
        }

        // When called from inside PauseTask, cancelling its own timer lets the running tick finish
        // but stops further ticks.
        if (pauseSeconds != 0) {
            if (pauseTask != null) {pauseTask.cancel(); pauseTask = null; }
            if (pauseTimer != null) {pauseTimer.cancel(); pauseTimer = null; }
        }

        pauseSeconds = 0;

        // 检查网络状况和股票代码
        int tried = Looper.myLooper() == Looper.getMainLooper() ? 0 : 50;
        while (!StockHttp.isNetworkConnected(this) && tried > 0) {
            AppUtil.reportEvent("网络状况不佳", activity);
            tried--;
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // String.split drops trailing empty strings, so an empty stockCodes gives [""] with length
        // 1 and skips this prompt, while "," gives length 0 and shows it.
        String[] codes = getStockCodes().split(",");
        if (codes.length <= 0) {
            speakText("请使用右上角菜单设置自选股票或指数！或对我说：小朗小朗，我要设置股票。");
            return;
        } else
        if (!StockHttp.isNetworkConnected(this)) {
            // After the retries, a 10-second countdown starts, and its end calls readNext again.
            showNotification("网络好像是不通的:(", "行情朗读");
            pauseSeconds = 10;
            pauseTimer = new Timer();
            pauseTask = new PauseTask("等待网络，");
            pauseTimer.scheduleAtFixedRate(pauseTask, 0, 1000);
            return;
        }

        int iNext = 0;

        // On an empty currentCode, reading starts at the first readable entry; a -1 result speaks
        // the no-readable-stock prompt.
        if (TextUtils.isEmpty(currentCode)) {
            iNext = findNextIndex();
            if (iNext == -1)
                speakText("没有可以朗读的股票，所有股票都在载入或暂停中");
            else {
                setCurrent(codes, iNext);
                loadInfo(currentCode);
                startRead(codes[iNext], speaker);
            }
        } else if (restartRead) {
            // Re-reads the current code and reloads its extras without moving.
            loadInfo(currentCode);
            startRead(currentCode, speaker);
        } else {
            // The current entry is found by both code and index. A non-last entry advances by one,
            // and isPaused in startRead skips paused codes.
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].equals(currentCode) && currentIndex == i) {
                    if (i < codes.length - 1) {
                        iNext = i + 1;
                        setCurrent(codes, iNext);
                        startRead(codes[iNext], speaker);
                        loadInfo(currentCode);
                    } else {
                        // With volumeKeyTurn on, the current time is reported and the thread waits
                        // 3 seconds before the end-of-list handling.
                        if (settings.volumeKeyTurn) { AppUtil.reportCurrentTime(activity); try { Thread.sleep(3000); } catch (InterruptedException e) { e.printStackTrace(); } }

                        // The pause length comes from settings.lineSpacingIndex through
                        // getPauseSeconds; for example, 4 gives 30 seconds.
                        pauseSeconds = getPauseSeconds(settings.lineSpacingIndex);
                        Log.d("PlayService.ReadStock", "iSecondsWait=" + pauseSeconds);
                        Log.d("PlayService.ReadStock", "bOnRead :" + reading);
                        // The list is read pageTurnStyle + 1 times before each pause. With
                        // pageTurnStyle 2, the first two ends restart at once (repeatCount 1, then
                        // 2) and the third end starts the countdown and resets repeatCount to 0.
                        if (pauseSeconds > 0 && reading) {
                            if (repeatCount < settings.pageTurnStyle) {
                                iNext = findNextIndex();
                                if (iNext == -1) { speakText("没有可以朗读的股票，所有股票都在载入或暂停中"); break; }
                                setCurrent(codes, iNext);
                                startRead(codes[iNext], speaker);
                                loadInfo(currentCode);
                                repeatCount++;
                            } else {
                                repeatCount = 0;
                                pauseTimer = new Timer();
                                pauseTask = new PauseTask("");
                                pauseTimer.scheduleAtFixedRate(pauseTask, 0, 1000);
                            }
                        } else if (reading) {
                            // With no pause set, the loop starts over at once from the first
                            // readable entry; if reading is off, it ends here.
                            iNext = findNextIndex();
                            if (iNext == -1) { speakText("没有可以朗读的股票，所有股票都在载入或暂停中"); break; }
                            setCurrent(codes, iNext);
                            startRead(codes[iNext], speaker);
                            loadInfo(currentCode);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns before doing anything if no speaker exists. It cancels the countdown timer but
     * leaves pauseSeconds and the timer fields set, and readNext clears them on its next run.
     */
    public void stopAll() {
        if (speaker == null) return;
        reading = false;
        speaker.stop();
        stopForeground(true);  //清除前台服务
        if (pauseTimer != null) pauseTimer.cancel();
    }

    public ReadSettings getSettings() {
        return settings;
    }

    public String getStockCodes() {
        return stockCodes;
    }


    // ******* 通知相关处理 ****************************************************** //
    @Override
    public IBinder onBind(Intent intent) {
        // Binding shows the start prompt notification and returns the PlayBinder for direct calls.
        showNotification("点击播放按钮开始朗读！", "Title");
        return binder;
    }

    @Override
    public void onCreate() {
        // FLAG_IMMUTABLE is ORed in here and again below; ORing it twice changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 8.0以上需要特殊处理
        Notification.Builder builder = null;
        // The channel must exist before a notification on API 26 and up can use it, so it is
        // created before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8-(O)(26)
            NotificationChannel channel = new NotificationChannel(channelId, "行情朗读Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  builder = new Notification.Builder(getApplicationContext(), channelId);
        else builder = new Notification.Builder(getApplicationContext());

        Intent openIntent = new Intent(this, FullscreenMainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags = (PendingIntent.FLAG_IMMUTABLE | pendingFlags);         //(M)(23)
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, pendingFlags);

        builder.setContentIntent(openPendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cicon))
                .setContentTitle("行情朗读正在播报").setSmallIcon(R.mipmap.ic_cicon)
                .setContentText("要显示的内容")
                .setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE)
                .setWhen(System.currentTimeMillis());

        // The foreground notification uses id 110, the same id showNotification posts with, so
        // each later notification replaces it.
        startForeground(110, builder.build());

        // onDestroy unregisters this receiver and, when it is non-null, notifyReceiver as well.
        HeadsetPlugReceiver.register(headsetReceiver, this);  //耳机事件接受者

        super.onCreate();

        notifyReceiver = NotifyReceiver.register(this);
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification, stops speech and releases a held wake lock before
        // unregistering the receivers.
        stopForeground(true);  //清除前台服务

        if (this.speaker != null) this.speaker.stop();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        if (notifyReceiver != null) unregisterReceiver(notifyReceiver);
        unregisterReceiver(headsetReceiver);

        super.onDestroy();
    }

    // 通知栏的广播
    public void showNotification(String stockName , String appName) {
        // Rebuilds the notification on every call and recreates the channel with the same id. The
        // content, custom view and tap action are set only on API 24 and up.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8-(O)(26)
            NotificationChannel channel = new NotificationChannel(channelId, "行情朗读Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  builder = new Notification.Builder(getApplicationContext(), channelId);
        else builder = new Notification.Builder(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cicon))
                    .setSmallIcon(R.mipmap.ic_cicon)
                    .setContentTitle(appName.equals("") ? "行情朗读正在播报" : appName)
                    .setContentText(stockName)
                    .setAutoCancel(true);

            //已固定，不会改变
            if (remoteViews == null) {
                // The play and pause broadcasts use request codes 1 and 2, so their PendingIntents
                // stay separate from each other and from the activity intent using 0.
                remoteViews = new RemoteViews(getPackageName(), R.layout.notifcation_custom_layout);
                Intent play = new Intent("quavaro.hangqing.notify.button.play");
                play.setAction("quavaro.hangqing.notify.button.play");
                PendingIntent intent_play = PendingIntent.getBroadcast(this, 1, play, pendingFlags);
                remoteViews.setOnClickPendingIntent(R.id.btPlay, intent_play);
                Intent pause = new Intent("quavaro.hangqing.notify.button.pause");
                pause.setAction("quavaro.hangqing.notify.button.pause");
                PendingIntent intent_pause = PendingIntent.getBroadcast(this, 2, pause, pendingFlags);
                remoteViews.setOnClickPendingIntent(R.id.btPause, intent_pause);
            }

            // Only the text of the cached custom view changes on each call.
            remoteViews.setTextViewText(R.id.ll_notify,  stockName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, FullscreenMainActivity.class), pendingFlags))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cicon))
                    .setContentTitle(TextUtils.isEmpty(appName) ? "行情朗读正在播报" : appName)
                    .setSmallIcon(R.mipmap.ic_cicon).setContentText(stockName)
                    .setWhen(System.currentTimeMillis())
                    .setCustomContentView(remoteViews);
        }

        Notification notification = builder.build();

        notification.defaults = 8;
        // Posting with id 110 replaces the current foreground notification.
        notificationManager.notify(110, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 将保存数据的目录，通过intent 传递过来
        String path = Environment.getExternalStorageDirectory().toString() + "/HangQing";
        // These defaults are used when the intent is null, as in a sticky restart. With an intent,
        // each missing extra becomes null.
        String speakerId = "0";
        String speed = "5";

        if (intent != null)  {
            speakerId = intent.getStringExtra("Speaker");
            speed = intent.getStringExtra("Speed");
            path = intent.getStringExtra("Path");
        }
        // Every start command creates a new Speaker through initSpeaker.
        this.initSpeaker(speakerId, speed, path);

        super.onStartCommand(intent, flags, startId);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayService::lock");
        // Takes a new wake lock on every start with a 60,000,000 ms timeout, about 16.7 hours; an
        // earlier lock is released first, and the last one when the service ends.
        if (wakeLock != null) wakeLock.acquire(60000000L);

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, so the defaults above apply.
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the level before passing it on; nothing is freed here.
        Log.d("PlayService", "onTrimMemory, level is:" + level);
        super.onTrimMemory(level);
    }
}
