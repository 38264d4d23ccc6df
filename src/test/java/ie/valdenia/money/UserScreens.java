/*
 * Drives signed-in screens under Robolectric. tap first advances the main looper past the previous
 * tap. It then alternates looper idling with AppDriver.settle calls, so answers and redraws land
 * before a test reads the screen. Text and view lookups walk view trees depth-first, over a whole
 * screen, the latest shown dialog or one recycler row. Popup helpers scan the window manager's
 * root views from the last added backwards, so the topmost popup wins. started drains the
 * activity's queue of started intents, so a later call sees only intents started after an earlier
 * one.
 */
package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Signed-in screens as the rewards, history, profile and settings tests use them. */
final class UserScreens {

    private UserScreens() {
    }

    /**
     * Taps a view a moment after the last tap (throttled buttons drop quick repeats), then lets
     * the answers come back and the screen draw its next frames.
     */
    static void tap(View view) {
        // Advances the looper's clock by two seconds and runs whatever falls due, so the gap costs
        // no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        AppDriver.settle(1500);
        // Ten 50 ms steps, about 500 ms of looper time, let posted work such as frame callbacks
        // run, interleaved with short settle calls.
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AppDriver.settle(30);
        }
    }

    /** Every text in a view tree, shown or not. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Buttons and edit fields are TextViews too, so their labels and contents are included;
        // visibility is never checked, so hidden text counts.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // Parent before children, in child order: a layout holding a title and a button gives
        // [title, button label].
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of the dialog on top, or none. */
    static List<String> dialogTexts() {
        // Only the most recently created dialog is looked at; if it was dismissed the result is
        // empty, even while an older dialog still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** The last intent the activity started with this action or for this class, or null. */
    static Intent started(Activity activity, String actionOrClass) {
        Intent last = null;
        // getNextStartedActivity removes each intent from the shadow's queue, so non-matching
        // intents are discarded as well.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so the null check guards only the component's class name
            // test, which needs the fully qualified name.
            if (actionOrClass.equals(next.getAction())
                    || next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName())) {
                last = next;
            }
        }
        return last;
    }

    /** Taps a row of the list in the popup on top (a drop-down or picker list). */
    static void pick(Activity activity, int position) {
        // Root views are listed in the order their windows were added; walking from the end tries
        // the newest popup first.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        for (int w = views.size() - 1; w >= 0; w--) {
            ListView rows = find(views.get(w), ListView.class);
            if (rows != null) {
                // getChildAt counts laid-out rows, not adapter positions, so position must be
                // among the rows laid out from the top of the list.
                rows.performItemClick(rows.getChildAt(position), position, rows.getAdapter().getItemId(position));
                AppDriver.settle(500);
                return;
            }
        }
        throw new AssertionError("no list on screen");
    }

    /** A view in the popup on top (a drop-down or a picker). */
    static View inPopup(Activity activity, int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        for (int w = views.size() - 1; w >= 0; w--) {
            // findViewById also checks the root itself; windows added earlier, such as the
            // activity's own, are tried last.
            View found = views.get(w).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("not in a popup");
    }

    /**
     * Returns the first match in a depth-first walk, the root included; subclasses of type match
     * too, and null means none was found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls a list to the row showing a text and holding a view with the given id. */
    static View rowWith(RecyclerView list, String text, int id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and given 100 ms of looper time, so the row is laid out
            // and bound before its holder is asked for.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
            // relies on the scroll and idle above.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Both conditions must hold on the same row; the text must equal one whole text
            // exactly, and null after the last position means no row had both.
            if (row.findViewById(id) != null && texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }
}
