/*
 * Supplies four fixed label-to-text entries to an AdapterView. Each row shows a value string, and
 * getKey maps a position back to its label. The insertion order of the LinkedHashMap defines the
 * positions, so getKey(i), getItem(i) and the row at i refer to the same entry.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mm.technomation.mmtext.MyanmarFontConverter;

public class LabelMapAdapter extends BaseAdapter {

    private final Context context;
    Map<String, String> entries;


    public LabelMapAdapter(Context context) {
        this.context = context;
        entries = new LinkedHashMap<>();
        // Entries are put in display order: key "N" is position 0 and "Tha" is position 3, so
        // getCount returns 4.
        entries.put("N", "\u1014\u102d\u102f\u1004\u1039");
        entries.put("Ae", "\u1027\u100a\u1039\u1037");
        entries.put("Pyut", "\u103b\u1015\u1033");
        entries.put("Tha", "\u101e");
    }

    /**
     * Builds a new list of the keys on every call. A position outside 0 to 3 throws
     * IndexOutOfBoundsException.
     */
    public String getKey(int position) {
        return (new ArrayList<>(entries.keySet())).get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int index) {
        return (new ArrayList<>(entries.values())).get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused, so the font conversion
        // below runs on a fresh view every time.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = (TextView) view;
        textView.setText((new ArrayList<String >(entries.values())).get(position));
        // MyanmarFontConverter.applyToView is applied to every row whatever the app language.
        MyanmarFontConverter.applyToView(context, textView, 0, true, true);
        return textView;
    }

}
