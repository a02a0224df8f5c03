/*
 * Shows one conversation as a RecyclerView of messages under a toolbar, inside a
 * SwipeRefreshLayout, and reports list touches to the host, which must be a ConversationActivity
 * that implements MessageListener. Setup follows the lifecycle: onCreate makes the Handler,
 * onCreateView finds the views and tracks scroll state, and onActivityCreated builds the adapter
 * from the host's messages and installs the layout manager, touch listener and toolbar content.
 * The layout manager and touch listener share scrollState and scrolledUp, so a release after an
 * overscroll is reported later by hideKeyboardTask.
 */
package com.pelmezo.android.fullcloud.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.ConversationActivity;
import com.pelmezo.android.fullcloud.adapter.ConversationAdapter;
import com.pelmezo.android.fullcloud.fragment.dialog.InputDialogBuilder;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.util.ActivityUtil;
import com.pelmezo.android.fullcloud.util.Logger;
import com.mojing.android.R;

import java.util.List;

/**
 * The fragment shown inside single conversation screen.
 */
public final class ConversationFragment extends Fragment {

  public RecyclerView messageList;
  /**
   * Cast in onActivityCreated; the toolbar code and bindConversationInfo read its thread, subject,
   * threadId and composeAction without null checks.
   */
  ConversationActivity activity;
  public ConversationAdapter messageAdapter;

  public Toolbar toolbar;
  /**
   * Set in onAttach and cleared in onDetach, so each direct use checks for null; the adapter gets
   * whatever value this holds when onActivityCreated runs.
   */
  private MessageListener listener;

  private Handler handler;
  private SwipeRefreshLayout refreshLayout;

  /**
   * Latest state from the scroll listener; leftover scroll counts as overscroll only while this
   * equals SCROLL_STATE_DRAGGING, so flings never enter scrolled-up mode.
   */
  private int scrollState;
  /**
   * True from the first overscroll in a drag until hideKeyboardTask runs; while true, the touch
   * listener holds back onListTouchUp.
   */
  private boolean scrolledUp; // whether it's in scrolled up listening

  /**
   * Passes on the release held back in scrolled-up mode, then leaves that mode. It is posted again
   * on every overscroll drag, so it runs only after 100 ms pass with no further overscroll.
   */
  private Runnable hideKeyboardTask = new Runnable() {
    @Override
    public void run() {
      Logger.logDebug("show keyboard");
      if (listener != null) {
        listener.onListTouchUp();
      }
      scrolledUp = false; // exit scrolled up mode
    }
  };

  /**
   * @return The new conversation fragment instance
   */
  public static ConversationFragment newInstance() {
    ConversationFragment fragment = new ConversationFragment();
    return fragment;
  }

  public ConversationFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handler = new Handler();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

