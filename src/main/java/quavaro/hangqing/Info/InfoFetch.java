/*
 * Downloads news headlines for a stock from two sources and turns them into Info lists. fetch
 * loads an HTML list page and fetchSnowball loads a JSON timeline feed. Each runs on an AsyncTask
 * whose result goes to the IFetchHtml callback on the main thread. examEastMoney and examSnowball
 * parse those two result forms.
 */
package quavaro.hangqing.Info;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quavaro.hangqing.StockHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 负责从东方财富、雪球拉取并解析对应的资讯标题
 */
public class InfoFetch {
    public static final int INFO_MAX_ITEMS = 10;

    public static final String INFO_SITE_EASTMONEY = "EASTMONEY";
    public static final String INFO_SITE_SNOWBALL = "SNOWBALL";

    // 上一次拉取的时间
    private static Long lastFetchTime = 0L;

    public static List<Info> examEastMoney(String html) {
        Document doc = Jsoup.parse(html);
        return examEastMoney(doc);
    }

    public static List<Info> examEastMoney(Document doc) {
        List<Info> items = new ArrayList<Info>();
        // Each .listitem must contain .title > a, .author > a and .update, because a null from
        // selectFirst makes the text() call throw.
        for (Element elem : doc.select(".listitem")) {
            Info item = new Info(
                    elem.selectFirst(".title > a").text(),
                    elem.selectFirst(".author > a").text(),
                    elem.selectFirst(".update").text()
            );
            items.add(item);
            // At most INFO_MAX_ITEMS items are kept.
            if (items.size() >= INFO_MAX_ITEMS) {
                break;
            }
        }
        return items;
    }
    /**
     * 解析雪球的数据
     * @param json json数据
     * @return 列表
     */
    public static List<Info> examSnowball(String json){
        List<Info> items = new ArrayList<Info>();
        // 将JSON字符串解析为JSONObject
        JSONObject jsonObject = null;
        // A JSONException at any point stops the loop and returns the items parsed so far, which
        // may be none.
        try {
            jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            // 遍历JSONArray
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject info = (JSONObject)jsonArray.get(i);
                // The post's source field becomes the author, and created_at is kept unformatted
                // as the update text.
                items.add(new Info(info.getString("title"),info.getString("source"),info.getString("created_at")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
    /**
     * fetch from site.
     * @param stockCode stock code, "sz"/"sh" prefix is stripped
     * @param iFetchHtml fetch callback
     */
    public static void fetch(String stockCode, IFetchHtml iFetchHtml) {
        // 300000 ms is five minutes, so a call four minutes after the last one returns silently
        // without invoking the callback.
        if (new Date().getTime() - lastFetchTime < 300000) {
            // In five min since last time
            return;
        }
        // The time is recorded before the request runs, so a failed download still blocks new
        // fetches for five minutes.
        lastFetchTime = new Date().getTime();
        // Exchange prefixes are removed, so "sz000001" requests the list page for 000001.
        String url = "http://guba.eastmoney.com/list," +
                stockCode.replace("sz", "").replace("sh", "") + ",1_1.html";

        AsyncTask<String, Void, Document> getTask = new AsyncTask<String, Void, Document>() {
            @Override
            protected Document doInBackground(String... params) {
                String url = params[0];
                try {
                    // Runs on a background thread; an IOException yields null, and onPostExecute
                    // then skips the callback.
                    return Jsoup.connect(url).get();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Document doc) {
                if (doc != null) {
                    Log.i("InfoFetch", "服务端返回的信息是  :"+ doc);
                    if(iFetchHtml!=null){
                        iFetchHtml.doExam(doc);
                    }
                }
            }
        };
        getTask.execute(url);
    }
    /**
     * 获取来自雪球的信息
     */
    public static void fetchSnowball(String stockCode,IFetchHtml iFetchHtml) {
        // build URL
       String url = "https://xueqiu.com/statuses/stock_timeline.json?symbol_id="+stockCode+"&count=10&page=1&source=%E8%87%AA%E9%80%89%E8%82%A1%E6%96%B0%E9%97%BB&ts="+System.currentTimeMillis();
       Log.i("InfoFetchSnowball", "Url  :"+ url);
        // Unlike fetch, this is not throttled; the URL asks for the first page of ten items and
        // passes the current time as ts.
        AsyncTask<String, Void, String> getTask = new AsyncTask<String,Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                // The helper's result is passed on as it is; a null result skips the callback in
                // onPostExecute.
                return StockHttp.httpGetWithHeaders(url, "UTF-8", "", "YOUR_XUEQIU_COOKIE");
            }
            @Override
            protected void onPostExecute(String doc) {
                if (doc != null) {
                    Log.i("InfoFetchSnowball", "服务端返回的信息是  :"+ doc);
                    if(iFetchHtml!=null){
                        iFetchHtml.doExamSnowball(doc);
                    }

                }
            }
        };
        getTask.execute(url);
    }
}
