/*
 * Base for app fragments that applies the SDK's chosen language: on every resume it rewrites the
 * locale in the shared resource configuration, and once a fragment's view exists it runs that view
 * tree through the Myanmar font converter when the language code is "my".
 */
package ie.valdenia.money.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ie.valdenia.moneysdk.MoneySdk;

import java.util.Locale;

public abstract class BaseFragment extends Fragment {

    public void applyLocale() {
        String language = MoneySdk.getLanguage2();

        // An empty language code leaves the current resource locale unchanged.
        if (language.length() > 0) {
            Resources _res = getResources();
            DisplayMetrics _MatrixColor = _res.getDisplayMetrics();
            Configuration _Configuration = _res.getConfiguration();
            _Configuration.locale = new Locale(language);
            _res.updateConfiguration(_Configuration, _MatrixColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        applyLocale();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String language = MoneySdk.getLanguage2();

        // Only a ViewGroup root is converted; a plain View root is skipped.
        if (language.length() > 0 && language.equals("my") && view instanceof ViewGroup) {
            mm.technomation.mmtext.MyanmarFontConverter.applyToViewGroup(getActivity(), (ViewGroup) view, 0, true, true);
        }
    }
}
