/*
 * Shows mail search results in two lists: a ListView fed by paged server searches, and a
 * RecyclerView fed by a local store search that places matching contacts and mail threads under
 * section headers. A submitted query, or a typed one longer than three non-space characters,
 * clears both lists and the page counter, then subscribes to MailTimeStore's async search bound to
 * the activity lifecycle. The subscribe hook builds the contact section, each emitted batch
 * appends thread items, and completion or error calls refreshList to choose between the list and
 * the empty state. The redo button restarts a server search from offset 0, and tapping past the
 * last ListView row loads the next page of 40. Both result lists are kept across recreation
 * through the saved instance state.
 */
package com.pelmezo.android.fullcloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelmezo.android.fullcloud.adapter.ShortMailListAdapter;
import com.pelmezo.android.fullcloud.fragment.search.SearchHeaderItem;
import com.pelmezo.android.fullcloud.fragment.search.SearchResultAdapter;
import com.pelmezo.android.fullcloud.fragment.threadlist.MailThreadItem;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.ConversationThread;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message2;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.network.NetworkCallback;
import com.pelmezo.android.fullcloud.network.ThreadRequest;
import com.pelmezo.android.fullcloud.network.ThreadSearchRequest;
import com.pelmezo.android.fullcloud.parser.LabelListParser;
import com.pelmezo.android.fullcloud.util.Logger;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mojing.android.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.DividerItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

public class SearchActivity extends SplashActivity2 implements FlexibleAdapter.OnItemClickListener {

    /**
     * Server-backed result list; its rows come from threads through resultAdapter.
     */
    ListView resultList;

    View noDataView;

    SimpleDraweeView loadingProgressBar;

    TextView loadingSlowNote;

    View redoButton;

    MaterialSearchView searchView = null;
    ShortMailListAdapter resultAdapter;
    /**
     * Rows currently shown by resultAdapter; restored from the "list" key on recreation and
     * extended by each server page.
     */
    List<ConversationThread> threads;
    /**
     * Local results that a footer tap pages into threads 40 at a time; saved under "search_list".
     */
    List<ConversationThread> searchThreads;
    /**
     * When true, a tap past the thread rows fetches the next server page instead of paging local
     * results; only the redo button and that tap set it, and nothing in this class sets it back to
     * false.
     */
    boolean loading;
    /**
     * Current search text; starts from the "query" intent extra, or empty if absent, and is
     * replaced by each submitted or qualifying typed query.
     */
    String query = "";
    /**
     * Number of 40-row pages already loaded; server offsets are page * 40 and local paging slices
     * from the same index. Reset to 0 whenever a new search starts.
     */
    int page = 0;

    RecyclerView rvResultList;
    /**
     * Backing list handed to flexAdapter; cleared together with the adapter at each new search.
     */
    List<AbstractFlexibleItem> flexItems;
    FlexibleAdapter flexAdapter;
    LinearLayoutManager layoutManager;
    /**
     * True when the last local search found at least one contact for the contact section.
     */
    boolean hasContacts;

