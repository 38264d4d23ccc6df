/*
 * Replaces free typing with a modal dialog: gaining focus calls showDialog, which inflates fresh
 * fields, pre-fills them by parsing the Latin ID kept in the tag (or else the text), and links
 * each picker field to a dropdown list popup. Each picker field, and the view itself, carries two
 * forms at once: the text holds the Myanmar rendering shown to the user and the tag holds the
 * Latin key. Save joins the tags into a Latin ID in the form matchNationalId accepts and joins the
 * texts into the matching Myanmar form, so the next showDialog can parse its own output.
 * setAsNormalEditText switches the view to plain typing.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import ie.valdenia.money.adapter.ConsonantAdapter;
import ie.valdenia.money.adapter.LabelMapAdapter;
import ie.valdenia.money.adapter.NumeralAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.LoadCallbacks;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.technomation.mmtext.MyanmarFontConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * An EditText that opens a dialog for entering a National ID of the form
 * number/XxYyZz(N) 123456 and shows it in Myanmar script.
 */
public class NationalIdEditText extends EditText {

    /**
     * Rebuilt by each showDialog; updateDialogButtons reads its positive button, so it has to be
     * assigned before that method runs.
     */
    private AlertDialog dialog;

    /**
     * Replaced by fresh views from each inflated dialog layout, so the listeners and the Save
     * handler act on the latest set. Each picker field keeps its display text in the text and its
     * Latin key in the tag.
     */
    private EditText numberEditText, namataEdit0, namataEdit1, namataEdit2, nEdit, freeNumberEdit;

    /**
     * Each is created anew when its field gains focus; the item listeners dismiss it after a pick.
     */
    private PopupWindow numberPopup, namataPopup, nPopup;

    /**
     * Created in the popup methods and read by the item listeners to turn a clicked position into
     * display text and key.
     */
    private NumeralAdapter numberAdapter;

    private ConsonantAdapter namataAdapter;

    private LabelMapAdapter nAdapter;

    /**
     * Optional; notified after either dialog button is pressed.
     */
    private LoadCallbacks dialogCallback;

    private boolean resetPending = false;

    /** The context provided to the constructor */
    private final Context context;

    /** The inflater used to inflate the dialog and popups */
    private final LayoutInflater inflater;

    /**
     * Map syllables such as "Kha" and "Ta" into the Unicode characters for Myanmar
     */
    private HashMap<String, String> syllableMap;

