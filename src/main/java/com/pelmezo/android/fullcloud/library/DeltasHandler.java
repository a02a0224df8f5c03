/*
 * Applies server change events to local storage. Each handler treats a delete event separately
 * from all other events and writes through the DataStore or Session singletons; threads are parsed
 * by ThreadParser, tags by AccountParser2, contacts by Gson into UserProfile. Each returns the
 * affected model object, or null when the event is ignored or fails to parse; handleMessage does
 * nothing.
 */
package com.pelmezo.android.fullcloud.library;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.UserProfile;
import com.pelmezo.android.fullcloud.parser.AccountParser2;
import com.pelmezo.android.fullcloud.parser.ThreadParser;
import com.pelmezo.android.fullcloud.parser.response.ChangeEvent;
import com.pelmezo.android.fullcloud.util.ContactNameCache;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.VoiceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import rx.schedulers.Schedulers;

public class DeltasHandler {

    public MailThread handleThread(ChangeEvent thread) {
        final DataStore dataStore = DataStore.getInstance();
        MailThread mailThread = null;

        // The event string is compared with equals, so an event with a null type throws
        // NullPointerException.
        if(thread.event.equals("delete")) {
            dataStore.deleteThread(thread.id);

        //if delta is thread created, updated
        } else {
            try {
                mailThread = new ThreadParser().parseThread(thread.attributes.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A JSONException leaves mailThread null, so a failed parse writes nothing and returns
            // null; a delete also returns null.
            if (mailThread != null)
            {
                boolean isThreadCreated = thread.event.equals("create");

                //otherwise it's an update event
                if(!isThreadCreated && !DataStore.getInstance().threadExists(mailThread.mThreadId)) {
                    return null;
                }


                if (mailThread.mMessages != null) {
                    // Messages are stored before the snippet is refreshed from the last message,
                    // and any valid voice message missing its file starts a download of its first
                    // file.
                    DataStore.getInstance().updateServerMessages(mailThread.mMessages, mailThread.mThreadId);
                    mailThread.updateSnippet(mailThread.getLastMessage());
                    for (Message m : mailThread.mMessages) {
                        if (VoiceManager.isValidVoiceMessage(m)) {
                            if (VoiceManager.isVoiceFileMissing(m)) {
                                VoiceManager.downloadVoiceFile(Mailtime.getInstance().getApplicationContext(), m.mFiles.get(0));
                            }
                        }
                    }
                }
                mailThread.mIsInInitialSync = !isThreadCreated;
                // subscribe() without an error handler starts the write; unlike the tag insert
                // below, no scheduler is chosen here.
                dataStore.updateThread(mailThread, true).subscribe();
            }
        }
        return mailThread;
    }

    public void handleMessage(ChangeEvent msg) {

    }

    public Label handleTag(ChangeEvent tag) {
        if(tag.event.equals("delete")) {
            String tagId = tag.id;
            Logger.logDebug("handle tag delete delta!!! - tag: " + tag.id);
            if(!TextUtils.isEmpty(tagId)) {
                // For tag deletes the account id comes from the event's object field; an empty tag
                // id skips the delete and returns null.
                String mAccountId = tag.object;
                Label mailTag = DataStore.getInstance().deleteTag(tagId, mAccountId);
                return mailTag;
            }

        } else {
            try {
                Logger.logDebug("handle tag delta!!! - tag: " + tag.attributes.toString());
                Label mailTag = new AccountParser2().parseAccount(tag.attributes.toString());
                List<Label> tags = new ArrayList<>();
                tags.add(mailTag);
                // The insert runs on the io scheduler, so the parsed tag is returned before it is
                // stored.
                DataStore.getInstance().insertTags(tags).subscribeOn(Schedulers.io()).subscribe();
                return mailTag;
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
        return null;
    }

    public Contact handleContact(ChangeEvent contact) {
        if(contact.event.equals("delete")) {
            String id = contact.id;
            if(!TextUtils.isEmpty(id)) {
                return Session.getInstance().removeContact(id);
            }
        } else {
            Gson gson = new Gson();
            UserProfile userProfile = gson.fromJson(contact.attributes.toString(), UserProfile.class);
            if(userProfile != null) {
                // A contact is kept only if its accountId matches a known user and it is marked
                // important; it is then persisted, marked synced and its name cached.
                if(Session.getInstance().getUserByAccountId(userProfile.accountId) != null) {
                    if(userProfile.important) {
                        Contact result = new Contact(userProfile);
                        Session.getInstance().persistContact(result);
                        ContactSyncManager.markSynced(result);
                        ContactNameCache.cacheName(result);
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
