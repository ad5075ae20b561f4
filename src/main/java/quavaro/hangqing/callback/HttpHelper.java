package quavaro.hangqing.callback;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP calls for the app's own backend and for form searches: run them off the main
 * thread.
 */
public class HttpHelper {

    /**
     * @param body the JSON body
     * @param post true POSTs body; false GETs url and sends no body
     * @return the reply text, "" when the call fails
     */
    public static String fetch(String url, String body, boolean post) {
        try {
            return request(url, post ? body.getBytes(StandardCharsets.UTF_8) : null, "application/json; charset=utf-8", "UTF-8");
        } catch (IOException e) {
            Log.w("HttpHelper.fetch", url, e);
            return "";
        }
    }

    /**
     * POSTs the fields as a form in the given charset; the reply text, "" when the call fails.
     */
    public static String post(String url, Map<String, String> form, String charset) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
            }
            return request(url, sb.toString().getBytes(charset), "application/x-www-form-urlencoded; charset=" + charset, charset);
        } catch (IOException e) {
            Log.w("HttpHelper.post", url, e);
            return "";
        }
    }

    private static String request(String url, byte[] body, String contentType, String charset) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestMethod("POST");
                http.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body);
                }
            }
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toString(charset);
            }
        } finally {
            http.disconnect();
        }
    }
}
