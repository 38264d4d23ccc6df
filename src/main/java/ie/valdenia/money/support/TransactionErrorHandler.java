/*
 * Turns transaction limit errors into an error dialog.
 */
package ie.valdenia.money.support;

import android.content.Context;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.model.Error;

public class TransactionErrorHandler  {
    /**
     * Each of the three limit errors uses the shared "transaction denied" title with its own
     * message, shows it through DialogHelper.showError and returns true. Any other error returns
     * false and shows nothing, so the caller must handle it.
     */
    public static boolean showTransactionError(Error err, Context context) {

        String title, message;
        switch (err) {
            case MAX_AMOUNT_PER_DAY_THRESHOLD :
                title = context.getString(R.string.app_error_transaction_denied);
                message = context.getString(R.string.app_error_max_amount_per_day);
                break;

            case MAX_AMOUNT_THRESHOLD :
                title = context.getString(R.string.app_error_transaction_denied);
                message = context.getString(R.string.app_error_max_amount_exceeds);
                break;

            case MAX_TRANSACTIONS_THRESHOLD :
                title = context.getString(R.string.app_error_transaction_denied);
                message = context.getString(R.string.app_error_max_transaction_exceeds);
                break;

            default : return false;
        }

        DialogHelper.showError(context, title, message);
        return true;
    }
}
