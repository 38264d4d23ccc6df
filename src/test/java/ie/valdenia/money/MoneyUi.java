/*
 * Screen helpers shared by the money tests on Robolectric. Every action ends in a settle, which
 * alternates AppDriver.settle with running the main looper's queue, so network answers and posted
 * UI work are done before the next check. Reads walk the view tree of Home's container or of the
 * top dialog and return visible, trimmed texts in layout order. Dialog helpers always act on the
 * newest dialog still showing. Widgets that need drawn frames are driven through their private
 * fields.
 */
package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ie.valdenia.money.consumer.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the money job tests do on screen: open Home signed in, tap, type, pull to refresh, read
 * the screen and the dialog on top, press its buttons.
 */
final class MoneyUi {

    private MoneyUi() {
    }

    /**
     * Taps a view as a user would: the clock moves on first, as between two taps, so throttled
     * buttons take it; afterwards the answers and the screen's delayed work run.
     */
    static void tap(View view) {
        // A hidden view fails the test here instead of being clicked while the user could not see
        // it.
        if (!view.isShown()) {
            throw new AssertionError("not on screen: " + view);
        }
        // Two seconds of main-looper time pass before the click, so a button that ignores taps
        // close to the previous one still takes this tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Lets network answers post back and moves the clock on a little, as time passes on screen. */
    static void settle() {
        // The looper's 500 ms run sits between two AppDriver.settle calls, so work posted during
        // the first is run and anything it sends gets a second settle.
        AppDriver.settle(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.settle(300);
    }

    /** Lets some seconds pass on screen. */
    static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppDriver.settle(200);
    }

    static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        if (!field.isShown()) {
            throw new AssertionError("not on screen: " + field);
        }
        // setText puts the whole text in at once, without key events. As in tap, the field must be
        // on screen.
        field.setText(text);
        AppDriver.settle(100);
    }

    /** Types into a suggesting field and taps the first suggestion in its drop-down. */
    static void pickSuggestion(Activity activity, int id, String typed) {
        AutoCompleteTextView field = activity.findViewById(id);
        field.requestFocus();
        type(activity, id, typed);
        field.showDropDown();
        try {
            // The suggestion list lives in AutoCompleteTextView's private mPopup field. Clicking
            // position 0 of its list takes the first suggestion, as a user's tap would.
            Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);
            ListView list = ((ListPopupWindow) popupField.get(field)).getListView();
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppDriver.settle(100);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The home screen's balance line. */
    static String balance(Activity home) {
        return text(home, R.id.btnBalance);
    }

    /**
     * Pulls the home screen down to refresh it. The widget tells its listener once its spinner
     * animation has run, which needs frames drawn; here the listener is told when the pull sets
     * the spinner going.
     */
    static void pullToRefresh(Activity home) {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_home);
        // All events share one timestamp. The down at y 50, the moves every 40 px from 60 to 800
        // and the up at 800 make a 750 px drag straight down at x 100.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        // If the drag did not put the widget into refreshing, the test stops here rather than
        // calling the listener for a pull that never happened.
        if (!swipe.isRefreshing()) {
            throw new AssertionError("the pull did not start a refresh");
        }
        try {
            // The listener sits in the private field mListener and is called directly, in place of
            // the widget's call after its animation.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The texts shown in a screen part, in layout order (views not hidden, on screen or scrolled to). */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the screens shown under the balance line. */
    static List<String> screen(Activity home) {
        return texts(home.findViewById(R.id.home_container));
    }

    /** The dialog showing on top, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // ShadowDialog lists dialogs in the order they were shown. Walking from the end picks the
        // newest one still showing and skips dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the dialog showing on top. */
    static List<String> dialogTexts() {
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new AssertionError("no dialog is showing");
        }
        return texts(dialog.getWindow().getDecorView());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog on top. */
    static void press(int which) {
        Dialog dialog = dialog();
        // Handles both the androidx and the platform AlertDialog. The button goes through tap, so
        // it must be on screen.
        tap(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which));
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a view inside the dialog on top. */
    static void tapInDialog(int id) {
        tap(dialog().findViewById(id));
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are collected.
        // Blank texts are dropped and the rest are trimmed, so "  Done " is read as "Done".
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, which gives the list its layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
