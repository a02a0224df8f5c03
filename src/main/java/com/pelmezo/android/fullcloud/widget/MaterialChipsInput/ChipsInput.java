/*
 * Keeps an ordered list of chips, mirrored by views in a FlowLayout, above an EditText and a
 * ListView of suggestions. Every text edit notifies the listeners and refilters filterableList
 * into suggestions. It then tells the listeners to show their contact list when nothing matches
 * and to hide it otherwise. Tapping a suggestion clears the text and adds that chip. addChip and
 * deleteChip keep the list, the views and the onChipAdded/onChipDeleted calls in step. A tap on a
 * chip sends onChipSelected, a long press or a backspace in the empty field deletes it, and Done
 * or Enter sends onInputCommitted.
 */
package com.pelmezo.android.fullcloud.widget.MaterialChipsInput;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.ui.FlowLayout;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.model.ChipData;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field holding recipients as chips. Typing filters the filterable list into suggestions;
 * picking one adds it as a chip, tapping a chip selects it, its close mark or a backspace in the
 * empty field deletes it, and the IME action commits the typed text.
 */
public class ChipsInput extends LinearLayout {

    /**
     * Decides duplicates in addChip; without a validator, ChipData.equals is used.
     */
    public interface ChipValidator {
        boolean isSameChip(ChipData chip, ChipData other);
    }

    public interface ChipListener {
        void onChipAdded(ChipData chip);

        void onChipDeleted(ChipData chip);

        void onInputTextChanged(CharSequence text);

        void hideContactList();

        void showContactList();

        void onChipSelected(ChipEvent event);

        void onInputCommitted();
    }

    /**
     * Kept in the same order as chipsLayout's children, since deleteChip removes the view at the
     * chip's list index.
     */
    private final List<ChipData> chips = new ArrayList<>();
    private final List<ChipData> filterableList = new ArrayList<>();
    /**
     * Parallel to suggestionAdapter's rows: the chip at a position is the one the row at that
     * position shows.
     */
    private final List<ChipData> suggestions = new ArrayList<>();
    private final List<ChipListener> listeners = new ArrayList<>();
    private ChipValidator validator;
    private FlowLayout chipsLayout;
    private EditText editText;
    private ListView suggestionList;
    private ArrayAdapter<String> suggestionAdapter;

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.chips_input, this);
        chipsLayout = (FlowLayout) findViewById(R.id.chips_layout);
        editText = (EditText) findViewById(R.id.chips_edit_text);
        suggestionList = (ListView) findViewById(R.id.chips_suggestions);
        suggestionAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chip is read before the text is cleared, because clearing it runs
                // afterTextChanged, whose filter empties suggestions.
                ChipData chip = suggestions.get(position);
                editText.setText("");
                addChip(chip);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (ChipListener listener : listeners) {
                    listener.onInputTextChanged(s);
                }
                // filter runs after the listeners see the text and before they are told to show or
                // hide the contact list, which depends on the fresh suggestions.
                filter(s.toString());
                for (ChipListener listener : listeners) {
                    if (suggestions.isEmpty()) {
                        listener.showContactList();
                    } else {
                        listener.hideContactList();
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is what the Enter key of a hardware keyboard sends; returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    for (ChipListener listener : listeners) {
                        listener.onInputCommitted();
                    }
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down counts, so one backspace deletes one chip. It acts only when
                // the field is already empty, so it never removes typed text.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && editText.getText().length() == 0 && !chips.isEmpty()) {
                    deleteChip(chips.get(chips.size() - 1));
                    return true;
                }
                return false;
            }
        });
    }

    public void setChipValidator(ChipValidator validator) {
        this.validator = validator;
    }

    public void addChipListener(ChipListener listener) {
        listeners.add(listener);
    }

    /**
     * Copies the given list, so later changes to the caller's list don't show, then refilters with
     * the current text.
     */
    public void setFilterableList(List<? extends ChipData> list) {
        filterableList.clear();
        filterableList.addAll(list);
        filter(editText.getText().toString());
    }

    public void addChip(final ChipData chip) {
        for (ChipData existing : chips) {
            // A duplicate is dropped silently: it gets no view, the text is not cleared and no
            // onChipAdded is sent.
            if (validator != null ? validator.isSameChip(existing, chip) : existing.equals(chip)) {
                return;
            }
        }
        chips.add(chip);
        // The typed text became this chip.
        if (editText.getText().length() > 0) {
            // The text is cleared only when there is some, so an empty field doesn't fire the text
            // watcher and its listener calls again.
            editText.setText("");
        }
        // With no root, inflate returns the layout's root view itself, which must be a TextView
        // for this cast.
        TextView chipView = (TextView) inflate(getContext(), R.layout.chips_input_chip, null);
        chipView.setText(chip.getLabel());
        chipView.setTag(chip);
        chipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ChipListener listener : listeners) {
                    listener.onChipSelected(new ChipEvent(chip));
                }
            }
        });
        chipView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                deleteChip(chip);
                // Returning true consumes the long press, so it does not also count as a click.
                return true;
            }
        });
        chipsLayout.addView(chipView, new FlowLayout.FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        for (ChipListener listener : listeners) {
            listener.onChipAdded(chip);
        }
    }

    /**
     * Deletes every chip whose detail (the e-mail address) equals the one given.
     */
    public void removeChip(String detail) {
        // Iterates a copy because deleteChip removes from chips. TextUtils.equals also matches
        // chips with a null detail when detail is null.
        for (ChipData chip : new ArrayList<>(chips)) {
            if (TextUtils.equals(chip.getDetail(), detail)) {
                deleteChip(chip);
            }
        }
    }

    /**
     * Drops every chip without telling the listeners.
     */
    public void clear() {
        chips.clear();
        chipsLayout.removeAllViews();
    }

    private void deleteChip(ChipData chip) {
        // indexOf goes by equals, not by the validator; a chip that isn't held is ignored.
        int index = chips.indexOf(chip);
        if (index < 0) {
            return;
        }
        chips.remove(index);
        chipsLayout.removeViewAt(index);
        for (ChipListener listener : listeners) {
            listener.onChipDeleted(chip);
        }
    }

    private void filter(String text) {
        suggestions.clear();
        suggestionAdapter.clear();
        // Matching is a case-insensitive substring test on label or detail, with null ones
        // counting as empty, and a blank query gives no suggestions. For example, "  AN " becomes
        // "an" and matches a label "Plan B".
        String query = text.trim().toLowerCase();
        if (!query.isEmpty()) {
            for (ChipData chip : filterableList) {
                String label = chip.getLabel() == null ? "" : chip.getLabel();
                String detail = chip.getDetail() == null ? "" : chip.getDetail();
                if (label.toLowerCase().contains(query) || detail.toLowerCase().contains(query)) {
                    suggestions.add(chip);
                    // A row shows only the detail when it equals the label; otherwise it shows the
                    // label followed by the detail in angle brackets.
                    suggestionAdapter.add(TextUtils.equals(label, detail) ? detail : label + " <" + detail + ">");
                }
            }
        }
        // The suggestion list is hidden whenever nothing matches, including for a blank query.
        suggestionList.setVisibility(suggestions.isEmpty() ? GONE : VISIBLE);
    }
}
