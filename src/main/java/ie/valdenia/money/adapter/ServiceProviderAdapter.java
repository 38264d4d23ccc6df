/*
 * Lists service providers by business name in an AdapterView. Callers get the provider at a
 * position through getProvider or getItem. When the SDK language is "my", each row's text view is
 * passed to MyanmarFontConverter.applyToView after its text is set.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.LinkedAccount;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.List;

public class ServiceProviderAdapter extends ArrayAdapter {

    private final Context context;
    /**
     * The same list object is passed to the superclass constructor. getCount, getItem and getView
     * here read this field.
     */
    List<LinkedAccount.ServiceProvider> providers;


    public ServiceProviderAdapter(Context context, List<LinkedAccount.ServiceProvider> providers) {
        // -1 is passed as the layout resource; getView below inflates its own layout and does not
        // use it.
        super(context, -1, providers);
        this.context = context;
        this.providers = providers;
    }

    public LinkedAccount.ServiceProvider getProvider(int position) {
        return providers.get(position);
    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public Object getItem(int index) {
        return getProvider(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every call and convertView is not reused, so the font step
        // runs on a fresh view each time.
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = (TextView) view;
        textView.setText(providers.get(position).getBusinessName());
        if(MoneySdk.getLanguage2().equals("my")) {
            MyanmarFontConverter.applyToView(context, textView, 0, true, true);
        }
        return textView;
    }
}
