/*
 * Manages the activity's list of watched quotes in a dialog. The constructor sizes the window in
 * density-scaled pixels. initControls binds the list view to the activity reader's shared list and
 * reconciles that list with the contracts saved in the grid adapter. Codes added from the text
 * field or from the index and forex spinners go through StockHttp.addStock, followed by three
 * delayed refreshes of the activity's list view. The return button dismisses the dialog and builds
 * database tables on a background thread from the names in that same shared list.
 */
package quavaro.hangqing.stocklist;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import quavaro.hangqing.FullscreenMainActivity;
import quavaro.hangqing.R;
import quavaro.hangqing.future.Contract;
import quavaro.hangqing.future.gridAdapter;
import quavaro.hangqing.StockHttp;
import quavaro.hangqing.StockPauseAdapter;
import quavaro.hangqing.storage.PriceDbHelper;

import java.util.List;
import java.util.Map;

public class StockListDialog extends Dialog {

    /**
     * Marks entries that come from saved grid contracts; the reconciliation in initControls
     * removes only entries that start with this prefix.
     */
    public static String stockPrefix = "*";
    ListView listView = null;
    /**
     * Set by casting the constructor's context; its reader.list is the data source shared by the
     * adapter, the reconciliation and the export task.
     */
    FullscreenMainActivity activity ;

    /**
     * width and height are in dp and are scaled by screen density, so 360 by 550 at density 2.0
     * gives a centered 720 by 1100 pixel window; the final cast throws ClassCastException unless
     * the context is a FullscreenMainActivity.
     */
    public StockListDialog(@NonNull Context context, int width, int height, int layoutId, int style) {
        super(context, style);
        this.setContentView(layoutId);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();


        //这里处理一下适配问题。。。。
        //对话框的宽高要乘以屏幕密度换算成像素。
        float density = getDisplayDensity(context);
        int w = (int) (width * density);
        int h = (int) (height * density);

        lp.width = w;

        lp.height = h;



        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        activity = (FullscreenMainActivity) context;

    }
    /**
     * Wires every control through initControls before showing the dialog, and returns the instance
     * so the caller can later call refreshList or clearInput.
     */
    public static StockListDialog createAndShow(Context context){

        StockListDialog sld= new StockListDialog(context, 360, 550, R.layout.layout_add_stock, R.style.BaseDialog);

        sld.initControls();
        sld.show();

        return sld;
    }

    /**
     * Compares code with the part of each entry's "tv_name" before the first '[', so "*AB[name]"
     * is tested as "*AB"; the match is exact, the loop stops at the first hit, and an empty list
     * gives false.
     */
    public static boolean containsStock(List<Map<String, Object>> list, String code){
        for(int i=0;i<list.size();i++){
                String test = list.get(i).get("tv_name").toString().split("\\[")[0];
            if(test.equals(code))
                return true;
        }
        return false;
    }

    private float getDisplayDensity(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.density;
    }

