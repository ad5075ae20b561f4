/*
 * Holds one news item's title, author and update text, and builds the sentence to read for it at
 * three levels of detail. A static map shared by all items counts reads per title; getRead updates
 * it and queryInfoReadTimes looks it up.
 */
package quavaro.hangqing.Info;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 每一个情报的Model
 */
public class Info {
    public String title;
    public String author;
    public String lastUpdate;

    public static Map<String, Integer> InfoReadTimes = new HashMap<String, Integer>();
    public int readTime = 3;
    public int TimeRead = 0;

    public Info(String t, String a, String updt) {
        // Keeps only the text before the first full-width "（", so "标题（附件）" becomes "标题"; a title
        // without that character is kept whole.
        String[] arr = t.split("（");
        title = arr[0];
        author = a;
        lastUpdate = updt;
    }

    public static Info createEmptyInfo(){
        return new Info(
                "行情朗读暂时未开通该产品的资讯获取",
                "行情朗读",
                Info.getTodayDateString()
        );
    }

    /**
     * Parses myLong as epoch milliseconds and formats it as month-day in the default time zone;
     * non-numeric input returns an empty string.
     */
    public static String getDateString(String myLong){
        SimpleDateFormat sdf =new SimpleDateFormat("MM-dd");
        try {
            return String.valueOf(sdf.format(Long.valueOf(myLong)));
        }catch (Exception e){
            return "";
        }
    }

    public static String getTodayDateString(){
        SimpleDateFormat sdf =new SimpleDateFormat("MM-dd");
        return String.valueOf(sdf.format(new Date(System.currentTimeMillis())));
    }

    public static Integer queryInfoReadTimes(String t) {
        if (InfoReadTimes.containsKey(t)) {
            return InfoReadTimes.get(t);
        } else {
            return 0;
        }
    }

    @SuppressLint("NewApi")
    public String getRead(int n) {
        TimeRead += 1;
        // Counts are keyed by title, so items that share a title also share one count.
        if (InfoReadTimes.containsKey(title)) {
            InfoReadTimes.replace(title, InfoReadTimes.get(title) + 1);
        } else {
            InfoReadTimes.put(title, 1);
        }
        // Any n other than 1 or 2 returns the bare title.
        switch (n) {
            case 0:
                return title;
            case 1:
                return title + ",作者:" + author;
            case 2:
                return title + "，" + author + "发布于：" + lastUpdate;
        }
        return title;
    }
}
