/*
 * Binds the stock list rows, each with delete, move-to-top and pause controls. Row data and every
 * action go through the reader of the FullscreenMainActivity passed as context. The paused codes
 * are loaded from shared preferences at construction, kept in memory, and written back after each
 * toggle change.
 */
package quavaro.hangqing;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import quavaro.hangqing.Common.SharedPrefsUtil;

import java.util.List;
import java.util.Map;

public class StockPauseAdapter extends SimpleAdapter {

    private LayoutInflater mInflater = null;
    private Context context = null;
    public static String pauseListKey = "saved_pause_list";
    /**
     * Holds codes each followed by a comma, as in "a,b,", and is empty when none are paused.
     */
    private String pausedCodes = "";


    public StockPauseAdapter(Context context, List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        pausedCodes = SharedPrefsUtil.getUserValue(context, pauseListKey, "");

        Log.d("StockLisAdapter","saved pause list:"+pausedCodes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so each listener carries the current position.
        View view = mInflater.inflate(R.layout.stocklist_item_right, null);
        ((TextView) view.findViewById(R.id.stocklist_delete)).
                setOnClickListener(new DeleteListener(position));
        ((TextView) view.findViewById(R.id.stocklist_totop)).
                setOnClickListener(new ToTopListener(position));
        ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.toggleButton1);
        // The old listener is cleared first so that the setChecked calls below do not fire it and
        // rewrite the saved list.
        toggleButton.setOnCheckedChangeListener(null);
        toggleButton.setChecked(true);
        // tv_name holds the name, then "]", then a flag; the name is the text before the first
        // "]".
        String name = ((FullscreenMainActivity) context).reader.list.get(position).get("tv_name").toString();
        name = name.split("\\]")[0];

        String entry = ((FullscreenMainActivity) context).reader.list.get(position).get("tv_name").toString();
        String[] cols = entry.split("\\]");
        // Only a flag of exactly "false" unchecks the toggle; a missing or other flag leaves it
        // checked.
        if (cols.length > 1 && cols[1].equals("false")) {
            toggleButton.setChecked(false);
        } else {
            toggleButton.setChecked(true);
        }

        // The saved list is searched for the whole code, the name up to its first "[", between
        // its commas. A match unchecks the toggle, even if the flag says otherwise.
        if (("," + pausedCodes).indexOf("," + name.split("\\[")[0] + ",") >= 0) {
            toggleButton.setChecked(false);
        }
        // The listener is attached once the row shows its state, so only the user's taps reach it.
        toggleButton.setOnCheckedChangeListener(new PauseToggleListener(position));

        if (toggleButton.isChecked()) {
            toggleButton.setTextColor(Color.WHITE);
        } else {
            toggleButton.setTextColor(Color.BLACK);
        }
        // SimpleAdapter reuses the passed view and binds the row's data into it.
        return super.getView(position, view, parent);
    }

    private class DeleteListener implements View.OnClickListener {
        int position;

        public DeleteListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            ((FullscreenMainActivity) context).reader.
                    DelStockListItem(position);
        }
    }

    private class ToTopListener implements View.OnClickListener {
        int position;

        public ToTopListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            ((FullscreenMainActivity) context).reader.
                    SetToTopStockListItem(position);
        }
    }

    private class PauseToggleListener implements CompoundButton.OnCheckedChangeListener {
        int position;

        public PauseToggleListener(int pos) {
            position = pos;
        }

        /**
         * The reader returns the row's code. Any existing entry for it is removed first, so a code
         * is never listed twice. For example, "a,b," becomes ",a,b," and then ",b,", and after
         * substring(1) it is "b,". An unchecked toggle then appends "a,".
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean b) {
            String code = ((FullscreenMainActivity) context).reader.
                    PauseStockListItem(position, b);
            pausedCodes = ("," + pausedCodes).replace("," + code + ",", ",").substring(1);
            if (!b) {
                pausedCodes += code + ",";
            }
            Log.d("saved pause list", "saving" + pausedCodes);
            // Every toggle change is saved at once, so the saved list follows each tap.
            SharedPrefsUtil.setUserValue(context, pauseListKey, pausedCodes);
        }
    }


}
