/*
 * Supplies a fixed set of 34 label-to-character entries to an AdapterView, and each row shows the
 * entry's value string. The constructor fills a LinkedHashMap once. That map keeps put order, so a
 * position means the same entry in getKey, getItem and getView, and a caller can show a value and
 * then read back its key for the same position. Nothing in the class changes the entries after
 * construction, so getCount stays at 34.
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

public class ConsonantAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Package-private and not final, so code in the same package could edit or replace it, and
     * every lookup reads it afresh. Keys are the labels that getKey returns; values are the
     * strings shown in the rows.
     */
    Map<String, String> entries;


    public ConsonantAdapter(Context context) {
        this.context = context;
        // The LinkedHashMap is what ties positions to entries: iteration follows put order, so the
        // first put is position 0. A plain HashMap would break the link between the indexes in
        // getKey and getItem and this listing.
        entries = new LinkedHashMap<>();
        entries.put("Ka", "\u1000");
        entries.put("Kha", "\u1001");
        entries.put("Ga", "\u1002");
        entries.put("Gag", "\u1003");
        entries.put("Nga", "\u1004");
        entries.put("Sa", "\u1005");
        entries.put("Sl", "\u1006");
        entries.put("Zg", "\u1007");
        entries.put("Zmz", "\u1008");
        entries.put("Nya", "\u100a");
        entries.put("Tj", "\u100b");
        entries.put("Hp", "\u100c");
        entries.put("Dg", "\u100d");
        entries.put("Dm", "\u100e");
        entries.put("Ngy", "\u100f");
        entries.put("Ta", "\u1010");
        entries.put("Hta", "\u1011");
        entries.put("Da", "\u1012");
        entries.put("Doc", "\u1013");
        entries.put("Na", "\u1014");
        entries.put("Pa", "\u1015");
        entries.put("Pha", "\u1016");
        entries.put("Ba", "\u1017");
        entries.put("Bha", "\u1018");
        entries.put("Ma", "\u1019");
        entries.put("Yap", "\u101a");
        entries.put("Ya", "\u101b");
        entries.put("La", "\u101c");
        entries.put("Wa", "\u1040");
        entries.put("Tha", "\u101e");
        entries.put("Ha", "\u101f");
        entries.put("Lag", "\u1020");
        entries.put("Ah", "\u1021");
        entries.put("Ou", "\u1025");
    }

    /**
     * Copies the key set into a new ArrayList on every call and indexes it, so position 2 gives
     * "Ga". A position outside 0 to getCount()-1 throws IndexOutOfBoundsException.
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
        // Ids are plain positions, which stay stable because the entry order never changes inside
        // this class.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView textView = (TextView) view;
        // Rows are inflated fresh and convertView is ignored. No MyanmarFontConverter call is made here.
        textView.setText((new ArrayList<String >(entries.values())).get(position));
        return textView;
    }

}
