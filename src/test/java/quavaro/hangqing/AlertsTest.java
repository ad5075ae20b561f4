/*
 * Runs Robolectric tests that drive the main screen and its bound PlayService against the stub
 * servers, then check what was spoken, what pages were loaded and what was stored. Each test first
 * calls quiet() so only quotes are read, launches with a saved watch list, and steps the main
 * looper through readUntil or waitFor while background work runs. Market moves are made between
 * readings by rewriting fields of the servers' quote table with setQuoteField. The steps share the
 * "user" preferences, where "price_data" and the settings live, and the spoken list of the
 * TextToSpeech shadow.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.device.Speaker;
import quavaro.hangqing.settings.SettingsDialog;
import quavaro.hangqing.storage.PriceDbHelper;

/** J6 price alerts and holdings, J7 rapid moves, J8 new highs and lows, J12 close-time reminders. */
public class AlertsTest extends AppTest {

    /**
     * Builds one price_data entry as JSON text; the arguments are pasted in without escaping, so
     * they must hold no double quotes, and hldp and hldq are always empty strings.
     */
    private static String alert(String code, String ph, String pl, String phr, String plr) {
        return "{\"code\":\"" + code + "\",\"values\":{\"ph\":\"" + ph + "\",\"pl\":\"" + pl + "\",\"phr\":\"" + phr
                + "\",\"plr\":\"" + plr + "\",\"hldp\":\"\",\"hldq\":\"\"}}";
    }

    @Test
    public void alertPageListsTheCodesLoadsAndSavesPriceDataAndGoesBack() throws Exception {
        quiet();
        launchWith("sh600519", "rt_hk00700");
        activity.openPriceAlerts();
        // Other activities may be started before the alert page, so intents are skipped until the
        // ViewWorkActivity one; if none is left, getNextStartedActivity gives null and the loop
        // fails the test with a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(ViewWorkActivity.class.getName())) intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<ViewWorkActivity> page = Robolectric.buildActivity(ViewWorkActivity.class, intent).setup();
        WebView web = page.get().findViewById(R.id.webView_work);
        // The page URL carries the watch list exactly as joinStockNames renders it from the
        // reader's list.
        assertEquals("file:///android_asset/pages/price_alert.html?v=1&stocks=" + activity.settingDialog.joinStockNames(activity.reader.list),
                shadowOf(web).getLastLoadedUrl());
        // The object registered under "android" is the activity itself, so its getData and
        // saveData are called directly as the page would call them.
        ViewWorkActivity bridge = (ViewWorkActivity) shadowOf(web).getJavascriptInterface("android");
        // Nothing has been saved yet, so the bridge answers with an empty JSON array.
        assertEquals("[]", bridge.getData());
        String data = "[" + alert("sh600519", "1700:1", "0:0", "0:0", "0:0") + "]";
        bridge.saveData(data);
        assertEquals(data, SharedPrefsUtil.getUserValue(app, "price_data", ""));
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        // Going back finishes the page with result code 1.
        assertEquals(1, shadowOf(page.get()).getResultCode());

        // a backend page, which gets the same bridge, comes over TLS
        intent.putExtra("local", false);
        WebView remote = Robolectric.buildActivity(ViewWorkActivity.class, intent).setup().get().findViewById(R.id.webView_work);
        assertTrue(shadowOf(remote).getLastLoadedUrl().startsWith("https://www.app-backend.example/price_alert.html?v=1&stocks="));
    }

    @Test
    public void silentModeReadsOnlyCodesWhoseAlertIsReached() {
        quiet();
        SharedPrefsUtil.setUserValue(app, "price_data", "[" + String.join(",",
                alert("sh600519", "1700:1", "0:0", "0:0", "0:0"),     // price above: reached
                alert("sz000001", "20:1", "10:0", "5:1", "0:0"),      // above 20, rise 5 %: neither
                alert("rt_hk00700", "0:0", "400:1", "0:0", "0:0"),    // HK price below: reached
                alert("USDCNY", "0:0", "0:0", "0.05:1", "0:0"),       // currency rise %: reached
                alert("hf_XAU", "0:0", "2300:1", "0:0", "0:0"),       // commodity below 2300: not
                alert("hf_XAG", "0:0", "28.2:1", "0:0", "0:0"),       // commodity below 28.2: reached
                alert("sh601398", "0:0", "0:0", "0:0", "-1:1")) + "]"); // fall % : reached
        launchWith("sh600519", "sz000001", "rt_hk00700", "USDCNY", "hf_XAU", "hf_XAG", "sh601398");
        // Mode 1 is the mode this test calls silent: only codes whose alert is reached should be
        // read.
        activity.setMode(1);
        activity.play();
        // Five codes reach their alert; waiting for five texts and then running another 1.5 s lets
        // any wrongly read sixth code show up before the checks.
        List<String> texts = readUntil(5);
        runFor(1500);
        String all = String.join("|", spoken());
        for (String name : new String[]{"贵州茅台", "腾讯控股", "在岸人民币", "伦敦银", "工商银行"}) assertTrue(all, all.contains(name));
        // These two display names belong to the entries whose conditions are not met, so they must
        // not appear in any spoken text.
        for (String name : new String[]{"平安银行", "伦敦金"}) assertFalse(all, all.contains(name));
    }

