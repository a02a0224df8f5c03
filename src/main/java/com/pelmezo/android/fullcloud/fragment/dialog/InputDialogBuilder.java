/*
 * A DialogFragment that builds either an action list or a single-line text box from settings kept
 * in its arguments bundle. The chained setters write keys into the bundle, and onCreateDialog
 * reads them back when the dialog is shown. Because the settings live in the arguments, the dialog
 * can be rebuilt after recreation. The listener field is not kept, so deliver then falls back to
 * the parent fragment or the activity.
 */
package com.pelmezo.android.fullcloud.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.mojing.android.R;

/**
 * A dialog of one type: a list of actions (setItems) or one text box (newInstance(type, true)).
 * The choice goes to listener, or else to the host activity or parent fragment when it is an
 * ActionListener: onAction(type, item position, null) for a list, onAction(type, RESULT_OK or
 * RESULT_CANCELED, text) for a text box.
 */
public class InputDialogBuilder extends DialogFragment {

    /**
     * For a list, position is the chosen item's index and text is null. For a text box, position
     * is RESULT_OK or RESULT_CANCELED and text is the box's content.
     */
    public interface ActionListener {
        void onAction(int type, int position, String text);
    }

    /**
     * It is checked before the parent fragment and the activity. It is lost when the dialog is
     * recreated.
     */
    public ActionListener listener;

    public static InputDialogBuilder newInstance(int type) {
        return newInstance(type, false);
    }

    /**
     * withInput decides between the two forms. With a text box, any items that were set are
     * ignored.
     */
    public static InputDialogBuilder newInstance(int type, boolean withInput) {
        InputDialogBuilder builder = new InputDialogBuilder();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("input", withInput);
        builder.setArguments(args);
        return builder;
    }

    /**
     * Every setter writes into the bundle that newInstance created, so they must be called on an
     * instance from newInstance and before the dialog is shown.
     */
    public InputDialogBuilder setTitle(String title) {
        getArguments().putString("title", title);
        return this;
    }

    public InputDialogBuilder setItems(@ArrayRes int itemsRes) {
        getArguments().putInt("items", itemsRes);
        return this;
    }

    public InputDialogBuilder setNegativeButton(@StringRes int textRes) {
        getArguments().putInt("negative", textRes);
        return this;
    }

    /**
     * This resource title is used only when no string title was set through setTitle.
     */
    public InputDialogBuilder withTitle() {
        getArguments().putInt("titleRes", R.string.dialog_input_title);
        return this;
    }

    public InputDialogBuilder withHint() {
        getArguments().putInt("hint", R.string.dialog_input_hint);
        return this;
    }

    public InputDialogBuilder withText(String text) {
        getArguments().putString("text", text);
        return this;
    }

    public InputDialogBuilder withPositiveButton() {
        getArguments().putInt("positive", android.R.string.ok);
        return this;
    }

    /**
     * This is the same as setNegativeButton. Both write the same key, so the last call wins.
     */
    public InputDialogBuilder withNegativeButton(@StringRes int textRes) {
        return setNegativeButton(textRes);
    }

    /**
     * It returns the same instance. Nothing is built until the dialog is shown.
     */
    public InputDialogBuilder build() {
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int type = args.getInt("type");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MailtimeAlertDialog);
        // A string title takes precedence over titleRes. If neither is set, the dialog has no
        // title.
        if (args.getString("title") != null) {
            builder.setTitle(args.getString("title"));
        } else if (args.getInt("titleRes") != 0) {
            builder.setTitle(args.getInt("titleRes"));
        }

        if (args.getBoolean("input")) {
            final EditText input = new EditText(getActivity());
            input.setSingleLine(true);
            input.setText(args.getString("text"));
            if (args.getInt("hint") != 0) {
                input.setHint(args.getInt("hint"));
            }
            builder.setView(input);
            // Bundle.getInt returns 0 for a missing key, so 0 means the button was never asked for
            // and is left out.
            if (args.getInt("positive") != 0) {
                builder.setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(type, Activity.RESULT_OK, input.getText().toString());
                    }
                });
            }
            if (args.getInt("negative") != 0) {
                builder.setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling still hands back the box's current text, along with
                        // RESULT_CANCELED.
                        deliver(type, Activity.RESULT_CANCELED, input.getText().toString());
                    }
                });
            }
        } else {
            if (args.getInt("items") != 0) {
                builder.setItems(args.getInt("items"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the items array. For example, the third entry
                        // gives position 2.
                        deliver(type, which, null);
                    }
                });
            }
            if (args.getInt("negative") != 0) {
                // In a list, the negative button only dismisses the dialog and nothing is
                // delivered.
                builder.setNegativeButton(args.getInt("negative"), null);
            }
        }
        return builder.create();
    }

    /**
     * The target is resolved at click time, in this order: the listener field, then the parent
     * fragment, then the activity. If none of them is an ActionListener, the choice is silently
     * dropped.
     */
    private void deliver(int type, int position, String text) {
        ActionListener target = listener;
        if (target == null && getParentFragment() instanceof ActionListener) {
            target = (ActionListener) getParentFragment();
        }
        if (target == null && getActivity() instanceof ActionListener) {
            target = (ActionListener) getActivity();
        }
        if (target != null) {
            target.onAction(type, position, text);
        }
    }
}
