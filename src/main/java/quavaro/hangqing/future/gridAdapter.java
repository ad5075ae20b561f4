/*
 * Shows the chosen contracts in a RecyclerView and persists them in the "user" SharedPreferences
 * file. getInstance builds an adapter over a given list or the saved one; the add and remove
 * methods change mList, refresh the view and rewrite storage through saveList. setValue feeds new
 * quote lines to one contract. delContract works on a throwaway adapter, and the _V0 methods read
 * and write an older layout under separate keys.
 */
package quavaro.hangqing.future;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import quavaro.hangqing.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class gridAdapter extends RecyclerView.Adapter {

    private String TAG = "gridAdapter";
    private List<Contract> mList;
    private Context mContext;
    /**
     * key and version form the storage key "futuresV4"; the older layout uses "futures" and
     * "futuresmonth".
     */
    private String key = "futures", version = "V4";
    /**
     * Handed to each holder when it is created, so a listener set later reaches only holders
     * created afterwards.
     */
    RecyclerItemOnClick recyclerItemOnClick;

    /**
     * code is split at its first digit. "ab2405" removes code "AB" with month ending "2405", and
     * "ab0" removes only its 连续/主力 entries, not its months that end in 0. A code with no digit
     * leaves both parts empty, so only contracts with an empty code match.
     */
    public static void delContract(Context context, String code) {
        // A fresh adapter is used only to reach the saved list and saveList; no view is refreshed.
        gridAdapter obj = new gridAdapter();
        obj.mContext = context;
        obj.mList = obj.getSavedList();

        String productCode = "", month = "";
        int n = code.length();
        for (int i = 0; i < n; i++) {
            if(Character.isDigit(code.charAt(i))) {
                productCode = code.substring(0,i).toUpperCase();
                month = code.substring(i);
                break;
            }
        }
        // Walks backwards so removing an item keeps the indexes still to visit valid; a null entry
        // ends the method before saving.
        for(int i = obj.mList.size()-1; i >= 0; i--){
            Contract contract = obj.mList.get(i);
            if(contract == null) return;
            if(productCode.equals(contract.code) && (!month.equals("0") && contract.month.endsWith(month) || month.equals("0") && (contract.month.contains("连续") || contract.month.contains("主力")))) {
                obj.mList.remove(i);
            }

        }
        obj.saveList();
    }

    /**
     * A null list loads the saved one; a given list is kept as the same object, so changes through
     * the adapter show in the caller's list.
     */
    public static gridAdapter getInstance(Context context, List<Contract> list){
        gridAdapter obj = new gridAdapter();
        obj.mContext = context;
        obj.mList = list==null?obj.getSavedList(): list;
        return obj;
    }

    public void setPrice(Contract obj, String price){
        int i = this.mList.indexOf(obj);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view =  LayoutInflater.from(mContext).inflate(R.layout.item_future, viewGroup,false);
        GridViewHolder holder = new GridViewHolder(view,recyclerItemOnClick);
        return holder;
    }


    /**
     * Holds one item's three text views and layout and forwards item clicks to the listener.
     */
    class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvName;
        private TextView tvPrice;
        private TextView tvChange;
        private LinearLayout layout;
        RecyclerItemOnClick mRecyclerItemOnClick;

        public GridViewHolder(@NonNull View itemView, RecyclerItemOnClick recyclerItemOnClick) {
            super(itemView);

            this.tvName = itemView.findViewById(R.id.tvName);
            this.tvPrice = itemView.findViewById(R.id.tvPrice);
            this.tvChange = itemView.findViewById(R.id.tvChange);
            this.layout = itemView.findViewById(R.id.layout);
            this.mRecyclerItemOnClick = recyclerItemOnClick;
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(mRecyclerItemOnClick != null){
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or rebound, and that value is passed on unchanged.
                int position = getAdapterPosition();
                mRecyclerItemOnClick.OnItemClick(v,position);
            }
        }
    }

    /**
     * 功能：保存期货列表信息
     * 类型：本地存储
     * */
    public void saveList() {
        Gson g = new Gson();
        // Joins each contract's toJson output with commas inside brackets.
        String allJson = "[";
        for (Contract obj : this.mList) {

            allJson += obj.toJson() + ",";

        }
        // Drops the trailing comma; an empty list leaves "[" alone and ends as "[]".
        allJson = allJson.length() > 1? allJson.substring(0, allJson.length() -1): allJson;
        allJson += "]";

        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(this.key + this.version, allJson);
        Log.d(TAG + "saveList", allJson);
        // commit writes synchronously before returning.
        editor.commit();
    }
    /**
     * Returns an empty list when there is no context or reading fails; errors are logged, not
     * thrown. Every loaded contract is marked checked.
     */
    public List<Contract> getSavedList() {
        Gson gson = new Gson();

        List<Contract> contracts = new ArrayList<>();
        try{
            if(this.mContext == null) {
                return contracts;
            }
            SharedPreferences sharedPreferences = this.mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
            //判断是否获取成功
            if(sharedPreferences != null) {
                // "[]" is the default, so a first run parses to an empty list.
                String texts = sharedPreferences.getString(this.key + this.version,"[]");
                Log.d(TAG, "getSavedList:" + texts);

                contracts = gson.fromJson(texts, new TypeToken<ArrayList<Contract>>() {}.getType());
                for(Contract obj: contracts) {
                    obj.checked = true;
                }
                Log.d(TAG,contracts.toString());
            } else {
                Toast.makeText(this.mContext, "getSharedPreferences failed.", Toast.LENGTH_LONG).show();
                Log.d("gridAdapter", "get Shared Preference failed.");
            }
        }catch (Exception ex) {
            Log.e(TAG + "GetSavedList", String.valueOf(ex));
        }
        return contracts;
    }

    /**
     * 获取旧格式保存的期货列表信息
     * */
    public List<Contract> getSavedList_V0() {
        List<Contract> list = new ArrayList<>();
        try {
            if (this.mContext == null) {
                return list;
            }
            SharedPreferences sharedPreferences = this.mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                String texts = sharedPreferences.getString(this.key, "");
                String months = sharedPreferences.getString(this.key + "month", "");
                Log.d(TAG, "getSavedList:" + texts);
                Log.d(TAG, "getSavedIndex:" + months);
                if (!texts.equals("") && !texts.isEmpty() && texts != null) {
                    list = Contract.Init(texts);
                    Iterator<Contract> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().checked = true;
                    }
                    // 每项格式为 序号,月份
                    String[] entries = months.split(";");
                    for (String entry : entries) {
                        String[] parts = entry.split(",");
                        if (parts.length > 1) {
                            // The index is a position in the list parsed from "futures"; an index
                            // that is out of range or not a number is caught below, and the list
                            // comes back with the months set so far.
                            list.get(Integer.parseInt(parts[0])).month = parts[1];
                        }
                    }
                    Log.d(TAG, list.toString());
                    return list;
                }
                return list;
            }
            Toast.makeText(this.mContext, "getSharedPreferences failed.", Toast.LENGTH_LONG).show();
            Log.d("gridAdapter", "get Shared Preference failed.");
        } catch (Exception ex) {
            Log.e(TAG + "GetSavedList", String.valueOf(ex));
        }
        return list;
    }

    /**
     * 添加合约的名称，代码和到期日
     * @param name
     * @param code
     * @param month
     */
    public void addContract(String house, String name, String code, String month) {
        Contract obj = new Contract(house, new String[]{name,code});
        obj.month = month;
        this.mList.add(obj);
        notifyDataSetChanged();
        this.saveList();
    }

    public void addContract(Contract obj) {
        this.mList.add(obj);
        notifyDataSetChanged();
        this.saveList();
    }

    public void removeContract(Contract obj) {
        // Removes every entry with the same code whatever its month, walking backwards so indexes
        // stay valid.
        for(int i = mList.size()-1; i >= 0; i--){
            if(obj.code.equals(this.mList.get(i).code)){
                this.mList.remove(i);
            }
        }
        notifyDataSetChanged();
        this.saveList();
    }
    public void removeContract(String house, String name, String code, String month) {
        for(int i = mList.size()-1; i >= 0; i--){
            Contract obj = this.mList.get(i);
            if(obj == null) return;
            // Months match exactly or once 连续 and 主力 are removed from both, so "X连续" also removes
            // "X主力". A null entry ends the method without refreshing or saving.
            if(code.equals(obj.code)&& name.equals(obj.name) && house.equals(obj.house)
                    && (month.equals(obj.month) || month.replaceAll("连续","").replaceAll("主力","").equals(obj.month.replaceAll("连续","").replaceAll("主力",""))))
                this.mList.remove(i);
        }
        notifyDataSetChanged();
        this.saveList();
    }

    /**
     * 功能：保存期货列表信息
     * 类型：本地存储
     * 说明：过时
     * */
    public void saveList_V0() {
        List<String> names = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        int i = 0;
        String months = "";
        for(Contract obj : this.mList) {
            if(!names.contains(obj.house)) {
                names.add(obj.house);
                codes.add(obj.name + "（" + obj.code + "）");
            } else {
                int index = names.indexOf(obj.house);
                codes.set(index, codes.get(index) + "、" + obj.name + "（" + obj.code + "）");
            }
            months += i++ + "," + obj.month + ";";

        }
        String texts = "";
        for(String key: names) {
            texts += key +"--" + codes.get(names.indexOf(key)) + "；";
        }

        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Trims the trailing separator; with no contracts an empty string is stored.
        editor.putString(this.key, TextUtils.isEmpty(texts)?"":texts.substring(0, texts.length() - 1));
        editor.putString(this.key + "month", TextUtils.isEmpty(months)?"":months.substring(0, months.length() - 1));
        Log.d(TAG, texts);
        Log.d(TAG, months);
        editor.commit();
    }


    /**
     * 获取期货合约的List
     * */
    public List<Contract> getList() {
        return mList;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Receives the clicked view and its adapter position.
     */
    public interface RecyclerItemOnClick{
        void OnItemClick(View v,int position);
    }
    //设置接口 获取position

    public void setRecyclerOnItemClick(RecyclerItemOnClick recyclerItemOnClick){
        this.recyclerItemOnClick = recyclerItemOnClick;
    }

    /**
     * 设置行情的价格
     * 数据：新的行情列表
     * */
    public void setValue(int index,List<String> value) {
        Contract obj = this.mList.get(index);
        obj.setPrice(value);
        notifyDataSetChanged();
        // The list is saved only when the first line holds this run of zero fields; other quotes
        // change the contract in memory only.
        if(value.size() > 0 && value.get(0).contains(",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,")) {
            this.saveList();
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        Contract obj = this.mList.get(i);
        GridViewHolder viewHolder = (GridViewHolder) holder;
        // Strips the name from the month so it is not shown twice: name "N" with month "N2405"
        // shows "N2405", and an empty month shows "N".
        viewHolder.tvName.setText(obj.name + obj.month.replaceAll(obj.name,""));
        // Until a quote arrives the price cell shows the code and the change cell the exchange.
        viewHolder.tvPrice.setText(obj.price.isEmpty()?obj.code:obj.price);
        viewHolder.tvChange.setText(obj.delta.isEmpty()?obj.house:obj.delta);
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }
}
