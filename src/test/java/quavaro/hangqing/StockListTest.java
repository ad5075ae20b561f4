/*
 * Manages the watch list through its dialog. Typed codes are checked, looked up and confirmed in a
 * second dialog, and indexes and other markets are picked from spinners. Rows can be moved to the
 * top, deleted or paused with their toggle, and closing the dialog gives each code a table in
 * stocks.db. Order and pauses are checked against the saved preferences and the spoken texts.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** J4 manage the watch list. */
public class StockListTest extends AppTest {

    private String codes() {
        // The reader's codes joined with commas, the same form in which the list is saved under
        // stocks.
        return activity.settingDialog.joinStockNames(activity.reader.list);
    }

    /** Confirms the add dialog that the quote lookup opens, and waits for the list to take the code. */
    private void confirmAdd(String expected) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the list, because the code is added some time after the confirm button is
        // pressed.
        waitFor(() -> codes().contains(expected));
    }

    @Test
    public void addsCodesThroughTheConfirmDialogWithTheirMarketPrefix() {
        quiet();
        launchWith("sz000001");
        activity.showStockList();
        Dialog d = activity.stockListDialog;
        TextView input = d.findViewById(R.id.add_code);
        Button add = d.findViewById(R.id.add_code_sure);
        // A five-digit code and a code that already carries a prefix both leave the add button
        // disabled.
        for (String notACode : new String[]{"60051", "sh510300"}) {
            input.setText(notACode);
            assertFalse(notACode, add.isEnabled());
        }
        // Bare codes get their market prefix: 600519 becomes sh600519, the five digits 00700
        // become rt_hk00700, 161005 becomes sz161005 and 510300 becomes sh510300.
        String[][] cases = {{"600519", "sh600519"}, {"00700", "rt_hk00700"}, {"161005", "sz161005"}, {"510300", "sh510300"}};
        for (String[] c : cases) {
            input.setText(c[0]);
            assertTrue(c[0], add.isEnabled());
            add.performClick();
            confirmAdd(c[1]);
        }
        // New codes are appended in order after the existing sz000001, and the list is saved under
        // stocks.
        assertEquals("sz000001,sh600519,rt_hk00700,sz161005,sh510300", codes());
        assertEquals(codes(), prefs().getString("stocks", ""));

        // Indexes and other markets are chosen from spinners by label, then added through the same
        // confirm dialog.
        select(d.findViewById(R.id.spinner_stock_index), "恒生指数");
        d.findViewById(R.id.stock_index).performClick();
        confirmAdd("int_hangseng");
        select(d.findViewById(R.id.spinner_stock_index), "中小板指");
        d.findViewById(R.id.stock_index).performClick();
        confirmAdd("s_sz399005");
        select(d.findViewById(R.id.spinner_forex_stock), "比特币");
        d.findViewById(R.id.forex_stock).performClick();
        confirmAdd("btc_btcbtcusd");
    }

    private static void select(AppCompatSpinner spinner, String item) {
        // Selects by label; if labels repeat, the last match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
    }

    @Test
    public void movesToTopDeletesPausesAndExportsTablesOnReturn() {
        quiet();
        launchWith("sh600519", "sz000001", "rt_hk00700", "s_sh000001");
        List<String> before = Arrays.asList(codes().split(","));
        activity.showStockList();
        ListView lv = activity.stockListDialog.findViewById(R.id.lv_stocks);

        // Moving row 2 to the top puts its code first.
        row(lv, 2).findViewById(R.id.stocklist_totop).performClick();
        assertEquals(before.get(2), codes().split(",")[0]);
        // The code at row 3 is read before the delete so its absence can be checked afterwards.
        String deleted = codes().split(",")[3];
        row(lv, 3).findViewById(R.id.stocklist_delete).performClick();
        assertFalse(codes().contains(deleted));
        assertEquals(codes(), prefs().getString("stocks", ""));

        String paused = codes().split(",")[1];
        ((ToggleButton) row(lv, 1).findViewById(R.id.toggleButton1)).setChecked(false);
        // The paused code is saved under pauseListKey, followed by a comma.
        assertEquals(paused + ",", prefs().getString(StockPauseAdapter.pauseListKey, ""));
        // A freshly built row still shows the toggle off, so the pause lives in the adapter's data
        // and not only in the old view.
        assertFalse(((ToggleButton) row(lv, 1).findViewById(R.id.toggleButton1)).isChecked());

        activity.stockListDialog.findViewById(R.id.add_sotck_sure1).performClick();
        // The close button hides the dialog, and every code then gets its own table in stocks.db.
        assertFalse(activity.stockListDialog.isShowing());
        waitFor(() -> tables().containsAll(Arrays.asList(codes().split(","))));

        activity.play();
        List<String> texts = readUntil(4);
        // Maps the paused code to the name its quote is read with, so that no text read may
        // contain that name.
        String pausedName = paused.equals("sh600519") ? "贵州茅台" : paused.equals("sz000001") ? "平安银行" : paused.equals("rt_hk00700") ? "腾讯控股" : "上证指数";
        for (String t : texts) assertFalse(t, t.contains(pausedName));

        ((ToggleButton) row(lv, 1).findViewById(R.id.toggleButton1)).setChecked(true);
        // Resuming removes the code, which leaves the pause list empty.
        assertEquals("", prefs().getString(StockPauseAdapter.pauseListKey, ""));
    }

    @Test
    public void pausingOrResumingACodeLeavesTheCodesThatContainItAlone() {
        quiet();
        // s_sh000001 ends with sh000001, so pausing must match whole codes.
        launchWith("sh000001", "s_sh000001");
        activity.showStockList();
        ListView lv = activity.stockListDialog.findViewById(R.id.lv_stocks);
        int index = Arrays.asList(codes().split(",")).indexOf("s_sh000001");
        ((ToggleButton) row(lv, index).findViewById(R.id.toggleButton1)).setChecked(false);
        // Pausing s_sh000001 leaves the toggle of the sh000001 row on.
        assertTrue(((ToggleButton) row(lv, 1 - index).findViewById(R.id.toggleButton1)).isChecked());
        activity.play();
        // Quotes read as 上证指数 still come through, so reading was not halted.
        waitFor(() -> spoken().stream().anyMatch(t -> t.startsWith("上证指数,")));

        ((ToggleButton) row(lv, 1 - index).findViewById(R.id.toggleButton1)).setChecked(false);
        ((ToggleButton) row(lv, 1 - index).findViewById(R.id.toggleButton1)).setChecked(true);
        // Pausing and resuming sh000001 must not take s_sh000001 out of the pause list.
        assertEquals("s_sh000001,", prefs().getString(StockPauseAdapter.pauseListKey, ""));
    }

    private static View row(ListView lv, int position) {
        // Builds the row from the adapter with no view to reuse, so each call gives a new view
        // bound to the current data.
        return lv.getAdapter().getView(position, null, lv);
    }

    private List<String> tables() {
        List<String> names = new java.util.ArrayList<>();
        // The database is opened read-only, and try-with-resources closes both the cursor and the
        // database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("stocks.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }
}
