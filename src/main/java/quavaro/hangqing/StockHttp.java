/*
 * Fetches quote text over HTTP and turns stock codes into quote requests. httpGet and
 * httpGetWithHeaders read a whole response into one string, and fetchText wraps httpGet with GBK.
 * fetchText is what the three AsyncTask entry points call off the main thread. Each entry point
 * first checks isNetworkConnected and returns silently when offline, then passes the result to a
 * StockReader or a PlayService.StockCallback in onPostExecute. isStockCode, isHkStock and
 * isFundCode classify codes, both for addStock's exchange prefix and for the type labels.
 */
package quavaro.hangqing;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import quavaro.hangqing.StockReader.StockReader;
import quavaro.hangqing.market.MarketResolver;
import quavaro.hangqing.quote.FuturesQuoteParser;
import quavaro.hangqing.quote.QuoteFields;
import quavaro.hangqing.settings.SettingsDialog;
import quavaro.hangqing.stocklist.StockListDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StockHttp {

    /**
     * Lines are joined without separators, so line breaks in the body are lost. An empty or null
     * charSet falls back to GBK, and a fixed Referer is sent on every request. On IOException the
     * stack trace is printed and whatever was read so far is returned.
     */
    public static String httpGet(String urlStr, String charSet) {
        URL url = null;
        HttpURLConnection http = null;
        InputStream in = null;
        BufferedReader read = null;
        StringBuffer sb = null;
        try {
            url = new URL(urlStr);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestProperty("Accept-Charset", "utf-8");
            http.setRequestProperty("contentType", "utf-8");
            http.setRequestProperty("Referer", "https://finance.sina.com.cn/realstock/company/sz002191/nc.shtml");
            http.setDoInput(true);
            http.setRequestMethod("GET");
            http.connect();
            in = http.getInputStream();
            read = new BufferedReader(new InputStreamReader(in, TextUtils.isEmpty(charSet) ? "GBK" : charSet));
            sb = new StringBuffer();
            String line;
            while ((line = read.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                http.disconnect();
                if (read != null) read.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // sb is still null when the request failed before reading began, which yields an empty
        // string rather than null.
        return sb == null ? "" : sb.toString();
    }

    /**
     * Uses the same read loop as httpGet, but also sends X-Requested-With and adds Referer and
     * Cookie only when they are non-empty; an empty string leaves that header out.
     */
    public static String httpGetWithHeaders(String urlStr, String charSet, String referer, String cookie) {
        URL url = null;
        HttpURLConnection http = null;
        InputStream in = null;
        BufferedReader read = null;
        StringBuffer sb = null;
        try {
            url = new URL(urlStr);
            http = (HttpURLConnection) url.openConnection();
            http.setRequestProperty("Accept-Charset", "utf-8");
            http.setRequestProperty("contentType", "utf-8");
            http.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if (!referer.equals("")) {
                http.setRequestProperty("Referer", referer);
            }
            if (!cookie.equals("")) {
                http.setRequestProperty("Cookie", cookie);
            }
            http.setDoInput(true);
            http.setRequestMethod("GET");
            http.connect();
            in = http.getInputStream();
            read = new BufferedReader(new InputStreamReader(in, TextUtils.isEmpty(charSet) ? "GBK" : charSet));
            sb = new StringBuffer();
            String line;
            while ((line = read.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                http.disconnect();
                if (read != null) read.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb == null ? "" : sb.toString();
    }

    /**
     * fetchText returns an empty string rather than null when the request fails, so the null check
     * in onPostExecute lets that empty text through to SetStockList.
     */
    public static void loadDefaultStockList(final Context context, final StockReader reader) {
        boolean isConnect = StockHttp.isNetworkConnected(context);
        if (!isConnect)
            return;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return StockHttp.fetchText(params[0]);
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    Log.i("GetDefaultStock", "服务端返回的信息是  :" + result);
                    reader.SetStockList(result);
                }
            }
        }.execute("http://www.stocklist.example/stocks.txt");
    }

    public static void showStockQuote(final String code, Context context, final PlayService.StockCallback callback) {
        Log.d("GetStockDisp", "code:" + code);
        boolean isConnect = StockHttp.isNetworkConnected(context);
        if (!isConnect) {
            return;
        }
        // stockPrefix is stripped before the request is built, so futures codes are requested
        // without it.
        final String url = "https://hq.sinajs.cn/list=" + code.replace(StockListDialog.stockPrefix, "");
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return StockHttp.fetchText(params[0]);
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    Log.i("GetStockDisp", "服务端返回的信息是  :" + result);
                    // Only a callback whose runtime class has the simple name StockReader receives
                    // the quote; any other callback is ignored.
                    if (callback != null && callback.getClass().getSimpleName().equals("StockReader")) {
                        // Checks run in order: the futures prefix, then foreign quotes, then codes
                        // failing isStockCode (HK if isHkStock, else INDEX), and the rest are
                        // STOCK. For example, "hk00700" fails isStockCode and strips to "00700",
                        // so it is HK, while "sh000001" passes isStockCode and is STOCK.
                        String quoteType = code.startsWith(StockListDialog.stockPrefix)
                                ? "FUTURE"
                                : QuoteFields.isForeignQuote(code)
                                ? "CURRENCY"
                                : !isStockCode(code)
                                ? (!isHkStock(code) ? "INDEX" : "HK")
                                : "STOCK";
                        // The callback gets "TYPE,code" with stockPrefix removed, together with
                        // the raw response.
                        callback.setCurrStock(quoteType + "," + code.replace(StockListDialog.stockPrefix, ""), result);
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Returns silently when offline or when the code is empty. Otherwise it requests the quote
     * with a derived prefix and then either adds the stock directly (needConfirm false) or shows a
     * confirm dialog. When needConfirm is true, context is cast to FullscreenMainActivity.
     */
    public static void addStock(final String code, final Context context, final SettingsDialog dialog, final StockReader reader, final boolean needConfirm) {
        if (!needConfirm)
            Log.d("checkStockToAdd", code);
        boolean isConnect = StockHttp.isNetworkConnected(context);
        if (!isConnect)
            return;
        if (code.equals(""))
            return;
        // Exchange prefix expected by the quote API
        String prefix = "";
        // The empty-code check above guarantees this substring has a character to take.
        String tmpCode = code.substring(0, 1);
        String realCode = code;
        // The leading digit picks the exchange: 6, 9 and 5 give sh, 8 gives bj, and anything else
        // gives sz. An already-prefixed code such as "sh600000" lands in sz here, and the s/S
        // check below then clears the prefix.
        if (isStockCode(code) || isFundCode(code)) {
            if (tmpCode.equals("6")) {
                prefix = "sh";
            } else if (tmpCode.equals("9")) {
                prefix = "sh";
            } else if (tmpCode.equals("8")) {
                prefix = "bj";
            } else if (tmpCode.equals("5")) {
                prefix = "sh";
            } else {
                prefix = "sz";
            }
            // Codes starting with "1" are refined by two characters: "12" and "16" give sz, and
            // others give sh. For example, "110031" gives sh and "160105" gives sz. tmpCode then
            // holds two characters.
            if (tmpCode.equals("1") && code.length() >= 2) {
                tmpCode = code.substring(0, 2);
                if (tmpCode.equals("12") || code.startsWith("16")) {
                    prefix = "sz";
                } else {
                    prefix = "sh";
                }
            }
            // A code that already carries a market prefix takes its prefix from MarketResolver,
            // overriding the digit rules.
            if (MarketResolver.hasMarketPrefix(code)) {
                MarketResolver resolver = new MarketResolver(code);
                prefix = resolver.prefix;
            }
            if (tmpCode.equals("s") || tmpCode.equals("S")) {
                prefix = "";
            }
        }
        // Foreign quotes, tracked futures symbols and stockPrefix codes get no prefix, whatever
        // was chosen above.
        if (QuoteFields.isForeignQuote(code)) {
            prefix = "";
        }
        if (FuturesQuoteParser.isTrackedSymbol(code)) {
            prefix = "";
        }
        if (code.startsWith(StockListDialog.stockPrefix)) {
            prefix = "";
        }
        // For HK codes, "hk…" gets "rt_" to form "rt_hk…", "rt_hk…" is kept as is, and a bare
        // "00700" becomes "rt_hk00700".
        if (isHkStock(code)) {
            if (code.startsWith("hk")) {
                prefix = "rt_";
            }
            if (code.startsWith("rt_hk")) {
                prefix = "";
            }
            if (code.startsWith("0")) {
                prefix = "rt_hk";
            }
        }
        // Captured so the stored code carries the same prefix that was requested.
        final String finalPrefix = prefix;
        final String url = "https://hq.sinajs.cn/list=" + prefix + realCode.replaceAll("\\" + StockListDialog.stockPrefix, "");
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return StockHttp.fetchText(params[0]);
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    Log.i("GetStock", "服务端返回的信息是  :" + result);
                    // The quote text follows "=" as comma-separated fields, the first being the
                    // name. A response without "=" adds nothing.
                    String[] parts = result.split("=");
                    if (parts.length <= 1)
                        return;
                    String[] fields = parts[1].split(",");
                    // The default label comes from isStockCode. The later checks override it in
                    // order, so the last match wins; for HK the name is taken from the second
                    // field.
                    String type = isStockCode(code) ? "股票" : "指数";
                    String name = fields[0];
                    // A response with a single field adds nothing and shows no dialog.
                    if (fields.length > 1) {
                        if (QuoteFields.isForeignQuote(code)) {
                            type = "外汇";
                            name = QuoteFields.getQuoteName(result);
                        }
                        if (FuturesQuoteParser.isTrackedSymbol(code)) {
                            type = "外汇";
                            name = FuturesQuoteParser.getProductName(result);
                        }
                        if (code.startsWith(StockListDialog.stockPrefix)) {
                            type = "期货";
                        }
                        if (isHkStock(code)) {
                            name = fields[1];
                            type = "港股";
                        }
                        // The confirmation shows the code as typed, without the derived prefix.
                        final String confirmText = name + "," + code;
                        if (!needConfirm) {
                            // Without confirmation the prefixed code is stored directly, with no
                            // dialog and no list refresh.
                            reader.AddStockList(finalPrefix + code, name, false);
                        } else {
                            final String finalName = name;
                            final String showType = type;
                            ((FullscreenMainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is built on the activity's UI thread because
                                    // onPostExecute hands off through runOnUiThread.
                                    new AlertDialog.Builder(context)
                                            .setTitle("添加" + showType)
                                            .setMessage("请确认添加: " + confirmText)
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                // Confirming stores the prefixed code and then
                                                // refreshes the activity's stock list dialog so the
                                                // new row appears.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    reader.AddStockList(finalPrefix + code, finalName, true);
                                                    ((FullscreenMainActivity) context).stockListDialog.refreshList();
                                                }
                                            }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Going back only logs; nothing is added.
                                            Log.i("alertdialog", " 请保存数据！");
                                        }
                                    }).show();
                                }
                            });
                        }
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Returns true as soon as any network reports CONNECTED; a null array or no connected entry
     * gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netinfoList = cm.getAllNetworkInfo();
        if (netinfoList != null) {
            for (int i = 0; i < netinfoList.length; i++) {
                if (netinfoList[i].getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True when the first character is a digit, or when it is s/S and the third character is a
     * digit. For example, "600000" and "sz000001" are true and "hk00700" is false. Empty or null
     * input throws inside the try and yields false.
     */
    public static boolean isStockCode(String c) {
        try {
            char a = c.charAt(0);
            if (a >= '0' && a <= '9')
                return true;
            if (a == 's' || a == 'S') {
                if (c.length() >= 3) {
                    a = c.charAt(2);
                    if (a >= '0' && a <= '9')
                        return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * "rt_hk" is removed before "hk", leaving the bare number, which must be five characters
     * starting with 0. For example, "rt_hk00700" gives true, and the six-character "000001" gives
     * false.
     */
    public static boolean isHkStock(String code) {
        String c = code.replace("rt_hk", "").replace("hk", "");
        return c.startsWith("0") && c.length() == 5;
    }

    /**
     * Exchange markers of either case are removed wherever they appear, and the rest must be six
     * characters starting with "16". For example, "sz160105" gives true.
     */
    public static boolean isFundCode(String c) {
        c = c.replaceAll("sz", "").replaceAll("sh", "")
                .replaceAll("SZ", "").replaceAll("SH", "")
                .replace("hk", "").replace("HK", "");
        return c.startsWith("16") && c.length() == 6;
    }

    /**
     * Always decodes as GBK.
     */
    public static String fetchText(String url) {
        return httpGet(url, "GBK");
    }

}
