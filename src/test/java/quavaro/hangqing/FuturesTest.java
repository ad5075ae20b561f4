/*
 * Tests the futures screen and how its saved contracts join the main reading list, with the
 * "futuresV4" preference and the gridAdapter singleton as the state both sides share. The first
 * test searches, adds, prices and deletes contracts on the screen, then checks that the saved
 * contract is read aloud and that removing it from the reading list also removes it from the saved
 * contracts. The second test checks delContract on a continuous contract and Contract.setPrice on
 * a quote line too short for a price.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import quavaro.hangqing.future.Contract;
import quavaro.hangqing.future.gridAdapter;

/** J11 futures: the futures screen, and saved contracts in the reading list. */
public class FuturesTest extends AppTest {

    private View add(ListView lv, int position) {
        // Renders a fresh row with no recycled view and clicks its add button, returning the row
        // so its badge can be checked after the click.
        View row = lv.getAdapter().getView(position, null, lv);
        row.findViewById(R.id.btn_add).performClick();
        return row;
    }

    @Test
    public void contractsAreSearchedAddedPricedReadAndRemoved() {
        quiet();
        launchWith("sh600519");
        activity.openFutures();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(FutureActivity.class.getName())) intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<FutureActivity> futures = Robolectric.buildActivity(FutureActivity.class, intent).setup();
        FutureActivity screen = futures.get();
        ListView lv = screen.findViewById(R.id.lv_contracts);
        // Unfiltered, the list shows 11 contracts; the search filters it asynchronously, hence the
        // wait.
        assertEquals(11, lv.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.et_search)).setText("沪");
        waitFor(() -> lv.getAdapter().getCount() == 2);

        View row = add(lv, 0);
        TextView badge = row.findViewById(R.id.tvBadge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Adding the same contract again leaves one watched item, so duplicates are ignored.
        add(lv, 0);
        assertEquals(1, screen.adapter.getItemCount());
        assertEquals("CU0", screen.adapter.getList().get(0).getCode());
        // The price comes from the stub servers later and is shown with a thousands separator.
        waitFor(() -> "72,230".equals(screen.adapter.getList().get(0).price));

        ((EditText) screen.findViewById(R.id.et_search)).setText("黄金");
        waitFor(() -> lv.getAdapter().getCount() == 1);
        add(lv, 0);
        assertEquals(2, gridAdapter.getInstance(app, null).getSavedList().size());
        RecyclerView watch = screen.findViewById(R.id.rv_watch);
        // Without a measure and layout the RecyclerView makes no view holders, and
        // findViewHolderForAdapterPosition would return null.
        watch.measure(0, 0);
        watch.layout(0, 0, 1000, 1000);
        watch.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> gridAdapter.getInstance(app, null).getSavedList().size() == 1);
        futures.pause().stop().destroy();

        activity.showStockList();
        // A saved contract appears in the reading list as its code prefixed with "*".
        assertTrue(activity.settingDialog.joinStockNames(activity.reader.list).contains("*CU0"));
        activity.play();
        waitFor(() -> spoken().contains("沪铜连续,72,230，较昨日结算价,涨180,较昨日收盘价,涨130"));
        waitFor(() -> notificationText().equals("沪铜连续->72,230，较昨结算↑180,较昨收盘↑130"));

        // The list holds only sh600519 and *CU0, so the contract's index is 0 or 1 depending on
        // which comes first.
        int i = activity.settingDialog.joinStockNames(activity.reader.list).startsWith("*CU0") ? 0 : 1;
        activity.reader.DelStockListItem(i);
        assertEquals(0, gridAdapter.getInstance(app, null).getSavedList().size());
    }

    private static String cu(String month) {
        // Saved-contract JSON for CU; the month label decides the code, "沪铜连续" giving CU0 and "沪铜
        // 2410" giving CU2410.
        return "{\"name\":\"沪铜\",\"code\":\"CU\",\"house\":\"上海期货交易所\",\"price\":\"\",\"delta\":\"\",\"delta1\":\"\",\"checked\":\"false\",\"month\":\"" + month + "\"}";
    }

    @Test
    public void removingTheContinuousContractKeepsSavedMonthsAndAShortIndexQuoteHasNoPrice() {
        prefs().edit().putString("futuresV4", "[" + cu("沪铜连续") + "," + cu("沪铜 2410") + "]").commit();
        // Deleting CU0 must leave the saved monthly contract in place.
        gridAdapter.delContract(app, "CU0");
        List<Contract> left = gridAdapter.getInstance(app, null).getSavedList();
        assertEquals(1, left.size());
        assertEquals("CU2410", left.get(0).getCode());

        Contract index = new Contract("中国金融期货交易所", new String[]{"沪深300指数期货", "IF"});
        // With twelve comma fields the quote line is too short to carry a price, so the price
        // becomes the not-found text.
        index.setPrice(Collections.singletonList("3900.2,3910.0,3890.0,3905.4,1000,2000,3000,3900.0,3901.0,3902.0,3903.0,沪深300指数期货"));
        assertEquals("未找到价格", index.price);
    }
}