    toolbar = (Toolbar) rootView.findViewById(R.id.conversation_toolbar);
    messageList = (RecyclerView) rootView.findViewById(R.id.conversation_list);
    // scroll listener
    messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        scrollState = newState;
        super.onScrollStateChanged(recyclerView, newState);
      }
    });
    // refresh
    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.list_swipe_refresh);
    refreshLayout.setEnabled(false);  // disable this function when first created
    return rootView;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    activity = (ConversationActivity) getActivity();
    messageAdapter = new ConversationAdapter(activity.messages, listener);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
      @Override
      public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // consumed is how far the list really moved, so a positive remainder means the drag pushed
        // past the end. Example: at the last item a drag asks for dy 30, super consumes 0, and 30
        // remains, so scrolled-up mode starts; mid-list consumed equals dy and nothing happens; at
        // the top a dy of -30 leaves -30, which never qualifies.
        int consumed = super.scrollVerticallyBy(dy, recycler, state);
        // the user keeps dragging after the list can no longer scroll
        if (dy - consumed > 0 && RecyclerView.SCROLL_STATE_DRAGGING == scrollState) {
          scrolledUp = true; // enter scrolled up mode
          // schedule the delayed task
          handler.removeCallbacks(hideKeyboardTask);
          handler.postDelayed(hideKeyboardTask, 100);
        }
        return consumed;
      }
    };
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    messageList.setLayoutManager(layoutManager);
    messageList.setItemAnimator(new DefaultItemAnimator());
    messageList.setAdapter(messageAdapter);
    // go to bottom
    if (messageAdapter.getItemCount() != 0) {
      // The target is the last index, so 5 messages scroll to position 4; the check keeps an empty
      // list from asking for position -1.
      messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
    }
    messageList.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // In scrolled-up mode this release is not forwarded; hideKeyboardTask reports it
            // instead.
            if (!scrolledUp && listener != null) {
              listener.onListTouchUp();
            }
            break;
          default:
            // do nothing
        }

        // Returning false leaves the event unconsumed, so RecyclerView still scrolls.
        return false;
      }
    });

    refreshLayout.setOnRefreshListener(activity);

    toolbar.setNavigationIcon(R.drawable.arrow_back_white);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        getActivity().finish();
      }
    });

    TextView title = (TextView) toolbar.findViewById(R.id.conversation_title);
    ImageView more = (ImageView) toolbar.findViewById(R.id.more);
    more.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.showParticipants();
      }
    });
    // set the conversation subject as title
    if (activity.thread != null) {
      title.setText(activity.thread.mSubject);
    } else {
      title.setText(activity.subject);
    }
    // bind meta info
    bindConversationInfo();
    // scroll to bottom
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        // Posted, so it runs after onActivityCreated returns; it jumps without animation to the
        // last item and does nothing on an empty list.
        scrollToBottom(false);
      }
    });

  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    try {
      listener = (MessageListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement MessageListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * Prepend a list of messages to the current adapter.
   * Each message is inserted at the top, so the last one of the list ends up first.
   *
   * @param messages the messages to insert
   */
  public void prependMessages(List<Message> messages) {
    // Returns silently until onCreateView and onActivityCreated have set the list and adapter, so
    // messages passed earlier are dropped.
    if (messageAdapter == null || messageList == null) {
      return;
    }
    // Writes straight into the adapter's items list and announces each item with its own
    // notifyItemInserted(0), so three messages give three insertions at position 0.
    for (Message message : messages) {
      messageAdapter.items.add(0, message);
      messageAdapter.notifyItemInserted(0);
    }
  }

  /**
   * Scroll to the bottom
   */
  public void scrollToBottom(boolean animate) {
    if (messageList == null || messageAdapter == null) {
      return;
    }

    if (messageAdapter != null) {
      // count holds the last index, not the size: 10 messages give 9, and an empty list gives -1,
      // which the next check skips.
      final int count = messageAdapter.getItemCount() - 1;
      if (count >= 0) {
        if (animate) {
          messageList.smoothScrollToPosition(count);
        } else {
          messageList.scrollToPosition(count);
        }
      }
    }
  }

  /**
   * Fills the toolbar's meta-info line and its click behaviour from the host's state; it uses
   * toolbar and activity unchecked, so it needs onActivityCreated to have run, and it can be
   * called again to rebind.
   */
  public void bindConversationInfo() {
    TextView info = (TextView) toolbar.findViewById(R.id.conversation_meta_info);
    View detailLayout = (View) toolbar.findViewById(R.id.conversation_info);
    final TextView titleView = (TextView) toolbar.findViewById(R.id.conversation_title);
    if (activity.composeAction) {
      info.setText(getString(R.string.email_title_note));
      detailLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The click can arrive after the fragment is removed, so it checks that the fragment is
          // still added, and shows the dialog only while ActivityUtil reports the activity active.
          if (!isAdded()) {
            return;
          }
          if (ActivityUtil.isActivityActive(getActivity())) {
            InputDialogBuilder.newInstance(1, true).withTitle().withPositiveButton()
                .withText(titleView.getText().toString())
                .withNegativeButton(R.string.no).build()
                .show(getFragmentManager(), null);
          }
        }
      });
    } else {

      // With no thread id the line reads as a new message; otherwise it shows the thread's meta
      // info, or is cleared when the thread or its meta info is missing, so text from an earlier
      // bind does not linger.
      if (TextUtils.isEmpty(activity.threadId)) {
        info.setText(R.string.new_message);
      } else {
        if (activity.thread != null && !TextUtils.isEmpty(activity.thread.getMetaInfo())) {
          info.setText(activity.thread.getMetaInfo());
        } else {
          info.setText("");
        }
      }
      detailLayout.setOnClickListener(null);
    }
  }

  /**
   * The host must implement this; this class calls only onListTouchUp, and it also hands the
   * listener to ConversationAdapter.
   */
  public interface MessageListener {
    public void onListTouchUp();

    public boolean onMessageAction(int messageId, Message message);

    public void onMessageReply(Message message);

    public void onMessageDelete(Message message);

    public void onMessageOpened(Message message);
  }
}
