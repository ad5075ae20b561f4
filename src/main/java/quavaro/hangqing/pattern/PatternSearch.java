/*
 * Looks up an instrument on a remote quote service and turns its emerging candlestick patterns
 * into Chinese sentences, which are appended to a list the caller supplies for reading aloud.
 * searchSymbol resolves a stock code to pair ids, using the static cache when it can, then calls
 * fetchPatterns for each match. fetchPatterns downloads the patterns, keeps them by reliability
 * according to the static switches, and formats each one. Both network steps run in AsyncTasks, so
 * the calls return at once and sentences reach the list later, on the UI thread. The switches and
 * the cache are static and shared by every caller; readTech is read when a search starts, and the
 * other switches are read when a pattern reply arrives.
 */
package quavaro.hangqing.pattern;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import quavaro.hangqing.StockHttp;
import quavaro.hangqing.callback.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternSearch {
    /**
     * 搜索结果缓存
     */
    public static HashMap<String, SearchResult> cache = new HashMap<>();

    /**
     * 是否朗读技术形态信息开关
     */
    public static boolean readTech;

    /**
     * 是否过滤技术形态－高-过滤器开关
     */
    public static boolean filterHigh;

    /**
     * 是否过滤技术形态－中-过滤器开关
     */
    public static boolean filterMid;

    /**
     * 是否过滤技术形态－低-过滤器开关
     */
    public static boolean filterLow;

    /**
     * 是否朗读技术形态的技术说明
     */
    public static boolean readInfo;

    /**
     * 转换形态名称
     * @param patternName 英文形态名称
     * @return 中文形态名称，未知时原样返回
     */
    public static String translatePatternName(String patternName) {
        // Matching is exact and case-sensitive, so any other spelling falls through to default and
        // is read unchanged in English.
        switch (patternName){
            case "Falling Three Methods":return "下降三法";
            case "Harami Bearish":return "看跌孕线";
            case "Upside Gap Three Methods":return "向上跳空三法";
            case "Three Inside Up":return "三内升";
            case "Tri-Star Bearish":return "看跌三星";
            case "Harami Bullish":return "看涨孕线";
            case "Bullish Engulfing":return "看涨吞没";
            case "Abandoned Baby Bullish":return "底部弃婴";
            case "Engulfing Bearish":return "看跌吞没";
            case "Harami Cross Bearish":return "看跌十字孕线";
            case "Separating Lines Bullish":return "分离线看涨";
            case "Bullish doji Star":return "看涨十字星";
            case "Dragonfly Doji":return "蜻蜓十字星";
            case "Hanging Man":return "上吊线";
            case "Inverted Hammer":return "倒锤子线";
            case "Stick Sandwich":return "竖状三明治";
            case "Evening Doji Star":return "黄昏十字星";
            case "Deliberation Bearish":return "审慎下跌";
            case "Belt Hold Bullish":return "看涨捉腰带";
            case "Advance Block Bearish":return "大敌当前";
            case "Morning Doji Star":return "十字启明星";
            case "Dark Cloud Cover":return "乌云盖顶";
            case "Three Black Crows":return "三只乌鸦";
            case "Three Outside Down":return "三外降";
            case "Bullish Hammer":return "看涨锤子线";
            case "Gravestone Doji":return "墓碑十字线";
            case "Downside Gap Three Methods":return "向下跳空三法";
            case "Harami Cross":return "十字孕线";
            case "Evening Star":return "黄昏十字星";
            case "Belt Hold Bearish":return "看跌捉腰带";
            case "Doji Star Bearish":return "看跌十字星";
            case "Three Outside Up":return "三外升";
            case "Break Away Bearish":return "脱离看跌";
            case "Three Inside Down":return "三内降";
            case "On Neck Bearish":return "看跌待入线";
            case "Shooting Star":return "流星线";
            case "Homing Pigeon":return "家鸽";
            case "Break Away Bullish":return "脱离看涨";
            default:return patternName;
        }
    }


    /**
     * 获取服务端指定品种的技术形态，并加入朗读列表
     */
    public static void fetchPatterns(final Context context,final List<String> patternList, final String pairId,final String name, final String link, final boolean isStock) {
        // Offline, the call returns at once and adds nothing to patternList.
        if(!StockHttp.isNetworkConnected(context)){return;}
        /**
         * 1.发送请求，向服务器获取技术形态信息
         */
        String url = "https://cn.investing.com/instruments/Service/cspFilter?pairID=" + pairId + "&time_frames%5B%5D=900&time_frames%5B%5D=1800&time_frames%5B%5D=3600&time_frames%5B%5D=18000&time_frames%5B%5D=86400&time_frames%5B%5D=week&time_frames%5B%5D=month&patterns_type%5B%5D=completed&patterns_type%5B%5D=emerging&directions%5B%5D=Bullish&directions%5B%5D=Bearish&importance%5B%5D=low&importance%5B%5D=moderate&importance%5B%5D=high";
        // The download runs off the UI thread, and onPostExecute parses the reply on the UI
        // thread, so patternList is only appended to from there.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground( String... params ) {
                String url = params[0];
                return StockHttp.httpGetWithHeaders(url, "utf-8","","");
            }
            @Override
            protected void onPostExecute(String result) {
                // A null result skips all parsing and adds nothing.
                if(result!=null) {
                    Log.i("getPatterns","服务端返回的信息是  :" + result);
                    try {
                        JSONObject resultJO=new JSONObject(result);
                        // Only the emerging array is read; if it is absent, getJSONArray throws,
                        // the catch below swallows it, and the list is left unchanged.
                        JSONArray emerging=resultJO.getJSONArray("emerging");
                        JSONArray filteredArray=new JSONArray();
                        JSONArray filteredMidArray=new JSONArray();
                        JSONArray filteredLowArray=new JSONArray();
                        //按可靠性分组
                        for (int i = 0; i < emerging.length(); i++) {
                            // Each entry goes into at most one bucket, chosen by its exact
                            // reliability text; entries with any other text are dropped.
                            if ( ((JSONObject) emerging.get(i)).getJSONObject("desc").getString("reliability").equals("高") ) //高重要性
                            {
                                filteredArray.put(emerging.get(i));
                            }

                            if ( ((JSONObject) emerging.get(i)).getJSONObject("desc").getString("reliability").equals("中等重要性") ) //中等重要性
                            {
                                filteredMidArray.put(emerging.get(i));
                            }

                            if ( ((JSONObject) emerging.get(i)).getJSONObject("desc").getString("reliability").equals("低") ) //低重要性
                            {
                                filteredLowArray.put(emerging.get(i));
                            }

                        }


                        // The high bucket is kept only when filterHigh is true; otherwise it is
                        // emptied from the end so indexes do not shift, and the version check
                        // exists because JSONArray.remove is only available from API level 19.
                        if (!filterHigh){    //如果不过滤
                            for (int i = filteredArray.length()-1; i >=0 ; i--) {
                                if ( Build.VERSION.SDK_INT >=19) {
                                    filteredArray.remove(i);
                                }
                            }
                        }

                        // The mid and low buckets are appended only when their switch is true, so
                        // the final order is high, then mid, then low.
                        if (filterMid){    //如果过滤
                            for (int i = 0; i < filteredMidArray.length(); i++) {
                                filteredArray.put(filteredMidArray.get(i));
                            }
                        }

                        if (filterLow){    //如果过滤
                            for (int i = 0; i < filteredLowArray.length(); i++) {
                                filteredArray.put(filteredLowArray.get(i));
                            }
                        }

                        for (int i = 0; i < filteredArray.length(); i++) {
                            JSONObject quotationItem = (JSONObject)filteredArray.get(i);
                            JSONObject desc = quotationItem.getJSONObject("desc");
                            // The reversal wording in the type is swapped for the bearish and
                            // bullish pattern terms before it is read.
                            String type = desc.getString("type").replace("熊市逆转", "看跌形态").replace("牛市逆转", "看涨形态");
                            String period=quotationItem.getString("timeframe");
                            // Timeframe codes are seconds or period names; any other value is read
                            // as it arrives.
                            switch (period){
                                case "900":period="15分钟";break;
                                case "1800":period="30分钟";break;
                                case "3600":period="1小时";break;
                                case "18000":period="5小时";break;
                                case "86400":period="日";break;
                                case "week":period="周";break;
                                case "month":period="月";break;
                            }
                            // The phrase naming the instrument, period and pattern type is spoken
                            // twice, followed by the translated pattern name and its reliability;
                            // the service's own description is added only when readInfo is true.
                            String q = name+"在【" + period+"K线】上出现【"+type+"】，"+name+"在【" + period+"K线】上出现【"+type+"】，【"+ translatePatternName(desc.getString("name")) +"】形态，该形态可靠性为：【"+desc.getString("reliability")+"】" +(readInfo? "，"+"关于该形态的技术说明如下："+  desc.getString("desc") :"");
                            // Each % becomes a full-width ％, so the decode below never meets an
                            // incomplete escape, which would make URLDecoder throw; the decode
                            // still turns any + into a space.
                            q = q.replace("%", "％");
                            q = URLDecoder.decode(q,"UTF-8") ;
                            Log.d("技术形态",q);
                            // Nothing here clears patternList, so fetching the same instrument
                            // again appends the same sentences again.
                            patternList.add(q);

                        }



                    } catch (JSONException e) {
                        // A failure stops processing at that entry, and sentences already added
                        // stay in the list.
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Getting the pairId by searching from webSite
     * @param context context
     * @param patternList list the found patterns are added to
     * @param stockCode stock code used as search text and cache key
     * @param name name
     * @param isStock is stock
     */
    public static void searchSymbol(final Context context, final List<String> patternList, final String stockCode, final String name, final boolean isStock){

        if(!StockHttp.isNetworkConnected(context)){return;}

        Log.d("getSearchSuggest", "bReadTech:"+readTech+";" +"bFilterHigh:"+filterHigh+";" +"bFilterMid:"+filterMid+"bFilterLow:"+filterLow+";"+"bReadInfo:"+readInfo);

        // readTech is checked before the cache, so turning it off stops both cached and fresh
        // lookups.
        if(!readTech)
            return;

        // A cached code skips the search and fetches patterns only for its one stored instrument.
        if (cache.containsKey(stockCode)) {
            fetchPatterns(context, patternList, cache.get(stockCode).pairId, cache.get(stockCode).name, cache.get(stockCode).link,isStock);
            return;
        }

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground( String... params ) {
                String url = params[0];
                Map<String, String> nameValuePairs = new HashMap<>();
                // Removes every occurrence of sz, sh and _ from the code; e.g. "sz000001" is
                // searched as "000001".
                nameValuePairs.put("search_text", stockCode.replace("sz","").replace("sh","").replace("_",""));
                return HttpHelper.post("https://cn.investing.com/search/service/searchTopBar",
                        nameValuePairs, "utf-8");
            }
            @Override
            protected void onPostExecute(String result) {
                if(result!=null) {
                    Log.i("getSearchSuggest","服务端返回的信息是  :" + result);
                    try {
                        JSONObject resultJO=new JSONObject(result);
                        JSONArray quotesArray=resultJO.getJSONArray("quotes");
                        // Each quote returned starts its own pattern fetch, so one search can add
                        // sentences for several instruments, in whatever order those requests
                        // finish.
                        for (int i = 0; i < quotesArray.length(); i++) {
                            JSONObject quotationItem = (JSONObject)quotesArray.get(i);
                            fetchPatterns(context, patternList, quotationItem.getString("pairId"), quotationItem.getString("name"), quotationItem.getString("link"), isStock);
                            // Only the first hit is cached under stockCode, so later calls reuse
                            // just that one instrument.
                            if (!cache.containsKey(stockCode)) {
                                cache.put(stockCode, new SearchResult(stockCode, quotationItem.getString("name"), quotationItem.getString("pairId"), quotationItem.getString("link")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }.execute( "https://cn.investing.com/search/service/searchTopBar");
    }




    /**
     * Holds what a cached lookup passes to fetchPatterns: the name read in sentences, the pair id
     * sent in the pattern request, and the link; the stockCode argument is not stored.
     */
    public static class SearchResult{
        public String name;
        public String pairId;
        public String link;

        public SearchResult(String stockCode,  String name, String pairId,  String link){
            this.name = name;
            this.pairId = pairId;
            this.link = link;

        }
    }


}
