/*
 * Screen for choosing the recipients and subject of a new email, returning them to the caller as a
 * RecipientList plus the subject string. Recipients appear both as chips in a ChipsInput and as
 * selectable rows in a sticky-header contact list. The chip listener, the adapter's
 * ContactActionListener callbacks and the selectedContacts list keep the two in sync; that same
 * list is also handed to the adapter and to the new-contact card. Typed text is held in queryText
 * and committed through selectOrAddTypedContact. Subject edits come back from an input dialog
 * through onAction.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pelmezo.android.fullcloud.adapter.ContactListAdapter;
import com.pelmezo.android.fullcloud.adapter.CaseInsensitiveComparator;
import com.pelmezo.android.fullcloud.adapter.ContactListAdapter.ContactActionListener;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.model.SelectableContact;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.viewholder.ContactChipItem;
import com.pelmezo.android.fullcloud.viewholder.RecipientViewHolder;
import com.pelmezo.android.fullcloud.widget.MaterialChipsInput.ChipsInput;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ComposeNewEmailActivity extends SplashActivity2 implements SearchView.OnQueryTextListener, ContactActionListener, InputDialogBuilder.ActionListener {

  /**
   * Result extra key under which the chosen RecipientList is returned.
   */
  private static final String SELECTED_CONTACTS = "selected_contact_list";
  /**
   * Saved-state key for selectedContacts.
   */
  private static final String SELECTED_CONTACT_LIST_UI = "selected_contact_list_ui";
  /**
   * Launch extra key for the recipients to pre-fill as chips and pass to the adapter.
   */
  private static final String ORIGINAL_CONTACT_LIST = "original_contact_list";
  /**
   * Used as the launch extra, the result extra and the saved-state key for the subject.
   */
  private static final String SUBJECT = "subject";

  private static final String IS_SUBJECT_READ_ONLY = "is_subject_read_only";

  StickyListHeadersListView contactListView;
  ContactListAdapter contactAdapter;

  private String userName;
  private String subject;
  private String userEmail;
  private boolean isSubjectReadOnly;
  /**
   * Contacts picked through rows or typed input; when Done builds the result, the To, Cc and Bcc
   * getters read each contact's flags from this list.
   */
  private List<SelectableContact> selectedContacts;
  private List<Contact> contacts;
  private ChipsInput chipsInput;
  /**
   * Set to an empty string in the constructor so that the toString calls in
   * selectOrAddTypedContact have text before anything is typed.
   */
  CharSequence queryText;
  private RelativeLayout newSectionView;
  private RelativeLayout newPeopleCard;

  private View rootView;

  private TextView emailTitleView;
  private TextView titleNoteView;


  public ComposeNewEmailActivity() {
    this.isSubjectReadOnly = false;
    this.selectedContacts = new ArrayList<>();
    this.queryText = "";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contacts);

    rootView = findViewById(R.id.contact_root);

    // On recreation, selectedContacts and subject come from the bundle. onRestoreInstanceState
    // runs after onCreate and then sends the user to the main screen.
    if (savedInstanceState != null) {
      selectedContacts = savedInstanceState.getParcelableArrayList(SELECTED_CONTACT_LIST_UI);
      subject = savedInstanceState.getString(SUBJECT);

    } else {
      this.subject = getIntent().getStringExtra(SUBJECT);
    }
    // The read-only flag is always taken from the launching intent, including on recreation.
    isSubjectReadOnly = getIntent().getBooleanExtra(IS_SUBJECT_READ_ONLY, false);

    contacts = Session.getInstance().getContacts();

    RecipientList originalRecipients = getIntent().getParcelableExtra(ORIGINAL_CONTACT_LIST);

    userName = Session.getInstance().getCurrentUser().mUser.getDisplayName();
    userEmail = Session.getInstance().getCurrentUser().mUser.mEmail;

    // A missing or empty subject falls back to the default_mail_from string, formatted with the
    // user's display name.
    if (TextUtils.isEmpty(subject)) {
      subject = getString(R.string.default_mail_from, userName);
    }

    Toolbar mToolbar = (Toolbar) findViewById(R.id.contact_toolbar);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    mToolbar.setNavigationIcon(R.drawable.close_white);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    emailTitleView = (TextView) findViewById(R.id.emailTitle);
    emailTitleView.setText(this.subject);

    titleNoteView = (TextView) findViewById(R.id.title_note);
    titleNoteView.setVisibility(isSubjectReadOnly ? View.GONE : View.VISIBLE);

    RelativeLayout emailSubjectLayout = (RelativeLayout) findViewById(R.id.email_subject_toolbar);
    // The subject row is clickable only when the subject is editable; the dialog's result arrives
    // in onAction under request code 1.
    if (!isSubjectReadOnly) {
      emailSubjectLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ActivityUtil.isActivityActive(ComposeNewEmailActivity.this)) {
            // 1 is the request code checked in onAction
            InputDialogBuilder.newInstance(1, true)
                .withTitle()
                .withHint()
                .withText(subject)
                .withPositiveButton()
                .withNegativeButton(R.string.no)
                .build()
                .show(getSupportFragmentManager(), null);

          }
        }
      });
    }

    chipsInput = (ChipsInput) findViewById(R.id.chips_input);
    // Pre-fills chips from the original recipients, skipping the signed-in account's own address.
    // The validator and the listener are set only after these chips have been added.
    if (originalRecipients != null) {
      List<Contact> originalContacts = originalRecipients.getUniqueParticipants();
      for (Contact contact : originalContacts) {
        if (TextUtils.equals(contact.mEmail, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)) {
          continue;
        }
        ContactChipItem selectedContact = new ContactChipItem(contact);
        chipsInput.addChip(selectedContact);
      }
    }
    chipsInput.setChipValidator(new ComposeNewEmailActivity$3(this));

    chipsInput.addChipListener(new ComposeNewEmailActivity$4(this));

    // Every session contact becomes a chip suggestion that typed text can be filtered against.
    List<ContactChipItem> contactChipItems = new ArrayList<>();
    for (Contact contact : contacts) {
      contactChipItems.add(new ContactChipItem(contact));
    }
    chipsInput.setFilterableList(contactChipItems);

    contactListView = (StickyListHeadersListView) findViewById(R.id.contact_list);
    contactListView.setDrawingListUnderStickyHeader(false);
    contactListView.setFastScrollAlwaysVisible(true);
    // From Android O, the list and all its descendants are excluded from autofill.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      contactListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    contactListView.setDivider(null);
    // The adapter receives the original recipients and the shared selectedContacts list.
    contactAdapter = new ContactListAdapter(this, contacts, this,
          originalRecipients,
          selectedContacts);
    contactListView.setAdapter(contactAdapter);
    // Logs an analytics event recording how many rows the adapter holds when the screen opens.
    Answers.getInstance().logCustom(new CustomEvent("Open Contact Activity")
        .putCustomAttribute("Count", contactAdapter.getCount()));

    newSectionView = (RelativeLayout) findViewById(R.id.new_contact_section);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int statusColor = ActivityUtil.darkenColor(getResources().getColor(R.color.mailtime_blue));
      getWindow().setStatusBarColor(statusColor);
    }

  }

  /**
   * Commits the typed text, but only when its trimmed form is a valid email address. If a row has
   * exactly that email and is unselected, the row is marked To, scrolled to and given a chip; an
   * already selected row is left alone. Otherwise a new contact is created whose alias is the text
   * before the first '@'. It is marked as newly added and To, added to selectedContacts, shown as
   * a chip and inserted at the top of the visible rows.
   */
  final void selectOrAddTypedContact() {
    if (Util.isValidEmailAddress(queryText.toString().trim())) {
      String email = queryText.toString().trim();

      String alias = email.split("@")[0];

      int pos = findContactPosition(email);

      if (pos >= 0) {
        SelectableContact unknownContact = (SelectableContact) contactAdapter.getItem(pos);
        if (!unknownContact.isSelected()) {
          unknownContact.mToSelected = true;
          contactAdapter.notifyDataSetChanged();
          contactListView.setSelection(pos);
          ContactChipItem currentItem = new ContactChipItem(unknownContact);
          chipsInput.addChip(currentItem);
        }
      } else {
        SelectableContact newContact = new SelectableContact(Contact.ofContact(email, alias));
        newContact.mNewlyAdded = true;
        newContact.mToSelected = true;
        ContactChipItem contactItem = new ContactChipItem(newContact);
        chipsInput.addChip(contactItem);

        selectedContacts.add(newContact);
        // The new contact goes into visibleContacts only. The next onQueryTextChange rebuilds that
        // list from the adapter's contacts.
        contactAdapter.visibleContacts.add(0, newContact);
        contactAdapter.notifyDataSetChanged();
        contactListView.setSelection(0);
      }
    }
  }

  /**
   * Returns the index of the first adapter row whose email equals the argument (case-sensitive),
   * or -1 if none matches. The index stays valid only until the adapter's rows change.
   */
  int findContactPosition(String email) {
    for (int i = 0; i < contactAdapter.getCount(); i++) {
      SelectableContact contact = (SelectableContact) contactAdapter.getItem(i);
      if (TextUtils.equals(contact.mEmail, email)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // return to the main screen

    Intent intent = new Intent(this, MainActivity.class);
    // If the main screen is already in the task, CLEAR_TOP removes the activities above it; this
    // screen is also finished explicitly.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The cast holds for the ArrayList made in the constructor and for the ArrayList that
    // getParcelableArrayList returns.
    outState.putParcelableArrayList(SELECTED_CONTACT_LIST_UI, (ArrayList<SelectableContact>) selectedContacts);
    outState.putString(SUBJECT, subject);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_contacts, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int i = item.getItemId();

    // While the chips input has focus and holds typed text, Done only commits that text; otherwise
    // it builds and returns the result.
    if (i == R.id.action_done) {
      if (chipsInput.hasFocus() && !TextUtils.isEmpty(queryText)) {
        selectOrAddTypedContact();
      } else {
        List<Contact> from = new ArrayList<>();
        from.add(Contact.ofContact(userEmail, userName));
        List<Contact> to = getToRecipients();
        List<Contact> cc = getCcRecipients();
        List<Contact> bcc = getBccRecipients();
        // A contact flagged for several lists counts once per list; for example, a contact marked
        // To and Cc adds 2. A total of zero keeps the screen open and shows a notice.
        int totalRecipients = to.size() + cc.size() + bcc.size();
        if (totalRecipients == 0) {
          Util.getSnackBarWithCustomizeColor(rootView, R.string.choose_receiver_notice).show();
        } else {
          // From holds only the current user; the result also carries the subject, which may have
          // been edited in the dialog.
          RecipientList contactList = new RecipientList(from, to, cc, bcc);
          Intent intent = new Intent();
          intent.putExtra(SELECTED_CONTACTS, contactList);
          intent.putExtra(SUBJECT, subject);
          setResult(RESULT_OK, intent);
          finish();
        }
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Returning false leaves submit handling to the SearchView's default behaviour.
    return false;
  }

  /**
   * Rebuilds visibleContacts from the adapter's contacts by a case-insensitive substring match on display
   * name or email. Empty text matches every contact.
   */
  @Override
  public boolean onQueryTextChange(String newText) {
    ContactListAdapter adapter = this.contactAdapter;
    String lowerQuery = newText.toLowerCase();
    adapter.visibleContacts.clear();
    for (SelectableContact contact : adapter.contacts) {
      if (!contact.getDisplayName().toLowerCase().contains(lowerQuery)
          && !contact.mEmail.toLowerCase().contains(lowerQuery)) {
        continue;
      }
      adapter.visibleContacts.add(contact);
    }
    // Section headers are rebuilt from the filtered rows before the list is notified.
    adapter.rebuildSections(adapter.visibleContacts);
    adapter.notifyDataSetChanged();

    // With no matching rows, the new-contact section is shown. Its card holder is created on first
    // use and then reused from the view's tag.
    if (contactAdapter.getCount() == 0) {
      newSectionView.setVisibility(View.VISIBLE);
      NewContactCard newContactCard;
      if (newPeopleCard == null) {
        newPeopleCard = (RelativeLayout) findViewById(R.id.new_people_card);
        newContactCard =
            new NewContactCard(newPeopleCard, selectedContacts, this, contactAdapter);
        newPeopleCard.setTag(newContactCard);
      } else {
        newContactCard = (NewContactCard) newPeopleCard.getTag();
      }

      // The typed text serves as both the email and the name of a placeholder contact; its
      // listeners are bound only when that text is a valid email address.
      SelectableContact unknownContact = new SelectableContact(Contact.ofContact(newText, newText));
      newContactCard.bind(unknownContact, true);
      if (Util.isValidEmailAddress(newText)) {
        newContactCard.bindListeners(unknownContact);
      }
    } else {
      newSectionView.setVisibility(View.GONE);
    }

    return true;
  }

  /**
   * Applies the subject dialog's result. The subject and the toolbar title change only for request
   * code 1 with RESULT_OK and non-empty text; anything else is ignored.
   */
  @Override
  public final void onAction(final int requestCode, final int resultCode, final String token) {
    if (requestCode != 1) {
      return;
    }
    if (resultCode != RESULT_OK) {
      return;
    }
    if (TextUtils.isEmpty(token)) {
      return;
    }
    subject = token;

    emailTitleView.setText(subject);
  }

  /**
   * A recipient card that also adds or removes the contact in the adapter's contacts, so later
   * filtering includes it.
   */
  private static final class NewContactCard extends RecipientViewHolder {

    private final ContactListAdapter contactAdapter;

    NewContactCard(View itemView,
        List<SelectableContact> selectedContacts,
        ContactActionListener contactActionListener,
        ContactListAdapter contactAdapter) {

      super(itemView, selectedContacts, contactActionListener);
      this.contactAdapter = contactAdapter;
    }

    @Override
    public final void addRecipient(SelectableContact contact) {
      super.addRecipient(contact);
      ContactListAdapter adapter = this.contactAdapter;
      adapter.contacts.add(contact);
      // Re-sorted after every add to keep contacts in the adapter's case-insensitive order.
      Collections.sort(adapter.contacts, new CaseInsensitiveComparator(adapter));
    }

    @Override
    public final void removeRecipient(SelectableContact contact) {
      super.removeRecipient(contact);
      // Removes the contact from the adapter's contacts by equals; visibleContacts is left as it
      // is until the next filter rebuilds it.
      contactAdapter.contacts.remove(contact);
    }
  }

  /**
   * Called by the adapter; removes the contact from selectedContacts and removes its chip by
   * email.
   */
  @Override
  public final void onContactSelected(SelectableContact contact) {
    selectedContacts.remove(contact);
    chipsInput.removeChip(contact.mEmail);
  }

  /**
   * Called by the adapter; adds the contact to selectedContacts and adds a chip for it.
   */
  @Override
  public final void onContactDeselected(SelectableContact contact) {
    selectedContacts.add(contact);
    ContactChipItem chipData = new ContactChipItem(contact);
    chipsInput.addChip(chipData);
  }

  /**
   * Copies each selected contact flagged To into a plain Contact. The Cc and Bcc getters below do
   * the same for their own flags, so one contact can appear in several lists.
   */
  private List<Contact> getToRecipients() {
    List<Contact> contacts = new ArrayList<>();
    for (SelectableContact item : selectedContacts) {
      if (item.mToSelected) {
        contacts.add(new Contact(item));
      }
    }
    return contacts;
  }

  private List<Contact> getCcRecipients() {
    List<Contact> contacts = new ArrayList<>();
    for (SelectableContact item : selectedContacts) {
      if (item.mCcSelected) {
        contacts.add(new Contact(item));
      }
    }
    return contacts;
  }

  private List<Contact> getBccRecipients() {
    List<Contact> contacts = new ArrayList<>();
    for (SelectableContact item : selectedContacts) {
      if (item.mBccSelected) {
        contacts.add(new Contact(item));
      }
    }
    return contacts;
  }

  /**
   * Starts with the subject editable.
   */
  public static Intent createIntent(Context context, RecipientList recipientList, String subject) {
    return createIntent(context, recipientList, subject, false);
  }

  /**
   * Builds the launch intent; onCreate reads all three extras.
   */
  public static Intent createIntent(Context context, RecipientList recipientList,
      String subject, boolean isSubjectReadOnly) {
    Intent i = new Intent(context, ComposeNewEmailActivity.class);
    i.putExtra(ORIGINAL_CONTACT_LIST, recipientList);
    i.putExtra(SUBJECT, subject);
    i.putExtra(IS_SUBJECT_READ_ONLY, isSubjectReadOnly);
    return i;
  }
}
