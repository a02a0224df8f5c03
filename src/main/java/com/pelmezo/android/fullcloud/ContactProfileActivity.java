/*
 * Profile screen for one contact, which arrives as a parcelable extra. It shows the contact's
 * name, email and avatar, then asks MailTimeStore for threads using the contact's email and the
 * current account's address. The callback appends the results to the threads list the adapter was
 * built on, so the adapter must wrap that same list before the request is made. Tapping a thread
 * opens its conversation by thread id. The start-chat button opens a new conversation with the
 * contact and closes this screen.
 */
package com.pelmezo.android.fullcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.adapter.MailThreadAdapter;
import com.pelmezo.android.fullcloud.adapter.MailThreadWithFooterAdapter;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message2;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.FontUtils;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

public class ContactProfileActivity extends AppCompatActivity implements MailThreadWithFooterAdapter.ThreadActionListener {

  MailThreadAdapter threadAdapter;
  private ImageViewWithText avatarView;
  private TextView nameView;
  private TextView emailView;
  private TextView startChatView;
  private View rootView;

  private RecyclerView historyRecycler;

  private Contact contact;

  List<MailThread> threads;


  /**
   * The extra key "contact" must match the key read in onCreate.
   */
  public static Intent createIntent(Context context, Contact contact) {
    Intent intent = new Intent(context, ContactProfileActivity.class);
    intent.putExtra("contact", contact);
    return intent;
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_profile);
    // Later lines use the contact directly, so this screen expects to be launched through
    // createIntent with the extra present.
    contact = getIntent().getParcelableExtra("contact");
    threads = new ArrayList<>();
    rootView = findViewById(R.id.root_view);
    nameView = (TextView) findViewById(R.id.people_name);
    emailView = (TextView) findViewById(R.id.people_email);

    startChatView = ((TextView) findViewById(R.id.start_chat));
    avatarView = (ImageViewWithText) findViewById(R.id.people_avatar);

    historyRecycler = (RecyclerView) findViewById(R.id.history_messages);

    FontUtils.applyFont(startChatView, "fonts/Roboto/Roboto-Medium.ttf");

    FontUtils.applyFont(nameView, "fonts/Roboto/Roboto-Light.ttf");
    FontUtils.applyFont(emailView, "fonts/Roboto/Roboto-Light.ttf");


    nameView.setText(contact.getDisplayName());
    emailView.setText(contact.mEmail);
    avatarView.bindParticipant(contact, false);

    threadAdapter = new MailThreadAdapter(this, threads, this);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    historyRecycler.setLayoutManager(mLayoutManager);
    historyRecycler.setItemAnimator(new DefaultItemAnimator());
    historyRecycler.setAdapter(threadAdapter);

    Toolbar mToolbar = (Toolbar) findViewById(R.id.profile_toolbar);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    mToolbar.setNavigationIcon(R.drawable.arrow_back_white);


    mToolbar.setTitle(R.string.profile);
    mToolbar.setTitleTextColor(getResources().getColor(R.color.white));

    // Builds a one-to-one RecipientList with the current user as sender, this contact as the only
    // receiver, and empty Cc and Bcc lists. The subject is the chat_subject format filled in with
    // the contact's display name.
    startChatView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        List<Contact> senders = new ArrayList<>();
        senders.add(Session.getInstance().getCurrentUser().mUser);
        List<Contact> receivers = new ArrayList<>();
        receivers.add(contact);
        RecipientList recipientList = new RecipientList(senders,
            receivers, new ArrayList<Contact>(), new ArrayList<Contact>());
        Intent intent = ConversationActivity.createIntent(ContactProfileActivity.this, String.format(getString(R.string.chat_subject), contact.getDisplayName()),
            recipientList, false, null, Session.getInstance().getCurrentUser().mAccount.mAccountId, true, true, true);
        startActivity(intent);
        // Finishing here removes the profile from the back stack, so going back from the new
        // conversation skips it.
        finish();
      }
    });


    ContactProfileActivity$2 callback = new ContactProfileActivity$2(this);

    MailTimeStore.getInstance().getThreadsContainTwo(contact.mEmail, Session.getInstance().getCurrentUser().mAccount.mEmailAddress, callback);

    // On Lollipop and later, the status bar uses a darkened version of the app's blue.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int statusColor = ActivityUtil.darkenColor(getResources().getColor(R.color.mailtime_blue));
      getWindow().setStatusBarColor(statusColor);
    }
  }


  /**
   * The index is a position in threads. A thread without a last message shows an invalid-thread
   * notice instead of opening a conversation.
   */
  @Override public final void onItemClick(int index) {
    MailThread thread = threads.get(index);
    Message2 lastMessage = thread.getLastMessage();
    if (lastMessage != null) {
      RecipientList contactList = lastMessage.mContactList;
      Intent intent = ConversationActivity.createIntent(this, thread.mThreadId);
      startActivity(intent);
    } else {
      Util.getSnackBarWithCustomizeColor(rootView, R.string.invalid_thread_id).show();
    }
  }

  /**
   * Long presses on a thread are ignored.
   */
  @Override public final void onItemLongClick(int index) {

  }
}
