/*
 * Checks stored price-alert thresholds against a live quote string. getPriceData loads every alert
 * entry, stored as one JSON array under "price_data", and getPriceDataString returns the same JSON
 * unparsed. reachAlert picks the entry whose code matches and parses the quote payload with one of
 * four layouts chosen from the code. It then tests each enabled threshold in a fixed order,
 * returning on the first hit. Every call re-reads preferences, so saved edits apply on the next
 * check.
 */
package quavaro.hangqing.PriceAlert;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.PlayService;
import quavaro.hangqing.StockHttp;
import quavaro.hangqing.quote.FuturesQuoteParser;
import quavaro.hangqing.quote.QuoteFields;

import java.util.ArrayList;
import java.util.List;

public class PriceData {
    private static String TAG = "PriceData";

    /**
     * Matched with equals against the stockCode passed to reachAlert.
     */
    public String code;
    /**
     * Holds the threshold strings that reachAlert tests.
     */
    public PriceValue values;

    // Field names match the JSON keys stored under "price_data".
    public class PriceValue {
        /**
         * In reachAlert, ph is an upper price bound (fires when price >= it), pl a lower price
         * bound (price <= it), phr a percent bound tested only on a rise and plr a percent bound
         * tested only on a fall.
         */
        public String ph;
        public String phr;
        public String pl;
        public String plr;
        public String hldp;
        public String hldq;
    }

    /**
     * Falls back to "[]" when nothing is stored, so the result is an empty list rather than null
     * in that case; the TypeToken supplies the generic element type that a plain class literal
     * cannot carry.
     */
    public static List<PriceData> getPriceData(Context ctx) {
        String data = SharedPrefsUtil.getUserValue(ctx, "price_data", "[]");
        Log.d(TAG, data);

        Gson gson = new Gson();
        List<PriceData> dataList = gson.fromJson(data, new TypeToken<ArrayList<PriceData>>() {
        }.getType());
        Log.d(TAG, dataList.toString());
        return dataList;
    }

    /**
     * Returns the raw JSON without parsing, for callers that pass the text on as-is.
     */
    public static String getPriceDataString(Context ctx) {
        String data = SharedPrefsUtil.getUserValue(ctx, "price_data", "[]");
        Log.d(TAG, data);
        return data;
    }