    /**
     * Opens the dialog each time the view gains focus; both dialog buttons clear focus, so a later
     * tap can gain it again and reopen the dialog.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showDialog();
            }
        }
    };

    /**
     * Used only in plain mode, where it keeps the tag equal to the typed text, so showDialog and
     * other tag readers see the latest input.
     */
    private TextWatcher normalTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setTag(s.toString());
        }
    };

    /**
     * Shared by all six dialog fields, so any edit re-checks whether Save may be enabled.
     */
    private TextWatcher dialogTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateDialogButtons();
        }
    };

    /**
     * Stores the picked item's display text in the number field and its key in that field's tag,
     * then closes the popup.
     */
    private AdapterView.OnItemClickListener numberItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            numberEditText.setText((String) numberAdapter.getItem(position));
            numberEditText.setTag(numberAdapter.getKey(position));
            if (numberPopup != null) {
                numberPopup.dismiss();
            }
        }
    };

    /**
     * One listener per syllable field; showNamataPopup chooses among them by position.
     */
    private AdapterView.OnItemClickListener namataItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            namataEdit0.setText((String) namataAdapter.getItem(position));
            namataEdit0.setTag(namataAdapter.getKey(position));
            if (namataPopup != null) {
                namataPopup.dismiss();
            }
        }
    };

    private AdapterView.OnItemClickListener namataItem1Listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            namataEdit1.setText((String) namataAdapter.getItem(position));
            namataEdit1.setTag(namataAdapter.getKey(position));
            if (namataPopup != null) {
                namataPopup.dismiss();
            }
        }
    };

    private AdapterView.OnItemClickListener namataItem2Listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            namataEdit2.setText((String) namataAdapter.getItem(position));
            namataEdit2.setTag(namataAdapter.getKey(position));
            if (namataPopup != null) {
                namataPopup.dismiss();
            }
        }
    };

    /**
     * Also runs the Myanmar font converter on the field after setting its text, as the prefill in
     * showDialog does for the same field.
     */
    private AdapterView.OnItemClickListener nItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            nEdit.setText((String) nAdapter.getItem(position));
            nEdit.setTag(nAdapter.getKey(position));
            MyanmarFontConverter.applyToView(getContext(), nEdit, 0, true, true);
            if (nPopup != null) {
                nPopup.dismiss();
            }
        }
    };

    /**
     * The syllable map is built before any dialog can open, so lookupSyllable always has its map.
     */
    public NationalIdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Init syllable map for later use
        initSyllableMap();

        this.context = context;
        inflater = LayoutInflater.from(context);

        // Open dialog when focused
        setOnFocusChangeListener(focusListener);
    }

    /**
     * Matches a romanised National ID: digits, a slash, three capitalised syllables,
     * a capitalised syllable in brackets, whitespace and six digits.
     *
     * @return NID pattern matcher
     */
    private Matcher matchNationalId(String text) {
        // Groups: 1 the leading number, 2 to 4 the syllables, 5 the bracketed one, 6 the six
        // digits. Since [a-z]+ stops at the next capital, "12/KhaTaNa(N) 123456" splits into 12,
        // Kha, Ta, Na, N and 123456; the bracket also accepts a lone capital such as N. The
        // pattern is compiled on every call.
        Pattern nidPattern = Pattern.compile("(\\d+)\\/([A-Z][a-z]+)([A-Z][a-z]+)([A-Z][a-z]+)\\(([A-Z][a-z]*)\\)\\s+(\\d{6})");
        return nidPattern.matcher(text);
    }

    private void updateDialogButtons() {
        // isAnyEmpty is true when any of the six texts is null or has length zero; with all six
        // filled, Save is enabled only if the free number has exactly six characters, so "12345"
        // keeps it disabled.
        if (StringUtils.isAnyEmpty(numberEditText.getText(), namataEdit0.getText(), namataEdit1.getText(),
                namataEdit2.getText(), nEdit.getText(), freeNumberEdit.getText())
                || freeNumberEdit.getText().length() != 6) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.ongo_button_green_disabled);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.ongo_button_green_enabled);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    private void showNumberPopup(View anchorView) {
        // Adapter and popup are rebuilt on every open, and numberAdapter is replaced before
        // numberItemListener can read it.
        View popupView = inflater.inflate(R.layout.popup_window_number, null);
        ListView listView = (ListView) popupView.findViewById(R.id.national_id_number_list);
        numberAdapter = new NumeralAdapter(context);
        listView.setAdapter(numberAdapter);
        listView.setOnItemClickListener(numberItemListener);

        // Popup as wide as the anchor and as tall as its content
        numberPopup = new PopupWindow(popupView, anchorView.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT, true);
        numberPopup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        // A touch outside the list can close the popup; the dismiss listener then clears the
        // anchor's focus.
        numberPopup.setOutsideTouchable(true);
        // The popup opens only on focus gain, so the anchor must lose focus on dismiss; a field
        // that kept focus would not reopen its list when tapped again.
        ClearFocusOnDismiss dismissListener = new ClearFocusOnDismiss(anchorView);
        numberPopup.setOnDismissListener(dismissListener);
        numberPopup.showAsDropDown(anchorView);
    }

    private void showNamataPopup(View anchorView, int position) {
        View popupView = inflater.inflate(R.layout.popup_window_namata, null);
        ListView listView = (ListView) popupView.findViewById(R.id.national_id_namata_list);
        namataAdapter = new ConsonantAdapter(context);
        listView.setAdapter(namataAdapter);
        AdapterView.OnItemClickListener prepListener;
        // Position 0 picks the first listener, 1 the second, and any other value the third.
        if (position == 0) {
            prepListener = namataItemListener;
        }  else if (position == 1) {
            prepListener = namataItem1Listener;
        } else {
            prepListener = namataItem2Listener;
        }
        listView.setOnItemClickListener(prepListener);

        // Popup as wide as the anchor and as tall as its content
        namataPopup = new PopupWindow(popupView, anchorView.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT, true);
        namataPopup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        namataPopup.setOutsideTouchable(true);
        ClearFocusOnDismiss dismissListener = new ClearFocusOnDismiss(anchorView);
        namataPopup.setOnDismissListener(dismissListener);
        namataPopup.showAsDropDown(anchorView);
    }

    private String lookupSyllable(String latinSyllable) {
        // A syllable the pattern accepts but the map lacks, such as "Xy", makes get return null,
        // so toString throws a NullPointerException.
        return syllableMap.get(latinSyllable).toString();
    }

    /**
     * Called to show the National ID entry dialog. Because the dialog may be re-opened
     * in almost any state, we initialise the view from the value in the field before
     * creating the dialog.
     */
    private void showDialog() {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(context);

        // A fresh layout is inflated each time, so no field from an earlier dialog is reused. The
        // tag is read first below because after Save the text holds Myanmar characters, which the
        // Latin pattern cannot match.
        View layout = inflater.inflate(R.layout.dialog_national_id, null);

        // If we have a tag assigned to this view then use it, otherwise use the view text
        Matcher m = matchNationalId(
                (getTag() != null ? getTag() : getText()).toString());

        numberEditText = (EditText) layout.findViewById(R.id.national_id_number);
        // Make this a form of spinner text view
        numberEditText.setInputType(InputType.TYPE_NULL);
        // With input type none no keyboard appears; gaining focus opens the number list instead,
        // and losing it closes that list.
        numberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showNumberPopup(v);
                } else if (numberPopup != null) {
                    numberPopup.dismiss();
                }
            }
        });

        // The three syllable fields share one popup layout and differ only in the position passed
        // to showNamataPopup.
        namataEdit0 = (EditText) layout.findViewById(R.id.national_id_namata0);
        namataEdit0.setInputType(InputType.TYPE_NULL);
        namataEdit0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showNamataPopup(v, 0);
                } else if (numberPopup != null) {
                    numberPopup.dismiss();
                }
            }
        });
        namataEdit1 = (EditText) layout.findViewById(R.id.national_id_namata1);
        namataEdit1.setInputType(InputType.TYPE_NULL);
        namataEdit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showNamataPopup(v, 1);
                } else if (numberPopup != null) {
                    numberPopup.dismiss();
                }
            }
        });
        namataEdit2 = (EditText) layout.findViewById(R.id.national_id_namata2);
        namataEdit2.setInputType(InputType.TYPE_NULL);
        namataEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showNamataPopup(v, 2);
                } else if (numberPopup != null) {
                    numberPopup.dismiss();
                }
            }
        });

        nEdit = (EditText) layout.findViewById(R.id.national_id_n);
        nEdit.setInputType(InputType.TYPE_NULL);
        nEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showNPopup(v);
                } else if (nPopup != null) {
                    nPopup.dismiss();
                }
            }
        });
        // A free-typing field; Save reads its text, not its tag.
        freeNumberEdit = (EditText) layout.findViewById(R.id.national_id_free_number);
        
        // Only a full match pre-fills the fields; otherwise they stay as inflated. Each picker
        // gets its Myanmar display text and its Latin group as tag, so group 1 "12" becomes the
        // digit-table entries at index 1 and 2.
        if (m != null && m.matches()) {
            numberEditText.setText(toMyanmarDigits(m.group(1)));
            numberEditText.setTag(m.group(1));

            namataEdit0.setText(lookupSyllable(m.group(2)));
            namataEdit0.setTag(m.group(2));

            namataEdit1.setText(lookupSyllable(m.group(3)));
            namataEdit1.setTag(m.group(3));

            namataEdit2.setText(lookupSyllable(m.group(4)));
            namataEdit2.setTag(m.group(4));

            nEdit.setText(lookupSyllable(m.group(5)));
            nEdit.setTag(m.group(5));
            MyanmarFontConverter.applyToView(getContext(), nEdit, 0, true, true);

            freeNumberEdit.setText(m.group(6));
            freeNumberEdit.setTag(m.group(6));
        }

        builder.setView(layout);

        // Save checks the same rules as updateDialogButtons before writing, but notifies the
        // callback and clears focus even when the fields are incomplete.
        builder.setPositiveButton(R.string.app_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String numberDisplay = numberEditText.getText().toString();
                String namataDisplay0 = namataEdit0.getText().toString();
                String namataDisplay1 = namataEdit1.getText().toString();
                String namataDisplay2 = namataEdit2.getText().toString();
                String nEither = nEdit.getText().toString();
                String numberFree = freeNumberEdit.getText().toString();

                if (numberDisplay.length() > 0
                        && namataDisplay0.length() > 0
                        && namataDisplay1.length() > 0
                        && namataDisplay2.length() > 0
                        && nEither.length() > 0
                        && numberFree.length() == 6) {
                    // Tags are read after the checks; each picker's tag is set together with its
                    // non-empty text, either by a popup pick or by the prefill.
                    String tNumber = numberEditText.getTag().toString();
                    String tNamara0 = namataEdit0.getTag().toString();
                    String tNamara1 = namataEdit1.getTag().toString();
                    String tNamara2 = namataEdit2.getTag().toString();
                    String namara2Letter = nEdit.getTag().toString();
                    String myanmarDigits = toMyanmarDigits(numberFree);
                    // With keys 12, Kha, Ta, Na, N and free number 123456, the tag becomes
                    // "12/KhaTaNa(N) 123456", the form matchNationalId parses when the dialog
                    // reopens, while the text joins the Myanmar display strings with the same
                    // separators.
                    setText(String.format("%s/%s%s%s(%s) %s",
                            numberDisplay, namataDisplay0, namataDisplay1, namataDisplay2, nEither, myanmarDigits));

                    setTag(String.format("%s/%s%s%s(%s) %s",
                            tNumber, tNamara0, tNamara1, tNamara2, namara2Letter, numberFree));

                    // Ensure that the Myanmar text is rendered correctly
                    MyanmarFontConverter.applyToView(getContext(), NationalIdEditText.this, 0, true, true);
                }
                if (dialogCallback != null) {
                    dialogCallback.onConfirm();
                }
                clearFocus();
            }
        });

        // Leaves the text and tag unchanged; focus is cleared before the callback, the reverse of
        // the order Save uses.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                clearFocus();
                if (dialogCallback != null) {
                    dialogCallback.onCancel();
                }
            }
        });

        // Back presses and outside touches cannot close the dialog, so it closes through one of
        // the two buttons, each of which clears focus.
        builder.setCancelable(false);
        dialog = builder.show();
        // Enable/disable dialog buttons when any of the fields is modified. Attached once the
        // dialog exists: show() rewrites the fields' text for Burmese.
        numberEditText.addTextChangedListener(dialogTextWatcher);
        namataEdit0.addTextChangedListener(dialogTextWatcher);
        namataEdit1.addTextChangedListener(dialogTextWatcher);
        namataEdit2.addTextChangedListener(dialogTextWatcher);
        nEdit.addTextChangedListener(dialogTextWatcher);
        freeNumberEdit.addTextChangedListener(dialogTextWatcher);
        if (resetPending) {
            numberEditText.setText(null);
            namataEdit0.setText(null);
            namataEdit1.setText(null);
            namataEdit2.setText(null);
            nEdit.setText(null);
            freeNumberEdit.setText(null);
            resetPending = false;
        }

        // Sets the first state of Save from the pre-filled values, since the prefill ran before
        // the watchers were attached.
        updateDialogButtons();
    }

    /**
     * Same steps as showNumberPopup, with nItemListener also applying the Myanmar font after a
     * pick.
     */
    private void showNPopup(View anchorView) {
        View popupView = inflater.inflate(R.layout.popup_window_n_elements, null);
        ListView listView = (ListView) popupView.findViewById(R.id.national_id_n_list);
        nAdapter = new LabelMapAdapter(context);
        listView.setAdapter(nAdapter);
        listView.setOnItemClickListener(nItemListener);

        // Popup as wide as the anchor and as tall as its content
        nPopup = new PopupWindow(popupView, anchorView.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT, true);
        nPopup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        nPopup.setOutsideTouchable(true);
        ClearFocusOnDismiss dismissListener = new ClearFocusOnDismiss(anchorView);
        nPopup.setOnDismissListener(dismissListener);
        nPopup.showAsDropDown(anchorView);
    }


    /**
     * Maps each character through its digit value to that index of the ten-character table, so
     * "305" yields the table entries at 3, 0 and 5. A non-digit character makes parseInt throw
     * NumberFormatException; an empty string gives an empty result.
     */
    private String toMyanmarDigits(String latinDigits) {
        String myanmarDigits = "\u1040\u1041\u1042\u1043\u1044\u1045\u1046\u1047\u1048\u1049";
        String converted = "";
        for (char digit : latinDigits.toCharArray()) {
            converted += myanmarDigits.charAt(Integer.parseInt(Character.toString(digit)));
        }
        return converted;
    }

    /**
     * Keys are the Latin forms stored in tags and matched by the pattern; values are the display
     * strings shown in the fields and used by toBurmeseId.
     */
    private void initSyllableMap() {
        syllableMap = new HashMap<>();
        syllableMap.put("Ka", "\u1000");
        syllableMap.put("Kha", "\u1001");
        syllableMap.put("Ga", "\u1002");
        syllableMap.put("Gag", "\u1003");
        syllableMap.put("Nga", "\u1004");
        syllableMap.put("Sa", "\u1005");
        syllableMap.put("Sl", "\u1006");
        syllableMap.put("Zg", "\u1007");
        syllableMap.put("Zmz", "\u1008");
        syllableMap.put("Nya", "\u100a");
        syllableMap.put("Tj", "\u100b");
        syllableMap.put("Hp", "\u100c");
        syllableMap.put("Dg", "\u100d");
        syllableMap.put("Dm", "\u100e");
        syllableMap.put("Ngy", "\u100f");
        syllableMap.put("Ta", "\u1010");
        syllableMap.put("Hta", "\u1011");
        syllableMap.put("Da", "\u1012");
        syllableMap.put("Doc", "\u1013");
        syllableMap.put("Na", "\u1014");
        syllableMap.put("Pa", "\u1015");
        syllableMap.put("Pha", "\u1016");
        syllableMap.put("Ba", "\u1017");
        syllableMap.put("Bha", "\u1018");
        syllableMap.put("Ma", "\u1019");
        syllableMap.put("Yap", "\u101a");
        syllableMap.put("Ya", "\u101b");
        syllableMap.put("La", "\u101c");
        syllableMap.put("Wa", "\u1040");
        syllableMap.put("Tha", "\u101e");
        syllableMap.put("Ha", "\u101f");
        syllableMap.put("Lag", "\u1020");
        syllableMap.put("Ah", "\u1021");
        syllableMap.put("Ou", "\u1025");

        syllableMap.put("N", "\u1014\u102d\u102f\u1004\u1039");
        syllableMap.put("Ae", "\u1027\u100a\u1039\u1037");
        syllableMap.put("Pyut", "\u103b\u1015\u1033");
        syllableMap.put("Tha", "\u101e");
    }

    /**
     * Returns null for null and the input unchanged when it does not fully match, so callers may
     * pass any string; a match is rebuilt group by group with the same separators, so
     * "12/KhaTaNa(N) 123456" keeps its slash, brackets and space.
     */
    private String toBurmeseId(String latinNationalId) {
        String result = latinNationalId;

        if (latinNationalId != null) {
            Matcher m = matchNationalId(latinNationalId);
            if (m != null && m.matches()) {
                String firstNumber = m.group(1);
                String nameLetters0 = m.group(2);
                String nameLetters1 = m.group(3);
                String nameLetters2 = m.group(4);
                String professionLetter = m.group(5);
                String lastNumber = m.group(6);
                String burmeseName =
                        toMyanmarDigits(firstNumber)
                                + "/" + lookupSyllable(nameLetters0)
                                + lookupSyllable(nameLetters1)
                                + lookupSyllable(nameLetters2)
                                + "(" + lookupSyllable(professionLetter) + ")"
                                + " " + toMyanmarDigits(lastNumber);
                result = burmeseName;
            }
        }
        return result;
    }

    /**
     * false restores the dialog on focus and stops tag tracking; true removes the dialog, copies
     * the current text into the tag and then keeps the tag in step with each edit.
     */
    public void setAsNormalEditText(boolean isNormal) {
        if (!isNormal) {
            setOnFocusChangeListener(focusListener);
            removeTextChangedListener(normalTextWatcher);
        } else {
            setOnFocusChangeListener(null);
            setTag(getText().toString());
            addTextChangedListener(normalTextWatcher);
        }
    }

    /**
     * The text shows the Myanmar form and the tag keeps the given Latin form, which showDialog
     * reads before the text.
     */
    public void setBurmeseNationalIdText(String text) {
        // Text that does not match the pattern is shown as given, while the tag always keeps the
        // given string.
        setText(toBurmeseId(text));
        setTag(text);
        // Ensure that the Myanmar text is rendered correctly
        MyanmarFontConverter.applyToView(getContext(), this, 0, true, true);
    }

    /**
     * onConfirm follows Save and onCancel follows Cancel; passing null stops notifications.
     */
    public void setNationalIdDialogCallback(LoadCallbacks callback) {
        dialogCallback = callback;
    }

    /**
     * Static, so it holds only the anchor and no reference to the outer view.
     */
    static class ClearFocusOnDismiss implements PopupWindow.OnDismissListener {

        View anchorView;

        ClearFocusOnDismiss(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        public void onDismiss() {
            anchorView.clearFocus();
        }
    }
}
