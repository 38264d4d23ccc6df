/*
 * Supplies fourteen fixed entries, keyed "1" to "14", to an AdapterView. Each row shows a value
 * string, and getKey maps a position back to its key. The LinkedHashMap keeps put order, so
 * position i holds key i+1: getKey(0) is "1" and getKey(13) is "14".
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

public class NumeralAdapter extends BaseAdapter {

    private final Context context;
    Map<String, String> entries;

    public NumeralAdapter(Context context) {
        this.context = context;
        entries = new LinkedHashMap<>();
        entries.put("1", "\u1041");
        entries.put("2", "\u1042");
        entries.put("3", "\u1043");
        entries.put("4", "\u1044");
        entries.put("5", "\u1045");
        entries.put("6", "\u1046");
        entries.put("7", "\u1047");
        entries.put("8", "\u1048");
        entries.put("9", "\u1049");
        // Keys from "10" up map to two-character values. For example, the value for "12" is the
        // value for "1" followed by the value for "2".
        entries.put("10", "\u1041\u1040");
        entries.put("11", "\u1041\u1041");
        entries.put("12", "\u1041\u1042");
        entries.put("13", "\u1041\u1043");
        entries.put("14", "\u1041\u1044");
    }

    /**
     * Rebuilds the key list on every call. Positions outside 0 to 13 throw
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
        // A new row is inflated on each call and convertView is not reused. The text is set with
        // no font conversion, unlike the other text adapters in this package.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = (TextView) view;
        textView.setText((new ArrayList<String >(entries.values())).get(position));
        return textView;
    }
}