    /**
     * Returns true as soon as one enabled threshold of the entry whose code equals stockCode is
     * met by sCurrQuote. Returns false when the code has no entry, no threshold is enabled, or the
     * quote payload is missing or too short.
     */
    public static boolean reachAlert(PlayService playService, String stockCode, String sCurrQuote) {
        // The loop does not break, so when several entries share a code the last one wins.
        List<PriceData> dataList = getPriceData(playService);
        PriceValue alert = null;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).code.equals(stockCode)) {
                alert = dataList.get(i).values;
            }
        }
        if (alert == null) {
            return false;
        }
        // Thresholds are stored as "value:1" (enabled) or "value:0" (disabled).
        boolean anyEnabled = alert.ph.contains(":1") || alert.pl.contains(":1")
                || alert.phr.contains(":1") || alert.plr.contains(":1");

        if (anyEnabled) {
            // Only the segment after the first '=' is used as the payload; a payload under 10
            // characters is treated as no data.
            String[] stockQuotes = sCurrQuote.split("=");
            if (stockQuotes.length > 1) {
                if (stockQuotes[1].length() < 10) {
                    return false;
                }
                // Branch order matters: a code that passes more than one test is handled only by
                // the first. Tracked futures symbols also pass isForeignQuote, but their quotes
                // have the futures layout.
                if (QuoteFields.isForeignQuote(stockCode) && !FuturesQuoteParser.isTrackedSymbol(stockCode)) {
                    // A non-numeric field makes Double.parseDouble throw NumberFormatException out
                    // of this method; nothing here catches it.
                    Double priceNew = Double.parseDouble(QuoteFields.getLastPrice(stockQuotes[1]));
                    Double priceRaised = Double.parseDouble(QuoteFields.getPriceChange(stockQuotes[1]));
                    Double priceRaisePerc = Double.parseDouble(QuoteFields.getPriceChangePercent(stockQuotes[1]));

                    // The threshold value is the stored string with its flag stripped, e.g.
                    // "12.5:1" becomes 12.5, which fires once the price reaches 12.5 or more.
                    if (alert.ph.contains(":1") && priceNew >= Double.parseDouble(alert.ph.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.pl.contains(":1") && priceNew <= Double.parseDouble(alert.pl.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.phr.contains(":1") && priceRaised > 0 && priceRaisePerc >= Double.parseDouble(alert.phr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    // plr is compared as a signed percent: with "-3:1", a change of -3.5% fires
                    // because -3.5 <= -3, while -2% does not.
                    if (alert.plr.contains(":1") && priceRaised < 0 && priceRaisePerc <= Double.parseDouble(alert.plr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                } else if (FuturesQuoteParser.isTrackedSymbol(stockCode)) {
                    // Same four tests as the branch above, with the price, change and percent read
                    // through FuturesQuoteParser instead.
                    Double priceNew = Double.parseDouble(FuturesQuoteParser.getSymbol(stockQuotes[1]));
                    Double priceRaised = Double.parseDouble(FuturesQuoteParser.getPriceChange(stockQuotes[1]));
                    Double priceRaisePerc = Double.parseDouble(FuturesQuoteParser.getPriceChangePercent(stockQuotes[1]));

                    if (alert.ph.contains(":1") && priceNew >= Double.parseDouble(alert.ph.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.pl.contains(":1") && priceNew <= Double.parseDouble(alert.pl.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.phr.contains(":1") && priceRaised > 0 && priceRaisePerc >= Double.parseDouble(alert.phr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.plr.contains(":1") && priceRaised < 0 && priceRaisePerc <= Double.parseDouble(alert.plr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                } else if (StockHttp.isHkStock(stockCode)) {
                    // The payload is comma-separated; fields 6, 7 and 8 are read as price, change
                    // and percent.
                    String[] hk = stockQuotes[1].split(",");
                    Double priceNew = Double.parseDouble(hk[6]);
                    Double priceRaised = Double.parseDouble(hk[7]);
                    Double priceRaisePerc = Double.parseDouble(hk[8]);

                    if (alert.ph.contains(":1") && priceNew >= Double.parseDouble(alert.ph.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.pl.contains(":1") && priceNew <= Double.parseDouble(alert.pl.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.phr.contains(":1") && priceRaised > 0 && priceRaisePerc >= Double.parseDouble(alert.phr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.plr.contains(":1") && priceRaised < 0 && priceRaisePerc <= Double.parseDouble(alert.plr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                } else if (StockHttp.isStockCode(stockCode)) {
                    // Change and percent are derived from fields 3 and 2: with fields[2] = 10.00
                    // and fields[3] = 10.50, change is 0.50 and percent is 5.0.
                    String[] fields = stockQuotes[1].split(",");

                    Double priceNew = Double.parseDouble(fields[3]);
                    Double priceRaised = Double.parseDouble(fields[3]) - Double.parseDouble(fields[2]);
                    Double priceRaisePerc = priceRaised / Double.parseDouble(fields[2]) * 100;
                    if (alert.ph.contains(":1") && priceNew >= Double.parseDouble(alert.ph.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.pl.contains(":1") && priceNew <= Double.parseDouble(alert.pl.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.phr.contains(":1") && priceRaised > 0 && priceRaisePerc >= Double.parseDouble(alert.phr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                    if (alert.plr.contains(":1") && priceRaised < 0 && priceRaisePerc <= Double.parseDouble(alert.plr.replace(":1", "").replace(":0", ""))) {
                        return true;
                    }
                }
            } else {
                // A quote without '=' carries no payload, so no alert.
                return false;
            }
        }
        // Reached when no threshold is enabled, the code fits none of the four branches, or no
        // enabled threshold is met.
        return false;
    }
}
