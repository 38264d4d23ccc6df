/*
 * Supplies contact suggestions to a filterable list widget, querying stored contacts by name or
 * number as the user types. The Filter's performFiltering calls queryContacts with the typed text
 * and, when that text is all digits, prepends a synthetic contact for the raw number.
 * publishResults then swaps in the new list, and getView renders the name, number and thumbnail
 * for each position.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.storage.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactCursorAdapter extends BaseAdapter implements Filterable {
    public enum ContactOrder {PEER_ORDER, AIRTIME_ORDER}

    /**
     * Replaced as a whole in publishResults; when a search returns nothing, the previous list is
     * kept.
     */
    private List<Contact> contacts = new ArrayList<>();

    private Context context;
    /**
     * Picks which ranking column sorts the query results, ahead of the display name.
     */
    private ContactOrder order;

    public ContactCursorAdapter(Context context, ContactOrder order) {
        this.context = context;
        this.order = order;
    }

    /**
     * Wraps the text in % on both sides for a substring LIKE match on name or number, so "55"
     * becomes "%55%". Any % or _ typed by the user also acts as a wildcard.
     */
    private List<Contact> queryContacts(CharSequence constraint) {
        String nameLike = "%" + constraint.toString() + "%";
        String numberLike = "%" + constraint.toString() + "%";

        String orderBy = "";
        switch(order) {
            case PEER_ORDER:
                orderBy = "PEER_ORDER DESC, DISPLAY_NAME_PRIMARY ASC";
                break;

            case AIRTIME_ORDER:
                orderBy = "AIRTIME_ORDER DESC, DISPLAY_NAME_PRIMARY ASC";
                break;
        }


        return Contact.getAll("DISPLAY_NAME_PRIMARY LIKE ? OR NUMBER LIKE ?", new String[] {nameLike, numberLike}, orderBy);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint returns empty results, count zero with no values.
                if(constraint != null) {
                    List<Contact> filteredContacts = queryContacts(constraint);

                    // For all-digit input such as "0871234", inserts at the top an entry whose
                    // name and number both equal the input, with row id -1, so a number not in
                    // contacts can still be picked.
                    if(constraint.length()>0 && constraint.toString().matches("\\d+")) {
                        Contact numberContact = new Contact();
                        numberContact.setPeerOrder(0);
                        numberContact.setDisplayName(constraint.toString());
                        numberContact.setVersion(0);
                        numberContact.setRowId(-1L);
                        numberContact.setNumber(constraint.toString());
                        numberContact.setAirtimeOrder(0);

                        filteredContacts.add(0, numberContact);
                    }

                    results.values = filteredContacts;
                    results.count = filteredContacts.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results the old list stays but is invalidated; otherwise the new list
                // replaces it.
                if(results != null && results.count > 0) {
                    contacts = (List<Contact>)results.values;
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across filter results.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when there is no recycled row to reuse.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.contact_list_item, parent, false);
        }

        TextView nameTV = (TextView) convertView.findViewById(R.id.txtName);
        TextView numberTV = (TextView) convertView.findViewById(R.id.txtPhone);
        ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);

        nameTV.setText(contacts.get(position).getDisplayName());
        numberTV.setText(contacts.get(position).getNumber());

        String picUrl = contacts.get(position).getPhotoThumbnailUri();

        // Falls back to a default icon because a recycled row would otherwise still show the
        // previous contact's picture.
        if(picUrl != null)
            thumbnail.setImageURI(Uri.parse(picUrl));
        else
            thumbnail.setImageResource(R.mipmap.ic_contact_profile);

        return convertView;
    }
}
