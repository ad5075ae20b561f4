/*
 * Shows the futures watch list above a searchable list of contracts. onCreate binds the watch
 * adapter to a RecyclerView, loads assets/futures.txt through Contract.Init into the search
 * adapter, and filters that adapter on each edit of the search box. While the screen is in front,
 * refresh redraws the watch list, starts a readContract for every watched contract and reposts
 * itself every REFRESH_MS; onResume starts this loop and onPause removes it. onContractClick adds
 * a contract's continuous month to the same watch adapter and reads its price at once, without
 * waiting for the next round.
 */
package quavaro.hangqing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quavaro.hangqing.future.CommonOper;
import quavaro.hangqing.future.Contract;
import quavaro.hangqing.future.gridAdapter;
import quavaro.hangqing.future.searchListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The futures screen: the watch list (saved, priced every few seconds; a tap offers its removal)
 * above a search over the exchanges' contracts (assets/futures.txt), whose add buttons put a
 * contract's continuous month on the watch list.
 */
public class FutureActivity extends AppCompatActivity {
    /** A month written with or without the space before its month part is the same month. */
    public static String monthPattern = "\\s+";
    /**
     * The pause between refresh rounds, 3 seconds. Each round starts one readContract per watched
     * contract, so a shorter value starts those reads more often.
     */
    private static final long REFRESH_MS = 3000;

    public gridAdapter adapter;
    /**
     * Bound to the main looper, so refresh runs on the main thread, where it may touch the
     * adapter.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // The redraw comes before this round's reads, so the list shows what it held when the
            // round began.
            adapter.notifyDataSetChanged();
            for (Contract contract : adapter.getList()) new CommonOper().readContract(FutureActivity.this, contract, 0);
            // Reposting keeps the loop going until onPause removes it.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_future);

        // onContractClick, confirmRemove and the refresh loop all work on this one adapter object.
        adapter = gridAdapter.getInstance(this, null);
        // position indexes adapter.getList(), so the tapped row's contract is the one offered for
        // removal.
        adapter.setRecyclerOnItemClick((v, position) -> confirmRemove(adapter.getList().get(position)));
        RecyclerView watchList = findViewById(R.id.rv_watch);
        watchList.setLayoutManager(new LinearLayoutManager(this));
        watchList.setAdapter(adapter);

        // When the asset cannot be read, readAsset returns "" and Contract.Init is given empty
        // text.
        List<Contract> contracts = Contract.Init(readAsset("futures.txt"));
        searchListAdapter searchAdapter = searchListAdapter.CreateInstance(this, contracts, contracts);
        ((ListView) findViewById(R.id.lv_contracts)).setAdapter(searchAdapter);
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; clearing the box passes empty text to the filter.
                searchAdapter.getFilter().filter(s);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts without delay, so the first round runs at once rather than after REFRESH_MS.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Removing the callback stops the loop while the screen is hidden; onResume starts it
        // again.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    /**
     * A search row's add button: the contract's continuous month joins the watch list, unless it
     * is there already, and the row's badge counts it.
     */
    public void onContractClick(Contract contract, int position, TextView badge) {
        // The watch entry is the contract's name followed by 连续 ("continuous"), so name X gives
        // "X连续". The duplicate check compares this text, so a second tap on the same row only
        // shows a toast.
        String month = contract.name + "连续";
        if (Contract.contains(adapter.getList(), month)) {
            Toast.makeText(this, month + "已在自选中", Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.addContract(contract.house, contract.name, contract.code, month);
        // The badge's tag must already hold an Integer, or the cast fails. For example, a tag of 0
        // becomes 1 and the badge shows "1".
        int count = (Integer) badge.getTag() + 1;
        badge.setTag(count);
        badge.setText(String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
        // Reads the list's last item as the contract just added and prices it now instead of
        // waiting for the next refresh round.
        new CommonOper().readContract(this, adapter.getList().get(adapter.getItemCount() - 1), 0);
    }

    private void confirmRemove(Contract contract) {
        new AlertDialog.Builder(this)
                .setMessage("从自选中移除" + contract.getName() + "？")
                .setPositiveButton("移除", (d, w) -> adapter.removeContract(contract))
                .setNegativeButton("返回", null)
                .show();
    }

    /**
     * Reads the whole asset as UTF-8 text; returns "" when it cannot be opened or read.
     */
    private String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }
}
