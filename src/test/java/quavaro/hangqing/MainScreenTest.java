/*
 * Tests the first launch, where the default list is downloaded, the service bound, the
 * notification shown and the list saved, and a full reading round over one code of each kind.
 * Reading order comes from the reader's list, and each spoken quote is matched to its code by
 * position.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J1 open the app, J2 read the list aloud. */
public class MainScreenTest extends AppTest {

    @Test
    public void launchDownloadsTheDefaultListBindsTheServiceAndShowsTheNotification() {
        launch();
        // With no saved list, the four default codes are downloaded.
        waitFor(() -> activity.reader.list.size() == 4);
        assertEquals(Arrays.asList("rt_hk00700", "s_sh000001", "sh600519", "sz000001"),
                sorted(activity.settingDialog.joinStockNames(activity.reader.list)));
        assertEquals(service, field(activity.reader, "mPlayService"));
        assertEquals("点击播放按钮开始朗读！", notificationText());
        WebView page = activity.findViewById(R.id.webView_main);
        assertEquals("file:///android_asset/pages/main.html", shadowOf(page).getLastLoadedUrl());
        // The first activity started is the splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the list is saved, and restored at the next start instead of downloaded
        assertEquals(sorted(activity.settingDialog.joinStockNames(activity.reader.list)),
                sorted(app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("stocks", "")));
    }

    @Test
    public void playReadsEveryCodeInOrderWithItsKindsText() {
        // A saved continuous copper contract must exist so that "*CU0" in the watch list resolves
        // to a contract.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("futuresV4",
                "[{\"name\":\"沪铜\",\"code\":\"CU\",\"house\":\"上海期货交易所\",\"price\":\"\",\"delta\":\"\",\"delta1\":\"\",\"checked\":\"false\",\"month\":\"沪铜连续\"}]").commit();
        launchWith("sh600519", "sz161005", "sh510300", "rt_hk00700", "s_sh000001", "USDCNY", "hf_XAU", "*CU0");
        // The reader's own order is the order in which quotes are read, so it pairs each spoken
        // text with its code.
        String[] codes = activity.settingDialog.joinStockNames(activity.reader.list).split(",");
        activity.play();
        List<String> quotes = new ArrayList<>();
        waitFor(() -> {
            quotes.clear();
            // Texts starting with "第", holding "；" or ending with ";" are skipped as not quote
            // texts, leaving one text per code.
            for (String s : spoken()) if (!s.startsWith("第") && !s.contains("；") && !s.endsWith(";")) quotes.add(s);
            return quotes.size() >= codes.length;
        }, 40000);
        for (int i = 0; i < codes.length; i++) {
            String text = quotes.get(i);
            switch (codes[i]) {
                // Each kind of code has its own text layout, so each case pins its exact wording;
                // the fund and ETF cases check only their start.
                case "sh600519": assertEquals("贵州茅台,，涨20.50元,涨1.21%高1720.00,低1695.00,,成交量23456手,买一1710.400元,3手,卖一1710.500元,2手", text); break;
                case "sz161005": assertTrue(text, text.startsWith("富国天惠,，涨0.015,涨0.716%高2.120,低2.090,")); break;
                case "sh510300": assertTrue(text, text.startsWith("沪深300ETF,，涨0.021,涨0.538%高3.930,低3.898,")); break;
                case "rt_hk00700": assertEquals("腾讯控股,，涨5.200元,涨1.375%高：385.000,低：377.000,,成交215000手", text); break;
                case "s_sh000001": assertEquals("上证指数。涨12.35点，,涨0.39%,当前3150.25点,", text); break;
                case "USDCNY": assertEquals("在岸人民币。7.1255涨0.0055，,涨0.0772%,,高：7.1300,,低：7.1180,", text); break;
                case "hf_XAU": assertEquals("伦敦金。2350.100涨5.100，,涨0.22%,,高：2360.000,,低：2340.000,", text); break;
                case "*CU0": assertEquals("沪铜连续,72,230，较昨日结算价,涨180,较昨日收盘价,涨130", text); break;
                default: throw new AssertionError(codes[i]);
            }
        }
        WebView page = activity.findViewById(R.id.webView_main);
        // After reading, the main page has been told the current code through setCurrStock.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().startsWith("setCurrStock("));
        assertTrue(notificationText(), notificationText().length() > 0);
    }

    static List<String> sorted(String list) {
        // Splits on commas and sorts in natural order; an empty string gives a list holding one
        // empty string.
        List<String> l = new ArrayList<>(Arrays.asList(list.split(",")));
        l.sort(null);
        return l;
    }
}
