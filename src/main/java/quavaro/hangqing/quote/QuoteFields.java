/*
 * Reads fields from one comma-separated currency quote, taking field 8 as the latest price and
 * field 3 as the previous price. Change and percent change are printed to four decimals, and every
 * getter returns "" when the data is null, too short or unparsable.
 */
package quavaro.hangqing.quote;

public class QuoteFields {

    /**
     * The quote is a comma-separated record. Field 9 is the currency's name (the time is field
     * 0). A missing field or null data gives "".
     */
    public static String getQuoteName(String data) {
        try {
            return data.split(",")[9];
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLastPrice(String data) {
        try {
            return data.split(",")[8];
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPriceChange(String data) {
        try {
            String[] arr = data.split(",");
            double latestPrice = Double.parseDouble(arr[8]);
            double prevPrice = Double.parseDouble(arr[3]);
            // E.g. latest 7.1234 and previous 7.1000 give "0.0234"; the percent version gives
            // "0.3296".
            return String.format("%.4f", latestPrice - prevPrice);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPriceChangePercent(String data) {
        try {
            String[] arr = data.split(",");
            double latestPrice = Double.parseDouble(arr[8]);
            double prevPrice = Double.parseDouble(arr[3]);
            return String.format("%.4f", (latestPrice - prevPrice) / prevPrice * 100d);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isForeignQuote(String data) {
        // Only the USD and DINIW tests ignore case; the original string goes to isTrackedSymbol,
        // which needs an exact match. Null data throws.
        String s = data.toUpperCase();
        return (s.contains("USD") || s.contains("DINIW") || FuturesQuoteParser.isTrackedSymbol(data));
    }
}