    /**
     * Binds the status views, the toolbar and the search view, restores saved result lists, and
     * wires the redo button and ListView taps; the RecyclerView and flexAdapter are created last,
     * so the listeners that touch them only work once onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        redoButton = findViewById(R.id.redo);
        loadingProgressBar = (SimpleDraweeView) findViewById(R.id.loading_progress_bar);
        // Fresco autoplays the animation of a drawable resource in this package, used as the
        // loading indicator.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("res://" + getPackageName() + "/2131231137"))
                .setAutoPlayAnimations(true)
                .build();
        loadingProgressBar.setController(controller);
        loadingSlowNote = (TextView) findViewById(R.id.loading_slow_note);
        noDataView = findViewById(R.id.no_data_view);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        toolbar.setTitle(R.string.search_title);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);

        // A missing extra falls back to an empty query, so the later TextUtils checks and setQuery
        // get a non-null string.
        query = getIntent().getStringExtra("query");
        if (query == null) query = "";

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        if (searchView != null) {
            searchView.setQuery(query, false);
        }

        // Closing the search view ends the activity, the same as the toolbar back arrow.
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                finish();
            }
        });

        resultList = (ListView) findViewById(R.id.result_list);
        threads = new ArrayList<>();
        searchThreads = new ArrayList<>();
        // Both lists are restored only when the "list" key holds a list; otherwise the fresh empty
        // lists are kept.
        if (savedInstanceState != null &&
                savedInstanceState.getParcelableArrayList("list") != null) {
            threads = savedInstanceState.getParcelableArrayList("list");
            searchThreads = savedInstanceState.getParcelableArrayList("search_list");
        }
        resultAdapter = new ShortMailListAdapter(this, threads);
        resultList.setAdapter(resultAdapter);

        // No rows shows the no-data view; restored rows get footer state 3. A footer tap pages
        // local results only while the state is 1, so restored lists start with that paging
        // stopped.
        if (threads.isEmpty()) {
            showEmptyState();
            redoButton.setVisibility(View.GONE);

        } else {
            resultAdapter.setFooterState(3);
            redoButton.setVisibility(View.GONE);
        }

        // Restarts a server search from the first page: clears every list and the page counter,
        // shows the loading views, then queues a ThreadSearchRequest at offset 0.
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                threads.clear();
                searchThreads.clear();
                page = 0;
                resultAdapter.notifyDataSetChanged();

                flexItems.clear();
                flexAdapter.clear();
                flexAdapter.notifyDataSetChanged();

                // Setting loading before showLoading makes the slow-loading note visible and
                // switches later footer taps to server paging.
                loading = true;
                showLoading();
                final NetworkCallback callback = new NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The result is cast unchecked to a list of threads; an empty first page
                        // brings back the empty state and redo button.
                        List<ConversationThread> object = (List<ConversationThread>) result;
                        Answers.getInstance().logCustom(new CustomEvent("Search Cloud")
                                .putCustomAttribute("Count", object.size()));
                        if (object.isEmpty()) {
                            showEmptyState();
                        } else {
                            SearchActivity.this.threads.addAll(object);

                            resultAdapter.setFooterState(1);

                            hideStatusViews();
                            // page counts completed server pages, so after the first page the next
                            // footer tap requests offset 40.
                            page++;
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        showEmptyState();
                    }
                };
                try {
                    URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Offset 0 asks for the first page of server results for the current query.
                new ThreadSearchRequest(0, query, new LabelListParser(), callback).addToQueue();
            }
        });
        // Taps on thread rows open that thread; a tap at a position past them either fetches the
        // next server page, when loading is set, or slices the next local results into threads.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (position < threads.size()) {
                    // Loads the full thread by id behind a modal progress dialog titled with the
                    // row's subject; the dialog is dismissed on both success and error.
                    String threadId = threads.get(position).mThreadId;

                    final ProgressDialog loadingThread = ProgressDialog.show(SearchActivity.this,
                            "Loading Thread", threads.get(position).mSubject, true);
                    ThreadRequest request = new ThreadRequest(threadId, new NetworkCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            openThread((MailThread) object);
                            loadingThread.dismiss();
                        }

                        @Override
                        public void onError(Exception error) {
                            Toast.makeText(getApplicationContext(), "Not valid threadId", Toast.LENGTH_SHORT).show();
                            loadingThread.dismiss();
                        }
                    });
                    request.addToQueue();

                } else if (loading) {
                    loading = true;
                    showLoading();
                    final NetworkCallback callback = new NetworkCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            List<ConversationThread> object = (List<ConversationThread>) result;
                            Answers.getInstance().logCustom(new CustomEvent("Search Cloud")
                                    .putCustomAttribute("Count", object.size()));
                            // An empty later page only sets footer state 3 to end paging, leaving
                            // the earlier rows visible rather than showing the empty state.
                            if (object.isEmpty()) {
                                resultAdapter.setFooterState(3);
                            } else {
                                SearchActivity.this.threads.addAll(object);

                                resultAdapter.setFooterState(1);

                                hideStatusViews();
                                page++;
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            showEmptyState();
                        }
                    };
                    try {
                        URLEncoder.encode(query, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Offset is page * 40: with two pages loaded, page is 2 and the request starts
                    // at row 80.
                    new ThreadSearchRequest(page * 40, query, new LabelListParser(), callback).addToQueue();

                } else {
                    // local results are shown in pages of 40
                    if (resultAdapter.footerState == 1) {
                        // With 95 local results and page 1, 95 >= 80 copies rows 40 to 79 and
                        // keeps state 1; at page 2, 95 < 120 copies rows 80 to 94 and sets state
                        // 3, so further taps do nothing.
                        if (searchThreads.size() >= (page + 1) * 40) {
                            threads.addAll(searchThreads.subList(page * 40, (page + 1) * 40));
                            resultAdapter.setFooterState(1);
                        } else {
                            threads.addAll(searchThreads.subList(page * 40, searchThreads.size()));
                            resultAdapter.setFooterState(3);
                        }
                        page++;
                    }
                }
            }
        });

        // The RecyclerView shows local search results; flexItems backs flexAdapter, and this
        // activity receives its item taps through onItemClick.
        rvResultList = (RecyclerView) this.findViewById(R.id.rv_result_list);
        this.flexItems = new ArrayList<>();
        layoutManager = new SmoothScrollLinearLayoutManager(this);
        flexAdapter = new FlexibleAdapter<>(this.flexItems, this);
        // Header items are shown as soon as they are added instead of waiting for a later call.
        flexAdapter.setDisplayHeadersAtStartUp(true);
        flexAdapter.setMode(FlexibleAdapter.MODE_IDLE);
        rvResultList.setLayoutManager(layoutManager);
        rvResultList.setAdapter(flexAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this);
        // Dividers are drawn beneath items rather than over them.
        itemDecoration.withDrawOver(false);
        rvResultList.addItemDecoration(itemDecoration);
    }

    /**
     * The raw casts hold because onCreate always assigns ArrayLists to both fields, either new or
     * restored from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("list", (ArrayList) threads);
        outState.putParcelableArrayList("search_list", (ArrayList) searchThreads);
    }

    /**
     * Hands the launching intent to onNewIntent once the setup in onCreate is complete.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    /**
     * Inflates the search menu, opens the search view and installs the query listener; a non-empty
     * starting query is written back into the search view without submitting it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.menu_search);
        if (item != null) {
            getSystemService(Context.SEARCH_SERVICE);
            if (searchView != null) {
                // The search view opens, animated, as soon as the menu exists, so the screen
                // starts in search mode.
                searchView.showSearch(true);
                MaterialSearchView.OnQueryTextListener listener = new MaterialSearchView.OnQueryTextListener() {
                    // A submit starts a new local search whatever the text length, resetting both
                    // lists and the page counter first.
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        searchView.clearFocus();

                        threads.clear();
                        searchThreads.clear();
                        page = 0;
                        resultAdapter.notifyDataSetChanged();

                        flexItems.clear();
                        flexAdapter.clear();
                        flexAdapter.notifyDataSetChanged();

                        // Stored before subscribing, so the doOnSubscribe hook filters contacts
                        // against this same query.
                        SearchActivity.this.query = query;

                        // The search is scoped to the signed-in account id, and binding to the
                        // activity lifecycle stops results from arriving after the activity ends.
                        MailTimeStore.getInstance().searchThreadsAsync(query, Session.getInstance()
                                .getCurrentUser().mAccount.mAccountId)
                                .doOnSubscribe(new Action0() {
                                    // Runs when the subscription starts, before any results
                                    // arrive: rebuilds the contact section by matching session
                                    // contacts whose display name contains the query, ignoring
                                    // case, so "ann" matches "Joanna"; an empty query keeps every
                                    // contact.
                                    @Override
                                    public void call() {
                                        flexItems.clear();
                                        flexAdapter.clear();
                                        SearchResultAdapter adapter = new SearchResultAdapter();
                                        List<Contact> contacts = new ArrayList<>();
                                        if (TextUtils.isEmpty(SearchActivity.this.query)) {
                                            contacts.addAll(Session.getInstance().getContacts());
                                        } else {
                                            for (Contact contact: Session.getInstance().getContacts()) {
                                                if (contact.getDisplayName().toUpperCase()
                                                        .contains(SearchActivity.this.query.toUpperCase())) {
                                                    contacts.add(contact);
                                                }
                                            }
                                        }
                                        adapter.contacts = contacts;
                                        adapter.listener = new SearchResultAdapter.ContactClickListener() {
                                            @Override
                                            public void onContactClick(Contact contact) {
                                                startActivity(ContactProfileActivity.createIntent(SearchActivity.this, contact));
                                            }
                                        };
                                        // Header 0 and the contact adapter are added only when
                                        // some contact matched; header 1 is always added, so
                                        // thread items follow it.
                                        hasContacts = !contacts.isEmpty();
                                        if (hasContacts) {
                                            flexAdapter.addItem(new SearchHeaderItem(0));
                                            flexAdapter.addItem(adapter);
                                            noDataView.setVisibility(View.GONE);
                                        }
                                        flexAdapter.addItem(new SearchHeaderItem(1));
                                    }
                                })
                                .compose(RxLifecycleAndroid.<List<MailThread>>bindActivity(lifecycle()))
                                .subscribe(new Action1<List<MailThread>>() {
                                    @Override
                                    public void call(List<MailThread> threads) {
                                        for (MailThread thread : threads) {
                                            if (thread.getLastMessage() != null && thread.getLastMessage().getSender() != null) {
                                                Contact contact = thread.getLastMessage().getSender();
                                                if (TextUtils.equals(contact.mEmail, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)) {
                                                    Contact tmp = thread.getLastMessage().mContactList.getFirstRecipient();
                                                    if (tmp != null) contact = tmp;
                                                }
                                                if (!TextUtils.isEmpty(contact.mEmail)) {
                                                    MailThreadItem mailThreadItem = new MailThreadItem(thread, (byte) 0);
                                                    // The first thread item after a header has its
                                                    // divider hidden, for example the item right after
                                                    // header 1; later items keep theirs.
                                                    if (flexAdapter.getItemCount() > 0 && flexAdapter.getItem(flexAdapter.getItemCount() - 1)
                                                            instanceof SearchHeaderItem) {
                                                        mailThreadItem.showDivider = false;
                                                    }
                                                    flexAdapter.addItem(mailThreadItem);

                                                } else {
                                                    Logger.logWarning("empty email address for sender");
                                                }
                                            }
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    // Both error and completion end in refreshList, which chooses
                                    // between showing the list and the empty state.
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        refreshList();
                                    }
                                }, new Action0() {
                                    @Override
                                    public void call() {
                                        refreshList();
                                    }
                                });

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(final String query) {
                        if (TextUtils.isEmpty(query)) {
                            threads.clear();
                            searchThreads.clear();
                            page = 0;
                            resultAdapter.notifyDataSetChanged();

                            flexItems.clear();
                            flexAdapter.clear();
                            flexAdapter.notifyDataSetChanged();
                        }
                        if (TextUtils.getTrimmedLength(query) > 3) {
                            threads.clear();
                            searchThreads.clear();
                            page = 0;
                            resultAdapter.notifyDataSetChanged();

                            flexItems.clear();
                            flexAdapter.clear();
                            flexAdapter.notifyDataSetChanged();

                            SearchActivity.this.query = query;

                            // Same pipeline as a submitted query: the contact section is built on
                            // subscribe, thread items are added per batch, and refreshList runs at
                            // the end.
                            MailTimeStore.getInstance().searchThreadsAsync(query, Session.getInstance()
                                    .getCurrentUser().mAccount.mAccountId)
                                    .doOnSubscribe(new Action0() {
                                        @Override
                                        public void call() {
                                            flexItems.clear();
                                            flexAdapter.clear();
                                            SearchResultAdapter adapter = new SearchResultAdapter();
                                            List<Contact> contacts = new ArrayList<>();
                                            if (TextUtils.isEmpty(SearchActivity.this.query)) {
                                                contacts.addAll(Session.getInstance().getContacts());
                                            } else {
                                                for (Contact contact: Session.getInstance().getContacts()) {
                                                    if (contact.getDisplayName().toUpperCase()
                                                            .contains(SearchActivity.this.query.toUpperCase())) {
                                                        contacts.add(contact);
                                                    }
                                                }
                                            }
                                            adapter.contacts = contacts;
                                            adapter.listener = new SearchResultAdapter.ContactClickListener() {
                                                @Override
                                                public void onContactClick(Contact contact) {
                                                    startActivity(ContactProfileActivity.createIntent(SearchActivity.this, contact));
                                                }
                                            };
                                            hasContacts = !contacts.isEmpty();
                                            if (hasContacts) {
                                                flexAdapter.addItem(new SearchHeaderItem(0));
                                                flexAdapter.addItem(adapter);
                                                noDataView.setVisibility(View.GONE);
                                            }
                                            flexAdapter.addItem(new SearchHeaderItem(1));
                                        }
                                    })
                                    .compose(RxLifecycleAndroid.<List<MailThread>>bindActivity(lifecycle()))
                                    .subscribe(new Action1<List<MailThread>>() {
                                        @Override
                                        public void call(List<MailThread> threads) {
                                            for (MailThread thread : threads) {
                                                if (thread.getLastMessage() != null && thread.getLastMessage().getSender() != null) {
                                                    Contact contact = thread.getLastMessage().getSender();
                                                    if (TextUtils.equals(contact.mEmail, Session.getInstance().getCurrentUser().mAccount.mEmailAddress)) {
                                                        Contact tmp = thread.getLastMessage().mContactList.getFirstRecipient();
                                                        if (tmp != null) contact = tmp;
                                                    }
                                                    if (!TextUtils.isEmpty(contact.mEmail)) {
                                                        MailThreadItem mailThreadItem = new MailThreadItem(thread, (byte) 0);
                                                        if (flexAdapter.getItemCount() > 0 && flexAdapter.getItem(flexAdapter.getItemCount() - 1)
                                                                instanceof SearchHeaderItem) {
                                                            mailThreadItem.showDivider = false;
                                                        }
                                                        flexAdapter.addItem(mailThreadItem);

                                                    } else {
                                                        Logger.logWarning("empty email address for sender");
                                                    }
                                                }
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            throwable.printStackTrace();
                                            refreshList();
                                        }
                                    }, new Action0() {
                                        @Override
                                        public void call() {
                                            refreshList();
                                        }
                                    });

                        }
                        return true;
                    }


                };
                searchView.setOnQueryTextListener(listener);
                // Puts the starting query into the search view without submitting it.
                if (!TextUtils.isEmpty(query)) {
                    searchView.setQuery(query, false);
                }
            }
        }
        return true;
    }

    /**
     * The search item is consumed here because the search view is already opened from
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the no-data view and the redo button and hides both loading indicators.
     */
    final void showEmptyState() {
        noDataView.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
        loadingSlowNote.setVisibility(View.GONE);
    }

