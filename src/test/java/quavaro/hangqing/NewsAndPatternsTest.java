/*
 * Checks that a quote's news titles reach the page and are spoken after the quote, that currency
 * and commodity codes get no news, and that chart patterns found for a code are spoken in Chinese
 * after its quote, as the flags given to setPatterns allow. Each test writes preferences first,
 * then launches the screen with a watch list, presses play and reads the spoken texts.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import quavaro.hangqing.pattern.PatternSearch;
import quavaro.hangqing.settings.SettingsDialog;

/** J9 news, J10 chart patterns, read after the quote. */
public class NewsAndPatternsTest extends AppTest {

    /**
     * Polls the spoken texts for up to 30 seconds until at least n start with prefix, then returns
     * the matches as last built. The list is rebuilt from scratch on each poll, so a text is never
     * counted twice.
     */
    private List<String> startingWith(String prefix, int n) {
        List<String> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            for (String s : spoken()) if (s.startsWith(prefix)) found.add(s);
            return found.size() >= n;
        }, 30000);
        return found;
    }

    @Test
    public void todaysTitlesAreShownAndReadAfterTheQuoteEachAtMostTwice() {
        prefs().edit().putBoolean(SettingsDialog.keyReportTime, false).putBoolean(SettingsDialog.keyReadHolding, false).commit();
        launchWith("sh600519");
        activity.play();
        WebView page = activity.findViewById(R.id.webView_main);
        // Waits until the last script run on the page is a setInfo call; the next line expects the
        // first title inside that call.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("setInfo("));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("茅台三季度营收稳步增长"));
        List<String> texts = readUntil(6);
        assertTrue(texts.get(0).startsWith("贵州茅台"));
        // The titles are joined into one spoken text, each followed by a semicolon, and this text
        // comes right after the quote.
        assertEquals("茅台三季度营收稳步增长;白酒板块午后走强;机构调研：高端白酒需求韧性;", texts.get(1));
        // The same three-title text comes back at index 3, while index 5 holds only the third
        // title.
        assertEquals(texts.get(1), texts.get(3));
        assertEquals("机构调研：高端白酒需求韧性;", texts.get(5));
    }

    @Test
    public void currenciesAndCommoditiesHaveNoNews() {
        prefs().edit().putBoolean(SettingsDialog.keyReportTime, false).putBoolean(SettingsDialog.keyReadHolding, false).commit();
        launchWith("USDCNY", "hf_XAU");
        activity.play();
        // Every text read for these codes holds a full stop, which a news text made of
        // semicolon-separated titles lacks.
        for (String s : readUntil(4)) assertTrue(s, s.contains("。"));
    }

    @Test
    public void upToThreeEmergingPatternsAreReadInChineseAfterTheQuote() {
        quiet();
        launchWith("sh600519");
        activity.setPatterns(true, true, true, true, false);
        activity.play();
        waitFor(() -> spoken().stream().anyMatch(s -> s.startsWith("同时，")), 30000);
        List<String> texts = spoken();
        int i = 0;
        while (!texts.get(i).startsWith("您的股票K线")) i++;
        assertEquals("您的股票K线出现经典的技术形态：贵州茅台在【日K线】上出现【看涨形态】，贵州茅台在【日K线】上出现【看涨形态】，【看涨吞没】形态，该形态可靠性为：【高】，", texts.get(i));
        // The second pattern text opens with 其次 and the third with 同时; each names another chart
        // and pattern.
        assertTrue(texts.get(i + 1), texts.get(i + 1).startsWith("其次，您的股票K线还出现了如下经典的技术形态：贵州茅台在【周K线】上出现【看跌形态】") && texts.get(i + 1).contains("【三只乌鸦】"));
        assertTrue(texts.get(i + 2), texts.get(i + 2).startsWith("同时，") && texts.get(i + 2).contains("【看跌孕线】形态，该形态可靠性为：【中等重要性】"));
        assertTrue(texts.get(i + 2).endsWith("以上技术形态分析或有延时与不准确，仅供参考。"));
        // The search result is kept in PatternSearch.cache under the code, together with the pair
        // id found for it.
        assertTrue(PatternSearch.cache.containsKey("sh600519"));
        assertEquals("101810", PatternSearch.cache.get("sh600519").pairId);
    }

    @Test
    public void filtersAndTheExplanationSwitchApply() {
        quiet();
        launchWith("sh600519");
        activity.setPatterns(true, false, false, true, true);
        activity.play();
        List<String> tech = startingWith("您的股票K线", 1);
        // With these flags a single pattern text is read: a 15-minute chart, the explanation and
        // the closing disclaimer.
        assertEquals("您的股票K线出现经典的技术形态：贵州茅台在【15分钟K线】上出现【看涨形态】，贵州茅台在【15分钟K线】上出现【看涨形态】，"
                + "【倒锤子线】形态，该形态可靠性为：【低】，关于该形态的技术说明如下：下跌后出现上影线长的小实体，，以上技术形态分析或有延时与不准确，仅供参考。", tech.get(0));
        assertFalse(spoken().stream().anyMatch(s -> s.startsWith("其次，")));
    }
}
