/*
 * Fetches one contract's quote and gives it to that contract. readContract returns at once when
 * offline, builds the request from Contract.getCode, fetches text on a background thread, and on
 * the UI thread passes the trimmed text after the first "=" to Contract.setPrice as a one-element
 * list.
 */
package quavaro.hangqing.future;

import android.os.AsyncTask;
import android.util.Log;

import quavaro.hangqing.FutureActivity;
import quavaro.hangqing.StockHttp;

import java.util.ArrayList;
import java.util.List;

public class CommonOper {
    private static String TAG = "CommonOper";

    public void readContract(final FutureActivity activity, final Contract contract, int state) {
        if (!StockHttp.isNetworkConnected(activity)) {
            return;
        }

        String str_futureHost = "https://hq.sinajs.cn/list=";
        String str_code= contract.getCode();
        String quoteUrl = str_futureHost + str_code;
        Log.d(TAG,quoteUrl);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return StockHttp.fetchText(strings[0]);
            }
            @Override
            protected void onPostExecute(String result) {
                //解析数据
                if(result != null){
                    Log.i(TAG,"服务端返回的信息是  :" + result);
                    String[] response = result.split("=");
                    if (response.length >= 2) {
                        List<String> content = new ArrayList<>();
                        // Keeps the text between the first and second "=", minus its first
                        // character and last two: for "x,y"; (length 6), substring(1, 4) gives
                        // x,y.
                        content.add(response[1].substring(1,response[1].length() - 2));
                        contract.setPrice(content);
                    }
                }
            }
        }.execute(quoteUrl);
    }
}
