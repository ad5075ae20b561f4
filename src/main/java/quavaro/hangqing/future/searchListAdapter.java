/*
 * Backs the contract search list and its text filter. CreateInstance takes a FutureActivity and a
 * contract list. getView shows each contract with a badge counting how many entries with its code
 * the activity's grid adapter already holds, and the add button hands the contract to
 * FutureActivity.onContractClick. MyFilter narrows mContracts by name or code, while mBackData
 * keeps the full list.
 */
package quavaro.hangqing.future;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import quavaro.hangqing.FutureActivity;
import quavaro.hangqing.R;
import quavaro.hangqing.device.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class searchListAdapter extends BaseAdapter implements Filterable {

    /**
     * mContracts is the list shown and is replaced by each filter result; mBackData is the full
     * list that filtering searches.
     */
    private List<Contract> mContracts = null;
    private List<Contract> mBackData  =  null;
    private FutureActivity mActivity = null;
    private MyFilter mFilter;

    private String ToString(){
        String old = "";
        for(int i=0; i < mContracts.size();i++){

            old += mContracts.get(i).toString()+ ",";
        }
        return old;
    }

    /**
     * context must be a FutureActivity or the cast throws. mContracts and mBackData both start as
     * the Contracts list object.
     */
    static public searchListAdapter CreateInstance(Context context, List<Contract> Contracts,List<Contract> BackData) {
        searchListAdapter tmp = new searchListAdapter();
        tmp.mContracts = Contracts;
        tmp.mActivity = (FutureActivity) context;
        tmp.mBackData = Contracts;
        return tmp;
    }
    /**
     * Counts saved entries with this code, one per month chosen for the product; a null code
     * counts as 0. Each call also logs the whole saved list as JSON.
     */
    private int getSelectedCount(String code) {
        if(code == null) return 0;

        int count = 0;
        Log.d("searchListAdapter.getSelectedCount", "code:" + code + ", getList:" + AppUtil.toJson(this.mActivity.adapter.getList(),
                new TypeToken<ArrayList<Contract>>() {}.getType()));
        for (Contract obj: this.mActivity.adapter.getList()) {

            if (code.equals(obj.code)) {
                count++;
            }
        }
        return count;
    }


    @Override
    public int getCount() {
        return mContracts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when given, but looks its views up again every time.
        if (convertView == null) {

            convertView = View.inflate(mActivity, R.layout.searchlist_item, null);
        }


        //2,找到控件

        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_future_name);
        TextView tv_code = (TextView) convertView.findViewById(R.id.tv_future_code);
        TextView tv_house = (TextView) convertView.findViewById(R.id.tv_future_house);
        CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.ckBox_select);


        //3，给控件设置数据
        tv_name.setText(mContracts.get(position).name);
        tv_code.setText(mContracts.get(position).code);
        tv_house.setText(mContracts.get(position).house);
        mCheckBox.setChecked(mContracts.get(position).checked);

        Button add = convertView.findViewById(R.id.btn_add);
        final TextView tvBadge = convertView.findViewById(R.id.tvBadge);

        // The count is stored as the badge's tag and its text is set even when zero; the badge is
        // then only made invisible, so it keeps its space in the row.
        int count = this.getSelectedCount(mContracts.get(position).code);
        tvBadge.setTag(count);
        if(count > 0) {
            tvBadge.setText(count + "");
            tvBadge.setVisibility(View.VISIBLE);
        } else {
            tvBadge.setText(count + "");
            tvBadge.setVisibility(View.INVISIBLE);
        }
        // position is captured at each bind, so a recycled row's new listener points at its new
        // item.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 searchListAdapter obj = searchListAdapter.this;
                 obj.mActivity.onContractClick( obj.mContracts.get(position),position, tvBadge);
                AppUtil.hideKeyboard(obj.mActivity);
            }
        });

        return convertView;
    }
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new MyFilter(this);
        }
        return mFilter;
    }

    class MyFilter extends Filter {

        searchListAdapter mAdapter = null;

        public MyFilter(searchListAdapter adapter) {
            mAdapter = adapter;
        }

        /**这个方法里面可以来做过滤逻辑
         * 参数CharSequence constraint就是传递过来的前缀词
         * */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            List<Contract> mFilterList = new ArrayList<>();
            // Runs on the Filter's worker thread. A null constraint makes toString throw; blank
            // input returns mBackData itself.
            String prefix = constraint.toString().trim().toLowerCase();
            /**如果没有任何输入，那么就把原始list赋值给过滤器*/
            if (TextUtils.isEmpty(prefix)) {
                mFilterList = mBackData;
            } else {
                /**遍历原始list做比较,看哪个数据是包含constraint的字符串*/
                for (Contract str : mBackData) {
                    String value = str.name + str.code;
                    // Case-insensitive substring match on name followed by code, so typing "ag"
                    // finds code "AG", and a query can span the end of the name and the start of
                    // the code.
                    if (-1 != value.toLowerCase().indexOf(prefix)) {
                        mFilterList.add(str);
                    }
                }
            }
            filterResults.values = mFilterList;
            filterResults.count = mFilterList.size();

            return filterResults;
        }

        /**这里面则是根据过滤后传过来的values来重新去设置适配器里面数据源**/
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            /**赋值过滤器中的list给适配器中的list*/
            mContracts = (List<Contract>) results.values;
            // Runs on the UI thread after replacing the shown list; an empty result invalidates
            // the view instead of notifying a change.
            if (results.count > 0) {

                /**现在这个列表就改变了数据源啦*/
                mAdapter.notifyDataSetChanged();
            } else {

                /**现在这个列表就无数据啦*/
                mAdapter.notifyDataSetInvalidated();
            }
        }
    }


}
