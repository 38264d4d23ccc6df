/*
 * Lists the signed-in user's transactions in pages. reloadTransactions resets the adapter and the
 * scroll listener and asks for page 0, the listener asks loadTransactions for later pages, and
 * each request's start date comes from getDateFrom reading the filter field's tag.
 * loadTransactions hands each answered page to the adapter and, on the first page only, applies a
 * pending TRANS_DETAIL search left in QRCodes.PendingData. A timed-out session signs out; other
 * failures show a snackbar.
 */
package ie.valdenia.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.adapter.ActivitiesAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.DayFilterPicker;
import ie.valdenia.money.support.EndlessScrollListener;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.TransactionPage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The user's transactions, newest first, one page at a time as the list scrolls. The day filter
 * (last 30 days, last 90 days, all) restarts the list from the first page.
 */
public class TransactionHistoryActivity extends MoneyActivity {

    private ActivitiesAdapter adapter;
    private RecyclerView activityList;
    /**
     * Shared with the scroll listener, which is built on it so it can follow the list's position.
     */
    private LinearLayoutManager layoutManager;
    private EditText dayFilterInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new ActivitiesAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        activityList = (RecyclerView) findViewById(R.id.activity_list);
        activityList.setLayoutManager(layoutManager);
        activityList.setAdapter(adapter);

        // getDateFrom reads the selected row index from this field's tag, not from its text.
        dayFilterInput = (EditText) findViewById(R.id.activity_day_filter);
        DayFilterPicker dayFilterPicker = new DayFilterPicker(this);
        dayFilterPicker.attach(dayFilterInput);
        dayFilterPicker.setSelectionListener(new DayFilterPicker.OnFilterSelectedListener() {
            @Override
            public void onFilterSelected() {
                reloadTransactions();
            }
        });

        // getDateFrom unboxes the tag, so the tag must already hold an Integer before this first
        // load.
        reloadTransactions();
    }

    private void reloadTransactions() {
        // The text filter is cleared along with the rows, so a search applied from a link does not
        // carry over to a new day filter.
        adapter.clearFilter();
        adapter.clearItems();
        // Removing the old listeners first keeps a single loader on the list; otherwise the
        // previous filter's listener would go on calling loadTransactions with its own page
        // numbers.
        activityList.clearOnScrollListeners();
        activityList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadTransactions(page);
            }
        });
        // Page 0 is asked for here; pages after it come through onLoadMore.
        loadTransactions(0);
    }

    /**
     * The filter's row index (kept in the field's tag) gives the first day asked for; "All" asks
     * from no date.
     */
    private String getDateFrom() {
        int days;
        // Example: tag 1 moves the current day back 90 days and returns that day as yyyy-MM-dd.
        // Tag 2, or any other index, returns the empty string, which asks for no start date.
        switch ((int) dayFilterInput.getTag()) {
            case 0:
                days = 30;
                break;
            case 1:
                days = 90;
                break;
            default:
                return "";
        }
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -days);
        // Locale.US keeps the digits and the pattern fixed whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime());
    }

    private void loadTransactions(final int page) {
        // getDateFrom is evaluated for each page request, so every page uses the filter's current
        // start date counted from the current day.
        Session.getInstance().getTransactions(page, getDateFrom(), new Callback<TransactionPage>() {
            @Override
            public void onResult(TransactionPage transactionPage) {
                adapter.addTransactions(transactionPage.getTransactions());
                // An ongo://trans?q= link shows the first page's rows whose description has q.
                if (page == 0 && QRCodes.PendingData.action == QRCodes.Action.TRANS_DETAIL) {
                    QRCodes.PendingData.action = QRCodes.Action.NONE;
                    adapter.filterItems(QRCodes.PendingData.pendingValue1.toLowerCase(Locale.US));
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                // A timed-out session ends in sign-out; every other error shows the generic
                // message.
                if (error == Error.SESSION_TIMEOUT) {
                    onSignOut(null);
                } else {
                    showErrorSnackbar(getString(R.string.app_error_unexpected));
                }
            }

            @Override
            public void onTimeout() {
                showErrorSnackbar(getString(R.string.app_error_connection));
            }
        });
    }

    /**
     * A request opened from a pending row returns to the home screen once it is answered.
     */
    public void showHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings a running HomeActivity forward and closes the screens
        // above it, rather than starting a second one; finish then closes this screen too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
