/*
 * Turns an EditText into a read-only chooser among three day-range filters shown in a
 * `ListPopupWindow`. The constructor loads the option titles into `rows`, and `attach` shows the
 * first one and stores the selected index as an Integer in the field's tag. Each focus gain builds
 * a new popup over `rows`. Picking a row writes its title and index into the field, notifies the
 * listener and dismisses the popup. The dismiss listener then clears focus so the next tap reopens
 * it.
 */
package ie.valdenia.money.support;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentActivity;

import ie.valdenia.money.consumer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DayFilterPicker {

    public interface OnFilterSelectedListener {
        void onFilterSelected();
    }

    private FragmentActivity activity;
    private ListPopupWindow popup;
    private List<HashMap<String, String>> rows = new ArrayList<>();
    private EditText filterField;
    /**
     * Scratch holder used only while `addOption` builds a row.
     */
    private HashMap<String, String> row;
    private OnFilterSelectedListener selectionListener;

    public DayFilterPicker(FragmentActivity activity) {
        this.activity = activity;
        // Order is 30 days, 90 days, all; the tag index refers to this order.
        addDefaultOptions();
    }

    private void addDefaultOptions() {
        addOption(activity.getString(R.string.activity_filter_last_30));
        addOption(activity.getString(R.string.activity_filter_last_90));
        addOption(activity.getString(R.string.activity_filter_last_all));
    }

    private void addOption(String title) {
        row = new HashMap<>();
        row.put("title", title);
        rows.add(row);
    }

    public void attach(EditText removeField) {
        this.filterField = removeField;
        // Tag 0 marks the first option as selected, matching the title set next.
        this.filterField.setTag(0);
        this.filterField.setText(rows.get(0).get("title"));
        // The same converter call follows every time a title is written, here and in the item
        // click listener.
        mm.technomation.mmtext.MyanmarFontConverter.applyToView(activity, this.filterField, 0, true, true);
        this.filterField.setInputType(InputType.TYPE_NULL);

        this.filterField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    popup = new ListPopupWindow(activity);

                    String[] from = {"title"};
                    int[] to = {R.id.txt_menu};

                    // Each row's "title" value is bound to `R.id.txt_menu` in the
                    // `menu_day_filter` layout.
                    SimpleAdapter adapter = new SimpleAdapter(activity, rows, R.layout.menu_day_filter, from, to);
                    popup.setAnchorView(view);
                    popup.setAdapter(adapter);
                    popup.setOnItemClickListener(itemClickListener);
                    popup.setOnDismissListener(dismissListener);

                    // show popup menu right after
                    view.getRootView().post(new Runnable() {
                        @Override
                        public void run() {
                            popup.show();
                        }
                    });
                } else if (popup != null) {
                    popup.dismiss();
                }
            }
        });
    }

    public void setSelectionListener(OnFilterSelectedListener listener) {
        this.selectionListener = listener;
    }

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            } else {
                Log.i("Days Filter", "No focus");
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            filterField.setText(rows.get(i).get("title"));
            mm.technomation.mmtext.MyanmarFontConverter.applyToView(activity, filterField, 0, true, true);
            // The adapter is built from `rows`, so the clicked position is also the option's
            // index.
            filterField.setTag(i);
            if (selectionListener != null) {
                // The callback has no arguments; the choice is read from the field's tag.
                selectionListener.onFilterSelected();
            }
            // Dismissing triggers `dismissListener`, which clears focus.
            popup.dismiss();
        }
    };
}
