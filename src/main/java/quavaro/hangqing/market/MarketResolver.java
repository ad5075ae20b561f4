package quavaro.hangqing.market;

import java.util.Locale;

/**
 * Tells the market of a mainland code written with its market prefix (sh, sz, bj).
 */
public class MarketResolver {
    public String prefix;

    public MarketResolver(String code) {
        prefix = hasMarketPrefix(code) ? code.substring(0, 2).toLowerCase(Locale.ROOT) : "";
    }

    public static boolean hasMarketPrefix(String code) {
        return code.matches("(?i)(sh|sz|bj)\\d+");
    }

    /**
     * Exchange traded funds: Shanghai 51xxxx, 56xxxx, 58xxxx and Shenzhen 159xxx, with or without
     * their market prefix.
     */
    public static boolean isEtf(String code) {
        String c = hasMarketPrefix(code) ? code.substring(2) : code;
        return c.matches("(51|56|58)\\d{4}|159\\d{3}");
    }
}
