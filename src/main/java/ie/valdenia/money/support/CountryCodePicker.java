/*
 * Makes an EditText a read-only dial-code chooser backed by a popup menu. `setCountries` fills a
 * map keyed by display label, and each focus gain builds a `PopupMenu` from that map, shows it,
 * and writes the chosen code into the field. Menu item ids are positions in the map's sorted
 * iteration, and `countryCodes` is a copy of the map's values in that same order, so an id indexes
 * straight into it. Dismissing the menu clears focus so the next tap fires the focus listener
 * again. `attach` must be called before `setCountries`, which writes into the field.
 */
package ie.valdenia.money.support;

import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.model.CountryCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CountryCodePicker {

    public interface OnPopupOpenListener {
        void onPopupOpen();
    }

    private FragmentActivity activity;
    private PopupMenu popupMenu;
    private List<CountryCode> countryCodes = new ArrayList<>();
    private EditText countryCodeInput;
    private OnPopupOpenListener openListener;

    /**
     * Sorted by label, so the menu is alphabetical; two codes with the same label leave only the
     * later one, and entries persist across `setCountries` calls.
     */
    private TreeMap<String, CountryCode> countriesByLabel = new TreeMap<>();

    public CountryCodePicker(FragmentActivity activity) {
        this.activity = activity;
    }

    public void attach(EditText countryCodeInput) {
        this.countryCodeInput = countryCodeInput;
        // With no input type the field takes no typed text; its value comes only from the menu.
        this.countryCodeInput.setInputType(InputType.TYPE_NULL);

        this.countryCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // A fresh menu on each focus gain picks up any countries added since the last
                    // one.
                    popupMenu = new PopupMenu(activity, view);
                    popupMenu.setOnDismissListener(dismissListener);
                    popupMenu.setOnMenuItemClickListener(menuItemListener);
                    Menu menu = popupMenu.getMenu();
                    int i = 0;
                    for(Map.Entry<String, CountryCode> v : countriesByLabel.entrySet()) {
                        // Ids count up in label order, e.g. labels "China" then "Ireland" get ids
                        // 0 and 1, matching their indexes in `countryCodes`.
                        menu.add(0, i++, 0, String.format("%s (%s)", v.getKey(), v.getValue().getCode()));
                    }
                    // show popup menu right after
                    view.getRootView().post(new Runnable() {
                        @Override
                        public void run() {
                            popupMenu.show();
                        }
                    });

                    // Fires while the show is still posted, so the menu is not yet on screen.
                    if (openListener != null) {
                        openListener.onPopupOpen();
                    }
                } else if (popupMenu != null) {
                    // Losing focus closes a menu that is still open.
                    popupMenu.dismiss();
                }
            }
        });
    }

    private PopupMenu.OnDismissListener dismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu popupMenu) {
            // Clearing focus lets the field gain focus again later, which is what reopens the
            // menu.
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            } else {
                Log.i("CountryCode", "No focus");
            }
        }
    };

    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            // Valid only while `countryCodes` is in the same order as the map the menu was built
            // from.
            countryCodeInput.setText(countryCodes.get(id).getCode());
            return true;
        }
    };

    public void setOpenListener(OnPopupOpenListener openListener) {
        this.openListener = openListener;
    }

    public void setCountries(List<CountryCode> countries) {
        for (CountryCode code : countries) {
            String label;
            // Known three-letter country codes get a localized label; any other code is used as
            // its own label.
            switch (code.getCountry()) {
                case "IRL":
                    label = activity.getString(R.string.country_code_ireland);
                    break;
                case "MMR":
                    label = activity.getString(R.string.country_code_myanmar);
                    break;
                case "THA":
                    label = activity.getString(R.string.country_code_thailand);
                    break;
                case "SGP":
                    label = activity.getString(R.string.country_code_singapore);
                    break;
                case "MEX":
                    label = activity.getString(R.string.country_code_mexico);
                    break;
                case "MYS":
                    label = activity.getString(R.string.country_code_malaysia);
                    break;
                case "LAO":
                    label = activity.getString(R.string.country_code_laos);
                    break;
                case "CHN":
                    label = activity.getString(R.string.country_code_china);
                    break;
                case "BGD":
                    label = activity.getString(R.string.country_code_bangladesh);
                    break;
                case "USA":
                    label = activity.getString(R.string.country_code_united_states);
                    break;
                case "VNM":
                    label = activity.getString(R.string.country_code_vietnam);
                    break;
                case "CZE":
                    label = activity.getString(R.string.country_code_czech_republic);
                    break;
                case "IDN":
                    label = activity.getString(R.string.country_code_indonesia);
                    break;
                case "IND":
                    label = activity.getString(R.string.country_code_india);
                    break;
                default: label = code.getCountry();
            }
            // A repeated label replaces the earlier entry.
            countriesByLabel.put(label, code);
            // The "+95" entry is preselected in the field; `countryCodeInput` must already be set
            // by `attach`.
            if (code.getCode().equals("+95")) {
                countryCodeInput.setText(code.getCode());
            }
        }
        // Rebuilt from the sorted map so list indexes line up with the menu item ids.
        countryCodes = new ArrayList<>(countriesByLabel.values());
    }
}