    /**
     * Hides the redo and no-data views and shows the spinner; the slow-loading note is shown only
     * while the loading flag is set.
     */
    private void showLoading() {
        redoButton.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        if (loading) {
            loadingSlowNote.setVisibility(View.VISIBLE);
        } else {
            loadingSlowNote.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every status view except the redo button, which stays visible so a server search can
     * be rerun.
     */
    final void hideStatusViews() {
        noDataView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        loadingSlowNote.setVisibility(View.GONE);
        redoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs when a local search ends or fails. Any item counts as content, including the header 1
     * that doOnSubscribe always adds, so the empty state appears only when nothing was added at
     * all.
     */
    final void refreshList() {
        if (!flexAdapter.isEmpty()) {
            flexAdapter.notifyDataSetChanged();
            hideStatusViews();
        } else {
            showEmptyState();
        }
    }

    /**
     * Opens the conversation by thread id when the thread has a last message; otherwise shows the
     * invalid-thread snackbar on the search layout.
     */
    private void openThread(MailThread thread) {
        Message2 message = thread.getLastMessage();
        if (message != null) {
            RecipientList recipientList = message.mContactList;
            startActivity(ConversationActivity.createIntent(this, thread.mThreadId));

        } else {
            Util.getSnackBarWithCustomizeColor(findViewById(R.id.search_activity),
                    R.string.invalid_thread_id).show();
        }
    }

    /**
     * Only thread items open a conversation, while taps on headers and the contact section are
     * ignored; returning false tells FlexibleAdapter not to activate the tapped item.
     */
    @Override
    public boolean onItemClick(int position) {
        if (position < flexAdapter.getItemCount() &&
                flexAdapter.getItem(position) instanceof MailThreadItem) {
            MailThreadItem threadItem = (MailThreadItem) flexAdapter.getItem(position);
            openThread(threadItem.thread);
        }
        return false;
    }
}
