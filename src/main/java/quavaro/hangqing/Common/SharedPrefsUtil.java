/*
 * Stores and reads string values in two private preference files, "Login" and "user", through thin
 * public wrappers that pass the file name to one shared setter and getter.
 */
package quavaro.hangqing.Common;

import android.content.Context;
import android.content.SharedPreferences;

// 读写 "Login" 与 "user" 两个 SharedPreferences 文件中字符串值的工具类
public class SharedPrefsUtil {
    // login key value
    public static void setLoginValue(Context c, String key, String value) {
        setPref(c, "Login", key, value);
    }

    public static String getLoginValue(Context c, String key, String defaultValue) {
        return getPref(c, "Login", key, defaultValue);
    }

    // user key value
    public static void setUserValue(Context c, String key, String value) {
        setPref(c, "user", key, value);
    }

    public static String getUserValue(Context c, String key, String defaultValue) {
        return getPref(c, "user", key, defaultValue);
    }

    /**
     * Writes synchronously with commit, so the value is on disk when this returns; any exception
     * is caught and discarded, and callers get no sign that the write failed.
     */
    private static void setPref(Context c, String fileName, String key, String value) {
        try {
            SharedPreferences sp = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(key, value);
            ed.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Returns defaultValue when the key was never set in that file.
     */
    private static String getPref(Context c, String fileName, String key, String defaultValue) {
        SharedPreferences info = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String value = info.getString(key, defaultValue);
        return value;
    }
}
