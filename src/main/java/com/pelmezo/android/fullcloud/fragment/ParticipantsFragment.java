/*
 * Shows a conversation's recipients in a list and lets the user act on one of them. Tapping a row
 * stores its position, loads the action labels for the recipient's type, and opens an item dialog
 * whose choice comes back through onAction. onAction compares the chosen label with strings read
 * in onCreate, then composes a message, opens a profile, moves the recipient between To, Cc and
 * Bcc, or deletes it, editing both the RecipientList and the adapter. The add-contact button opens
 * a compose screen filled by buildComposeRecipients, and onActivityResult writes changed
 * recipients and the subject back to the host, which must be a ConversationActivity.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.ComposeNewEmailActivity;
import com.pelmezo.android.fullcloud.ContactProfileActivity;
import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.adapter.RecipientAdapter;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.TypedParticipant;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import java.util.List;

public final class ParticipantsFragment extends Fragment implements InputDialogBuilder.ActionListener {

    private ListView peopleList;
    private DrawerLayout drawerLayout;
    private View drawerView;
    RecipientAdapter adapter;
    /**
     * Checked row in the list; saved in onSaveInstanceState and restored in onCreate.
     */
    private int drawerPosition = DEFAULT_POSITION;

    /**
     * Recipients shared with the adapter and with buildComposeRecipients; replaced by
     * setRecipients or by a compose result.
     */
    private RecipientList recipients;

    private Toolbar toolbar;
    private ConversationActivity conversationActivity;

    private View addContactButton;

    /**
     * Read from the "important" argument and passed on to RecipientAdapter.
     */
    private boolean important;

    /**
     * Row last tapped; onAction reads it to find the recipient, so it has meaning only after a
     * tap.
     */
    int selectedPosition;
    /**
     * Labels of the dialog opened by the last tap, indexed by the dialog's actionId.
     */
    String[] actionLabels;
    /**
     * onAction matches the chosen label against these strings by text, so the action arrays must
     * contain the same strings.
     */
    private String sendEmailLabel;
    private String viewProfileLabel;
    private String switchToLabel;
    private String switchToCcLabel;
    private String switchToBccLabel;
    private String deleteLabel;

    private static final int DEFAULT_POSITION = 0;

    /**
     * The "contact_list" and "important" arguments are read back in onCreate.
     */
    public static ParticipantsFragment newInstance(RecipientList recipients, boolean important) {
        Logger.logDebug("new");
        ParticipantsFragment fragment = new ParticipantsFragment();
        Bundle args = new Bundle();
        args.putParcelable("contact_list", recipients);
        args.putBoolean("important", important);
        fragment.setArguments(args);
        return fragment;
    }

    public ParticipantsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            drawerPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // recipients is taken from the arguments only while it is still null, so a list set
        // earlier through setRecipients is kept.
        if (this.getArguments() != null) {
            if (this.recipients == null) this.recipients = this.getArguments().getParcelable("contact_list");
            this.important = this.getArguments().getBoolean("important");
        }

        this.selectPosition(this.drawerPosition);
        this.closeDrawers();

        this.sendEmailLabel = this.getString(R.string.send_a_new_email);
        this.viewProfileLabel = this.getString(R.string.view_profile);
        this.switchToLabel = this.getString(R.string.switch_to_to);
        this.switchToCcLabel = this.getString(R.string.switch_to_cc);
        this.switchToBccLabel = this.getString(R.string.switch_to_bcc);
        this.deleteLabel = this.getString(R.string.delete);

        this.adapter = new RecipientAdapter(this.getActivity(), this.recipients, important);

        // peopleList is first assigned in onCreateView, which runs after onCreate, so this wiring
        // applies only when the field still holds a view from an earlier onCreateView of this
        // instance.
        if (peopleList != null) {
            peopleList.setAdapter(this.adapter);
            peopleList.setItemChecked(drawerPosition, true);
            peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TypedParticipant recipient = adapter.getRecipient(position);
                    ParticipantsFragment.this.selectedPosition = position;
                    int arrayId = R.array.to_participant_action;
                    // Type 1 keeps the To actions, 2 and 3 select the Cc and Bcc arrays, and any
                    // other type gets the new-email array.
                    switch (recipient.mType) {
                        case 1:
                            break;
                        case 2:
                            arrayId = R.array.cc_participant_action;
                            break;
                        case 3:
                            arrayId = R.array.bcc_participant_action;
                            break;
                        default:
                            arrayId = R.array.new_email_participant_action;
                            break;
                    }
                    actionLabels = ParticipantsFragment.this.getResources().getStringArray(arrayId);
                    // The dialog is shown only while the fragment is added and its activity is
                    // active; its type 3 is what onAction checks for.
                    if (ParticipantsFragment.this.isAdded() && ActivityUtil.isActivityActive(ParticipantsFragment.this.getActivity())) {
                        InputDialogBuilder dialog = InputDialogBuilder.newInstance(3)
                                .setTitle(recipient.mEmail).setItems(arrayId).setNegativeButton(R.string.cancel);
                        dialog.listener = ParticipantsFragment.this;
                        dialog.show(ParticipantsFragment.this.getFragmentManager(), null);
                    }
                }
            });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_participants, container, false);

        this.addContactButton = v.findViewById(R.id.add_contact);
        // The host is cast here, so a host other than ConversationActivity throws
        // ClassCastException.
        this.conversationActivity = (ConversationActivity) this.getActivity();
        this.addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 brings the result back to onActivityResult, which compares it
                // with a list rebuilt at that point.
                RecipientList toList = ParticipantsFragment.this.buildComposeRecipients();
                startActivityForResult(ComposeNewEmailActivity.createIntent(ParticipantsFragment.this.getActivity(), toList, ((ConversationActivity)ParticipantsFragment.this.getActivity()).subject, true), 1);
            }

        });

        peopleList = (ListView) v.findViewById(R.id.drawerPeople);
        // The list is wired here only once onCreate has built the adapter; the click handler
        // matches the one set up in onCreate.
        if (this.adapter != null) {
            peopleList.setAdapter(this.adapter);
            peopleList.setItemChecked(drawerPosition, true);
            peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TypedParticipant recipient = adapter.getRecipient(position);
                    ParticipantsFragment.this.selectedPosition = position;
                    int arrayId = R.array.to_participant_action;
                    switch (recipient.mType) {
                        case 1:
                            break;
                        case 2:
                            arrayId = R.array.cc_participant_action;
                            break;
                        case 3:
                            arrayId = R.array.bcc_participant_action;
                            break;
                        default:
                            arrayId = R.array.new_email_participant_action;
                            break;
                    }
                    actionLabels = ParticipantsFragment.this.getResources().getStringArray(arrayId);
                    if (ParticipantsFragment.this.isAdded() && ActivityUtil.isActivityActive(ParticipantsFragment.this.getActivity())) {
                        InputDialogBuilder dialog = InputDialogBuilder.newInstance(3)
                                .setTitle(recipient.mEmail).setItems(arrayId).setNegativeButton(R.string.cancel);
                        dialog.listener = ParticipantsFragment.this;
                        dialog.show(ParticipantsFragment.this.getFragmentManager(), null);
                    }
                }
            });
        }

        toolbar = (Toolbar) v.findViewById(R.id.conversation_toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParticipantsFragment.this.getActivity().onBackPressed();
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.conversation_title);
        title.setText(R.string.people_tab);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, including those for request codes this
        // fragment does not handle.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                RecipientList recipients = data.getParcelableExtra("selected_contact_list");
                // The returned list replaces the host's recipients only when it differs from a
                // list rebuilt now; the subject is copied back either way.
                if (!this.buildComposeRecipients().equals(recipients)) {
                    this.conversationActivity.useSavedRecipients = true;
                    this.conversationActivity.updateRecipients(recipients, true);
                    this.recipients = recipients;
                }
                String subject = data.getStringExtra("subject");
                this.conversationActivity.subject = subject;
            } else if (requestCode == 7) {
                String subject = data.getStringExtra("subject");
                RecipientList toList = data.getParcelableExtra("selected_contact_list");
                this.startActivity(ConversationActivity.createIntent(this.getActivity(), subject, toList, false, null, Session.getInstance().getCurrentUser().mAccount.mAccountId, true, true));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAction(int type, int actionId, String input) {
        // Only dialogs of type 3, which a row tap opens, are handled here; a negative actionId is
        // ignored.
        if (type == 3) {
            if (this.actionLabels != null && this.actionLabels.length > 0 && actionId >= 0) {
                String action = this.actionLabels[actionId];
                Contact recipient = this.adapter.getRecipient(this.selectedPosition);
                if (TextUtils.equals(action, this.sendEmailLabel)) {
                    RecipientList recipientList = new RecipientList(recipient);
                    this.startActivityForResult(ComposeNewEmailActivity.createIntent(this.getActivity(), recipientList, null), 7);
                } else if (TextUtils.equals(action, this.viewProfileLabel)) {
                    this.startActivity(ContactProfileActivity.createIntent(this.getActivity(), recipient));
                } else if (TextUtils.equals(action, this.switchToLabel)) {
                    // The model is updated by email and the adapter row by position; 1, 2 and 3
                    // are the same To, Cc and Bcc types that the tap handler switches on.
                    this.recipients.moveParticipant(recipient.mEmail, 1);
                    this.adapter.changeRecipientType(this.selectedPosition, 1);
                } else if (TextUtils.equals(action, this.switchToCcLabel)) {
                    this.recipients.moveParticipant(recipient.mEmail, 2);
                    this.adapter.changeRecipientType(this.selectedPosition, 2);
                } else if (TextUtils.equals(action, this.switchToBccLabel)) {
                    this.recipients.moveParticipant(recipient.mEmail, 3);
                    this.adapter.changeRecipientType(this.selectedPosition, 3);
                } else if (TextUtils.equals(action, this.deleteLabel)) {
                    RecipientList allRecipients = this.recipients;
                    String email = recipient.mEmail;
                    // Remove the first match from To, otherwise from Cc, otherwise from Bcc
                    boolean removed = false;
                    for (Contact contact : allRecipients.mToList) {
                        if (contact.mEmail.equals(email)) {
                            // The removal during iteration is followed at once by break, so the
                            // loop never advances past the change.
                            allRecipients.mToList.remove(contact);
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        for (Contact contact : allRecipients.mCcList) {
                            if (contact.mEmail.equals(email)) {
                                allRecipients.mCcList.remove(contact);
                                removed = true;
                                break;
                            }
                        }
                    }
                    if (!removed) {
                        for (Contact contact : allRecipients.mBccList) {
                            if (contact.mEmail.equals(email)) {
                                allRecipients.mBccList.remove(contact);
                                break;
                            }
                        }
                    }
                    // The row is then dropped by position from the adapter's own recipient list,
                    // apart from the RecipientList edits above.
                    this.adapter.recipients.remove(this.selectedPosition);
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", drawerPosition);
    }

    /**
     * Select the drawer item at the specified position.
     *
     * @param position The position to select.
     */
    private void selectPosition(int position) {
        drawerPosition = position;
        if (peopleList != null) {
            peopleList.setItemChecked(drawerPosition, true);
        }
    }

    /**
     * Close the drawers
     */
    private void closeDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Swaps the recipient list and refreshes the adapter if it exists yet; before onCreate, the
     * list set here is used instead of the arguments.
     */
    public void setRecipients(RecipientList recipients) {
        this.recipients = recipients;
        if (this.adapter != null) {
            this.adapter.setRecipients(recipients);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the To list for a new message from all of the conversation's getUniqueParticipants
     * except the user's first from-address. That address is added back only when the
     * conversation's first sender is the user and the recipients contain that address: a
     * conversation the user started while copying themselves includes the user, while one started
     * by someone else does not. Both from lists must be non-empty, since get(0) throws otherwise.
     */
    public RecipientList buildComposeRecipients() {
        RecipientList allRecipients = this.recipients;
        RecipientList toList = new RecipientList();
        Contact myAddress = (Contact)Session.getInstance().getFromList().get(0);
        Contact from = allRecipients.mFromList.get(0);
        List<Contact> toTo = RecipientList.excludeParticipant(myAddress, allRecipients.getUniqueParticipants());
        toList.mToList.addAll(toTo);
        if (Session.getInstance().isMe(from.mEmail) && allRecipients.containsEmail(myAddress.mEmail)) {
            toList.mToList.add(myAddress);
        }
        return toList;
    }

}
