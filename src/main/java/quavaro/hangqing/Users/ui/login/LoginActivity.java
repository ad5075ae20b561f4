/*
 * Runs the QQ sign-in screen. It restores the saved openid, avatar and nickname, asks the tip
 * server whether this user has tipped, and switches the buttons between logged-out and logged-in
 * states. A login goes from the QQ button to tencent.login with uiListener, and through
 * onActivityResult to LoginUiListener, which calls handleAuthResponse. That method stores the
 * session, loads the profile, then calls requestTipStatus, whose reply arrives in onResult. The
 * fields openId, avatarUrl, nickName and isTipUser are written by preferences and network
 * callbacks and read by the display, sync and tip actions.
 */
package quavaro.hangqing.Users.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.tauth.Tencent;

import quavaro.hangqing.HQApp;
import quavaro.hangqing.R;
import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.StockHttp;
import quavaro.hangqing.callback.FetchTask;
import quavaro.hangqing.callback.ResultListener;
import quavaro.hangqing.device.AppUtil;
import quavaro.hangqing.web.WebViewLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ResultListener {

    /**
     * Inflated once in onCreate and used as the content view.
     */
    View rootView;

    /**
     * Set to this in onCreate; the listeners, AsyncTasks and toasts all use it, so it is null
     * before onCreate runs.
     */
    private LoginActivity context;

    private Tencent tencent;

    private LoginUiListener uiListener;

    private Button qqLoginButton = null;
    private Button logoutButton = null;
    private Button syncButton = null;
    private Button tipButton = null;
    private Button closeButton = null;

    private ProgressBar progressBar;
    private ImageView avatarView;
    private TextView nickView;
    private ImageView syncView;

    private String openId = "";
    private String avatarUrl = "";
    private String nickName = "";

    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it runs on the main looper and may touch avatarView; messages with any other what value are
     * ignored.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3001) {
                Bitmap bitmap = (Bitmap) msg.obj;
                avatarView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Starts false and only onResult sets it true, so until a tip reply matches, the visibility
     * lines show tipButton and hide syncView.
     */
    Boolean isTipUser = false;

    /**
     * Fetches the QQ profile off the main thread, then on the main thread reads nickname and
     * figureurl_qq_1, persists them and shows them; a null result or a missing key leaves the
     * fields unchanged and only prints a stack trace.
     */
    private void loadUserInfo(String access_token, String openid) {

        String getUserUrl = "https://graph.qq.com/user/get_simple_userinfo?access_token=" + access_token + "&oauth_consumer_key=YOUR_QQ_APP_ID&openid=" + openid;

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                return StockHttp.httpGet(url, "UTF-8");
            }

            @Override
            protected void onPostExecute(String result) {

                if (result != null) {
                    try {
                        //JSON类数据转换type
                        Log.d("LoginActivity", "GetUserInfo:" + result);
                        JSONObject json = new JSONObject(result);
                        nickName = json.getString("nickname");
                        avatarUrl = json.getString("figureurl_qq_1");

                        // Saved so that a later onCreate can show the profile before any network
                        // call.
                        SharedPrefsUtil.setLoginValue(context, "avatar", avatarUrl);
                        SharedPrefsUtil.setLoginValue(context, "nick", nickName);

                        showUserInfo();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        task.execute(getUserUrl);
    }

    /**
     * The nickname is shown at once, but the avatar download runs on its own thread because
     * network I/O is not allowed on the main thread; the bitmap goes back through imageHandler.
     */
    private void showUserInfo() {
        nickView.setText(nickName);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LoginActivity", "getURLimage in new thread.");
                Bitmap bitmap = AppUtil.downloadBitmap(avatarUrl);
                // The what value must match the check in imageHandler, or the bitmap is dropped.
                Message msg = new Message();
                msg.what = 3001;
                msg.obj = bitmap;
                imageHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Sends the saved stock string and the openid as query parameters; the "stocks" value in the
     * reply replaces both the saved list and the app-wide reader list.
     */
    private void syncStocks(String stocks, String openid) {
        String syncUrl = "http://service.stockapp.example/stocks?str1=" + stocks + "&str2=" + openid;

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                return StockHttp.fetchText(url);
            }

            @Override
            protected void onPostExecute(String result) {

                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String stocks = json.getString("stocks");

                        //save stocks locally
                        SharedPrefsUtil.setUserValue(context, "stocks", stocks);

                        // 设置全局的股票代码
                        ((HQApp) getApplication()).stockExtra.reader.SetStockList(stocks, true);

                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, "同步自选股成功！", Toast.LENGTH_LONG).show();
                        // Returning here keeps the failure toast below from also showing after a
                        // success.
                        return;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached on a null result or on any exception while parsing or saving; the
                // spinner is hidden on both paths.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, "同步自选股失败！", Toast.LENGTH_LONG).show();
            }
        };

        task.execute(syncUrl);
    }

    /**
     * Posts a JSON body holding openId as str1, so an openId of "abc" gives {    "str1":"abc"};
     * FetchTask reports back to onResult because this is passed as the listener. It is called from
     * onCreate with the stored id, which may be empty, and again after each login.
     */
    private void requestTipStatus() {
        String tipStatusUrl = "http://service.stockapp.example/api/pay/tip_user";
        String params = "{    \"str1\":\"" + openId + "\"}";

        FetchTask ft = FetchTask.create(this, tipStatusUrl, params, this, true);
        ft.execute();
    }

    /**
     * Called from LoginUiListener.onCancel to undo the spinner that the login click showed.
     */
    public void onLoginCancelled() {
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(context, "用户取消了登录！", Toast.LENGTH_LONG).show();
    }

    /**
     * Uses a plain substring test, so only a reply containing "str1":"1" changes anything.
     * isTipUser is set before the visibility lines read it, so a tipper ends with tipButton hidden
     * and syncView shown; the profile is reloaded using the SDK's current token.
     */
    @Override
    public void onResult(String result) {
        Log.i("LoginActivity", "get tip result:" + result);
        //callback of requestTipStatus, validate the isTipUser value
        if(result.contains("\"str1\":\"1\"")) {
            loadUserInfo(tencent.getAccessToken(), openId);
            isTipUser = true;
            qqLoginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.VISIBLE);
            tipButton.setVisibility(isTipUser ? View.GONE : View.VISIBLE);
            syncView.setVisibility(isTipUser ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called from LoginUiListener.onComplete. A missing access_token, expires_in or openid key
     * makes getString throw, which lands in the catch and shows the failure toast. The token is
     * applied and the profile loaded only when all three are non-empty, but the openid is saved
     * and the buttons switched in every case that gets past the parsing.
     */
    public void handleAuthResponse(JSONObject json) {
        try {
            tencent.initSessionCache(json);
            String token = json.getString("access_token");
            String expires = json.getString("expires_in");
            openId = json.getString("openid");

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);

                loadUserInfo(token, openId);
            }
            // Saved even when empty, and read back by the next onCreate.
            SharedPrefsUtil.setLoginValue(context, "openid", openId);

            progressBar.setVisibility(View.INVISIBLE);

            qqLoginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.VISIBLE);
            tipButton.setVisibility(isTipUser ? View.GONE : View.VISIBLE);
            syncView.setVisibility(isTipUser ? View.VISIBLE : View.GONE);

            // Runs after openId has been reassigned, so the tip check uses the new account.
            requestTipStatus();

        } catch (Exception e) {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(context, "登录失败！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The QQ login comes back as an activity result; handing it to the SDK with uiListener is what
     * lets the SDK deliver the outcome to LoginUiListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here: preferences are read before showUserInfo, views are found before any
     * visibility change, and the tip request goes out before the session check, but its reply only
     * arrives later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView =  getLayoutInflater().inflate(R.layout.activity_login, null);
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        setContentView(rootView);

        openId = SharedPrefsUtil.getLoginValue(this, "openid", "");
        avatarUrl = SharedPrefsUtil.getLoginValue(this, "avatar", "");
        nickName = SharedPrefsUtil.getLoginValue(this, "nick", "");

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Below KitKat a fixed flag value is set; from KitKat on, the navigation and status bars
        // are hidden with sticky immersive mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions =
                    // Hide navigation bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Status Bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            |   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        context = this;

        Tencent.setIsPermissionGranted(true);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        // Holds this activity so the SDK callbacks can reach handleAuthResponse and
        // onLoginCancelled.
        uiListener = new LoginUiListener(context);

        qqLoginButton = (Button) findViewById(R.id.qqloginbtn);
        logoutButton = (Button)this.findViewById(R.id.logout);
        syncButton = (Button)this.findViewById(R.id.sync);
        tipButton = (Button)this.findViewById(R.id.tip);
        closeButton = (Button)this.findViewById(R.id.close);
        progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        nickView = (TextView)this.findViewById(R.id.nick);
        avatarView = (ImageView)this.findViewById(R.id.head);
        syncView = (ImageView)this.findViewById(R.id.icon_sync);

        // The cached profile is shown only when both the avatar and the openid were saved, so
        // after a logout, which clears only the openid, nothing is shown.
        if (!TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(openId))
            showUserInfo();

        Log.i("SplashActivity", "openId is:" + openId);
        requestTipStatus();//asynchronous request
        // isTipUser is still false here because the tip reply has not arrived, so the tip button
        // starts visible.
        if (tencent.isSessionValid()) {
            Log.d("LoginActivity", "OnCreate, isSessionValid:" + tencent.isSessionValid());
            qqLoginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.VISIBLE);
            tipButton.setVisibility(isTipUser ? View.GONE : View.VISIBLE);
            syncView.setVisibility(isTipUser ? View.VISIBLE : View.GONE);
        }

        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Tencent.resetQQAppInfoCache();
                if (!tencent.isQQInstalled(context)) {
                    Toast.makeText(context, "未检测到QQ，若已安装请退出后重试！", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("LoginActivity", "QQ CLICKED, isSessionValid:" + tencent.isSessionValid());
                    // With no valid session the spinner stays up until handleAuthResponse or
                    // onLoginCancelled hides it.
                    if (!tencent.isSessionValid()) {
                        progressBar.setVisibility(View.VISIBLE);
                        tencent.login(context, "all", uiListener);
                    } else {
                        qqLoginButton.setVisibility(View.GONE);
                        logoutButton.setVisibility(View.VISIBLE);
                        syncButton.setVisibility(View.VISIBLE);
                        tipButton.setVisibility(isTipUser ? View.GONE : View.VISIBLE);
                        syncView.setVisibility(isTipUser ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });

        this.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clears the SDK session and the saved openid; the avatar and nickname stay in
                // preferences.
                tencent.logout(context);
                SharedPrefsUtil.setLoginValue(context, "openid", "");

                context.finish();
            }
        });

        // 关闭按钮的逻辑
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.finish();
            }
        });

        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The timestamp makes each tip page URL distinct; the id comes from the SDK, not
                // from the openId field.
                String stime = Long.toString(System.currentTimeMillis());

                WebViewLauncher.open(context, "http://service.stockapp.example/tip/tip.html?u=" + tencent.getOpenId() + "&ts=" + stime, "");
            }
        });

        this.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hidden again by syncStocks on both success and failure.
                progressBar.setVisibility(View.VISIBLE);

                //sync local stocks to remote
                String savedStocks = SharedPrefsUtil.getUserValue(context, "stocks", "");
                Log.i("saved stock list", savedStocks);

               syncStocks(savedStocks, openId);
            }
        });

        // Shows tipButton and runs its click listener, so tapping the icon opens the tip page;
        // tipButton stays visible afterwards.
        syncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tipButton.setVisibility(View.VISIBLE);
                tipButton.performClick();
            }
        });
    }
}