    /**
     * If the reader's list is null, this shows a toast and returns before any listener is
     * attached, so the buttons in the dialog stay unwired for this instance.
     */
    private void initControls() {

        if (listView == null) {
            listView = this.findViewById(R.id.lv_stocks);
        }

        if(activity.reader.list == null){
            Toast.makeText(activity,"请先初始化stocklist",Toast.LENGTH_LONG).show();
            return;
        }
        Log.d("StockListDialog.initControls", "reader.list.count:" + activity.reader.list);

        // The adapter wraps reader.list directly, so later calls only need notifyDataSetChanged to
        // show changes made to that list elsewhere.
        if (listView.getAdapter() == null)
            listView.setAdapter( new StockPauseAdapter(activity, activity.reader.list, //数据源
                    R.layout.stock_list_item,// ListItem的XML实现

                    //显示的字段
                    new String[] { "tv_name"},

                    //ListItem的XML文件里面TextView的ID
                    new int[] { R.id.stock_name }));
        else {
            ((StockPauseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }

        gridAdapter grid = gridAdapter.getInstance(activity,null);
        List<Contract> list = grid.getSavedList();
        //补上已保存的合约，去掉不再保存的合约
        String saved_list =",";
        // Saved contracts missing from the list are appended with the prefix, while every saved
        // code goes into saved_list for the removal pass.
        for (Contract contract : list){
          if(!containsStock(activity.reader.list,stockPrefix+contract.getCode())) {
                activity.reader.AddStockList(stockPrefix+contract.getCode(), contract.getName(), false);
            }
            saved_list += stockPrefix+contract.getCode()+",";
        }
        // Walks backwards so that removing index i does not shift the entries still to be visited;
        // unprefixed entries are never removed here.
        for(int i = activity.reader.list.size()-1 ; i >=0 ; i--){
            String test = activity.reader.list.get(i).get("tv_name").toString().split("\\[")[0];
            if(!saved_list.contains(","+test+",")&&test.startsWith(stockPrefix)){
                Log.d("willRemove",""+activity.reader.list.get(i).get("tv_name"));
                activity.reader.list.remove(i);

            }
        }

        TextView tv = this.findViewById(R.id.add_code);
        // The confirm button is enabled only when the text has exactly 6 characters or
        // StockHttp.isHkStock accepts it, and disabled otherwise, including after clearInput
        // empties the field.
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 6 ||StockHttp.isHkStock(String.valueOf(s))) {


                    Button sure = findViewById(R.id.add_code_sure);

                    sure.setEnabled(true);
                }else{
                    Button sure = findViewById(R.id.add_code_sure);

                    sure.setEnabled(false);
                }
            }
        });
        Button sure = findViewById(R.id.add_code_sure);
        // Sends the typed code to StockHttp.addStock, then schedules the list refreshes; the text
        // is taken as is, without a further length check.
        sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                TextView tv = findViewById(R.id.add_code);

                String code = tv.getText().toString();

                StockHttp.addStock(code,activity,activity.settingDialog,activity.reader,true);
                scheduleRefreshes();

            }
        });



        // Dismisses through the activity's stockListDialog field and then runs exportTask on a new
        // thread, so the table creation runs off the UI thread.
        Button returnBtn = findViewById(R.id.add_sotck_sure1);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.stockListDialog.dismiss();
                new Thread(exportTask).start();
            }
        });

        Button index = findViewById(R.id.stock_index);
        index.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String code;
                AppCompatSpinner ss = findViewById(R.id.spinner_stock_index);
                String position = ss.getSelectedItem().toString();
                // Maps the spinner's selected label to a quote code; a label with no case gives an
                // empty code, which is still passed to addStock.
                switch (position){
                    case "上证指数":    code = "s_sh000001"; break;
                    case "深证成指":    code = "s_sz399001"; break;
                    case "创业板指":   code = "s_sz399006"; break;
                    case "中小板指":   code = "s_sz399005"; break;
                    case "沪深300":	code = "s_sz399300"; break;
                    case "标普指数":	code = "int_sp500"; break;
                    case "纳斯达克":	code = "int_nasdaq"; break;
                    case "道琼斯":	code = "int_dji"; break;
                    case "恒生指数":	code = "int_hangseng"; break;
                    case "富时新加坡海峡时报指数":   code="b_FSSTI"; break;
                    case "伦敦指数":    code = "int_ftse"; break;
                    case "日经指数":	code = "int_nikkei"; break;

                    default:    code=""; break;
                }


                StockHttp.addStock(code,activity,activity.settingDialog,activity.reader,true);
                scheduleRefreshes();

            }
        });
        Button forex = findViewById(R.id.forex_stock);
        forex.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

               String code ;
                AppCompatSpinner ss = findViewById(R.id.spinner_forex_stock);
                String position = ss.getSelectedItem().toString();
                // Same scheme as the index button: an unmatched label leaves the code empty before
                // it is passed to addStock.
                switch (position){
                    case "美元指数":    code = "DINIW"; break;
                    case "欧元美元":	code = "EURUSD"; break;
                    case "英镑美元":    code = "GBPUSD"; break;
                    case "澳大利亚元美元":  code="AUDUSD"; break;
                    case "美元日元":code = "USDJPY"; break;
                    case "美元瑞士法郎":code = "USDCHF"; break;
                    case "美元加拿大元":code = "USDCAD"; break;
                    case "新西兰元美元":code = "NZDUSD"; break;
                    case "离岸人民币（香港）":code = "USDCNH"; break;
                    case "在岸人民币":code = "USDCNY"; break;
                    case "美元港元":code = "USDHKD"; break;
                    case "美元俄罗斯卢布":
                        code = "USDRUB";  break;
                    case "美元韩元":
                        code = "USDKRW"; break;
                    case "美元泰铢":
                        code = "USDTHB"; break;
                    case "美元新加坡元":
                        code = "USDSGD"; break;

                    case "白银T+D":   code = "gds_AGTD"; break;
                    case "黄金T+D":   code = "gds_AUTD"; break;
                    case "伦敦金（现货黄金）":   code = "hf_XAU"; break;
                    case "伦敦银（现货白银）":   code = "hf_XAG"; break;
                    case "WTI纽约原油":code = "hf_CL"; break;
                    case "布伦特原油":  code = "hf_OIL"; break;
                    case "富时中国A50指数":  code = "hf_CHA50CFD"; break;

                    case "比特币":   code = "btc_btcbtcusd"; break;
                    case "以太坊":  code = "btc_btcethusd"; break;
                    case "狗狗币":  code = "btc_btcdogeusdt"; break;

                    default:    code=""; break;
                }


                StockHttp.addStock(code,activity,activity.settingDialog,activity.reader,true);
                scheduleRefreshes();

            }
        });



    }

    /**
     * Posts three refreshes at 1500, 3000 and 4500 ms; new Handler() binds to the calling thread's
     * Looper, so this must be called from a thread that has one, such as the UI thread in the
     * click listeners.
     */
    private void scheduleRefreshes() {
        new Handler().postDelayed(new Runnable(){
            public void run() {
                activity.refreshStockListView();
            }
        }, 1500);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                activity.refreshStockListView();
            }
        }, 3000);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                activity.refreshStockListView();
            }
        }, 4500);
    }

    /**
     * Opens a PriceDbHelper on the activity, creates tables for the stock names joined from
     * reader.list by the setting dialog, and closes the helper.
     */
    private final Runnable exportTask = new Runnable() {
        public void run() {
            PriceDbHelper dbHelper = new PriceDbHelper(StockListDialog.this.activity);
            dbHelper.createTables(activity.settingDialog.joinStockNames(activity.reader.list));
            dbHelper.close();
        }
    };
    /**
     * Clearing the text fires afterTextChanged with length 0, which disables the confirm button
     * again.
     */
    public void clearInput(){
        TextView tv = this.findViewById(R.id.add_code);
        tv.setText("");

    }

    /**
     * Looks up the list view lazily and does nothing until initControls has attached an adapter.
     */
    public void refreshList() {
        if (listView == null) {
            listView = this.findViewById(R.id.lv_stocks);
        }

        if(listView.getAdapter() == null) {
            return;
        }

        ((StockPauseAdapter)listView.getAdapter()).notifyDataSetChanged();

    }
}
