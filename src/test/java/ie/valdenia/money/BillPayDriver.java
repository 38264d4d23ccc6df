/*
 * Steps a user takes on the bill pay screens, built on AppDriver's settling so that each action
 * ends with the app's answers and delayed steps already applied. Most helpers read or act on the
 * current activity's views by id, while dialogs and popups are found through Robolectric's records
 * of shown windows. Text checks go through MoneyUi.texts, so a driver step and an assertion see
 * the same texts.
 */
package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.money.consumer.R;
import ie.valdenia.stubserver.MoneyServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the bill pay screens, as a user takes them, for the bill pay job tests. */
final class BillPayDriver {

    private BillPayDriver() {
    }

    /** Signs the user in, lands on the home screen and taps its bill payment tile. */
    static HomeActivity openBills(MoneyServer server, String mobile, String pin) {
        HomeActivity home = AppDriver.home(server, mobile, pin);
        tap(home.findViewById(R.id.home_bill_payment));
        return home;
    }

    /** Clicks a view and lets the screens answer; the clock moves on past delayed steps. */
    static void tap(View view) {
        view.performClick();
        // 1200 ms on the looper clock lets steps the screen has delayed after a click run.
        pause(1200);
    }

    static void pause(int millis) {
        // Settles before moving the clock so answers already on their way land first, and settles
        // again afterwards so whatever the delayed steps start is answered too.
        AppDriver.settle(300);
        // idleFor moves the looper clock forward without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppDriver.settle(300);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types into the n-th custom field (0-based) of a form's custom fields layout. */
    static void typeField(Activity screen, int n, String text) {
        // The n-th child of the layout is one field row, and the text box is found inside it by
        // id.
        LinearLayout fields = screen.findViewById(R.id.customFieldsLayout);
        ((EditText) fields.getChildAt(n).findViewById(R.id.txtCustomField)).setText(text);
    }

    /** The row of the linked account list that shows the given name. */
    static View row(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only rows the RecyclerView has bound are children, so a row off screen is not found; the
        // tests use a tall screen for this.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    /** Picks a company in the link form's billing company popup. */
    static void pickCompany(Activity screen, String company) {
        // Focusing the field opens the company popup, which is then taken as the latest popup
        // window recorded.
        screen.findViewById(R.id.edittext_billing_company).requestFocus();
        AppDriver.settle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.billing_company_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter row is built fresh to read its texts; a null view and the index as id
            // are enough for the item click.
            if (texts(list.getAdapter().getView(i, null, list)).contains(company)) {
                list.performItemClick(null, i, i);
                pause(500);
                return;
            }
        }
        throw new AssertionError("no company " + company);
    }

    /** The alert dialog on top, or null. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recent dialog backwards, skipping dialogs already dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static List<String> dialogTexts() {
        AlertDialog dialog = dialog();
        // With no dialog the list is empty, so containsAll checks on it fail.
        return dialog == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Presses the top dialog's button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    static void press(int button) {
        AlertDialog dialog = dialog();
        if (dialog == null) {
            throw new AssertionError("no dialog");
        }
        // tap also pauses, so the dialog's outcome is on screen when press returns.
        tap(dialog.getButton(button));
    }

    /** The shown texts of a view tree. */
    static List<String> texts(View view) {
        return MoneyUi.texts(view);
    }

    /** The error a form field's input layout shows, or null. */
    static String error(Activity screen, int layoutId) {
        CharSequence error = ((TextInputLayout) screen.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** What the screen shows: the visible texts of the home container. */
    static List<String> screen(Activity activity) {
        // Only the home container is read, so texts outside it are left out.
        return texts(activity.findViewById(R.id.home_container));
    }
}