    @Test
    public void holdingDetailFromTheMainPageIsReadAfterTheQuote() {
        quiet();
        launchWith("sh600519");
        activity.play();
        readUntil(1);
        WebView page = activity.findViewById(R.id.webView_main);
        // After the first quote the service tells the main page which code is current by
        // evaluating setCurrStock with it.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("setCurrStock(\"STOCK,sh600519,"));
        // the page's answer (assets/pages/main.html, holdingText) for a holding of 100 at 1600
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"sh600519:持仓100股，成本1600元，浮动盈利11050.00元，盈6.91%\"");
        List<String> texts = readUntil(2);
        // The second text is the page's answer with the JSON quotes and the "sh600519:" prefix
        // removed.
        assertEquals("持仓100股，成本1600元，浮动盈利11050.00元，盈6.91%", texts.get(1));
    }

    @Test
    public void rapidMoveIsAnnouncedInTheQuoteAndByTheCountdownsWaveCheck() throws Exception {
        quiet();
        // A short pause interval lets the countdown start soon after the round.
        prefs().edit().putInt(SettingsDialog.keyPauseInterval, 5).commit();
        launchWith("sh601398");
        activity.play();
        readUntil(1);
        // Field 3 of the quote is raised and wall-clock time passes before the next fetch, so the
        // next quote shows a rapid rise.
        setQuoteField("sh601398", 3, "5.200");
        sleep(1100);
        List<String> texts = readUntil(2);
        assertTrue(texts.get(1), texts.get(1).startsWith("异动播报，工商银行出现快速上涨！"));

        // Once the notification shows the pause, the price is raised again and the countdown is
        // cut to one step, so the third text comes from the countdown's own check rather than the
        // next round.
        waitFor(() -> notificationText().startsWith("暂停中，"));
        setQuoteField("sh601398", 3, "5.450");
        ((int[]) field(service, "pauseCounter"))[0] = 1;
        texts = readUntil(3);
        // The quote's "5.450" is spoken with two decimals as 5.45.
        assertTrue(texts.get(2), texts.get(2).contains("工商银行出现快速上涨！当前价格:5.45元"));
        // Reading continues after the countdown's announcement.
        readUntil(4);
    }

    @Test
    public void pricesWrittenAtOnceThroughOneHelperAreAllKept() {
        PriceDbHelper helper = new PriceDbHelper(app);
        // Thirty inserts, seconds 10 to 39, go through one helper without waiting between them.
        for (int i = 10; i < 40; i++) helper.insertPriceAsync("sh600519", "1710." + i, "2026-12-16 10:00:" + i);
        waitFor(() -> {
            // The database is opened read-only on each poll; until the file or table exists,
            // SQLiteException counts as not done yet.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("stocks.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select count(*) from sh600519", null)) {
                return c.moveToNext() && c.getInt(0) == 30;
            } catch (SQLiteException e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void newHighAndNewLowAreAnnouncedWithTheSound() throws Exception {
        AtomicInteger sounds = new AtomicInteger();
        // Each created player reports a 300 ms sound, and the listener counts how many players are
        // made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        quiet();
        prefs().edit().putBoolean(SettingsDialog.keyNewHighLowAlert, true).commit();
        launchWith("sh600519");
        activity.play();
        // The first quote has nothing new, so no text with "新" is spoken.
        assertFalse(readUntil(1).get(0).contains("新"));
        setQuoteField("sh600519", 4, "1730.000");
        setQuoteField("sh600519", 5, "1690.000");
        // Fields 4 and 5 take the new high and low, and both marks must appear in one spoken text.
        waitFor(() -> spoken().get(spoken().size() - 1).contains(";新高1730.00,;新低1690.00,"));
        // One sound per event: two players for a new high and a new low.
        assertEquals(2, sounds.get());
    }

    @Test
    public void closeTimeRemindersAreSpokenAndTheAppClosesAfterTheClose() {
        quiet();
        launchWith("sh600519");
        // Near the end of a minute, waiting six seconds keeps the computed times from sliding into
        // the next minute before the alert is set.
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) sleep(6000);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        Calendar close = (Calendar) next.clone();
        close.add(Calendar.MINUTE, 1);
        Calendar closed = (Calendar) close.clone();
        // For example at 10:00:20, next is 10:01, close 10:02, closed 09:59 and passed 09:56.
        closed.add(Calendar.MINUTE, -3);
        Calendar passed = (Calendar) next.clone();
        passed.add(Calendar.MINUTE, -5);
        // the 1-minute reminder is due at the next minute, the auto close (3 minutes after "closed") a minute later, and
        // the second auto close is past: no two alerts speak at once, as the host's speech recorder needs
        String form = hhmm(close) + ",true,true,true,true,true,true,true,true," + hhmm(closed) + "," + hhmm(passed);
        activity.setTimeAlert(form, true);
        assertTrue(service.getSettings().bTimeAlert);
        assertEquals(form, service.getSettings().sTimeAlert);
        // Up to 150 s, since the reminder and the auto close come at whole-minute boundaries.
        waitFor(() -> activity.isFinishing(), 150000);
        // Reminders are spoken through the Speaker singleton's TextToSpeech, not the service's
        // speaker that spoken() reads.
        TextToSpeech tts = (TextToSpeech) field(Speaker.getInstance(activity), "tts");
        List<String> said = new ArrayList<>(shadowOf(tts).getSpokenTextList());
        assertTrue(said.toString(), said.contains("距离收盘还有一分钟，距离收盘还有一分钟"));
        assertTrue(said.toString(), said.stream().anyMatch(s -> s.startsWith("收盘后三分钟朗读自动关闭")));
        // Two minutes before close falls in the minute already under way when the alert is set, so
        // that reminder must not be spoken.
        assertFalse(said.toString(), said.contains("距离收盘还有二分钟，距离收盘还有二分钟"));
    }

    private static String hhmm(Calendar c) {
        // Locale.ROOT keeps the digits ASCII, and HOUR_OF_DAY gives the 24-hour clock the form
        // uses.
        return String.format(Locale.ROOT, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
