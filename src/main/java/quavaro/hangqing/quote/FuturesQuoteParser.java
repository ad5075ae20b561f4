/*
 * Pulls fields from one comma-separated futures quote: the name from field 13, the symbol from
 * field 0, and the change and percent change from field 0 as the latest price against field 7 as
 * the previous price. Each getter returns "" for null input, a missing field or an unparsable
 * number, and isTrackedSymbol matches a fixed set of symbols exactly.
 */
package quavaro.hangqing.quote;

import android.util.Log;

public class FuturesQuoteParser {

    public static String getProductName(String data) {
        try {
            // Strips the trailing quote and semicolon, drops the bracketed spot silver and gold
            // tags, shortens the WTI crude name and swaps 延期 for TD.
            return data.split(",")[13].replace("\";", "").replace("（现货白银）", "").replace("（现货黄金）", "").replace("WTI纽约原油", "纽约原油").replace("延期", "TD");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSymbol(String data) {
        try {
            return data.split(",")[0].replace("\"", "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPriceChange(String data) {
        try {
            Log.d("FoFuture.getPriceChange",data);
            String[] arr = data.split(",");
            double latestPrice = Double.parseDouble(arr[0].replace("\"",""));
            double prevPrice = Double.parseDouble(arr[7].replace("\"",""));
            // E.g. latest 105.5 and previous 100 give "5.500".
            return String.format("%.3f", latestPrice - prevPrice);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPriceChangePercent(String data) {
        try {
            String[] arr = data.split(",");
            double latestPrice = Double.parseDouble(arr[0].replace("\"",""));
            double prevPrice = Double.parseDouble(arr[7]);
            // E.g. latest 105 and previous 100 give "5.00"; a previous price of zero formats as
            // Infinity or NaN instead of failing.
            return String.format("%.2f", (latestPrice - prevPrice) / prevPrice * 100d);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isTrackedSymbol(String symbol) {
        return symbol.equals("hf_XAG") || symbol.equals("hf_XAU")
                || symbol.equals("hf_OIL") || symbol.equals("hf_CL")
                || symbol.equals("hf_CHA50CFD") || symbol.equals("gds_AGTD")
                || symbol.equals("gds_AUTD");
    }
}
