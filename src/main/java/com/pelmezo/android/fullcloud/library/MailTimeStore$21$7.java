/*
 * Dispatches one Delta by its type. Thread deltas go to handleThread, contact deltas to
 * handleContact, and folder or label deltas to handleTag, each on the deltas handler captured by
 * MailTimeStore$21. When the handler returns non-null, a bus event is posted according to the
 * event name. For threads, only modify posts a MailThreadModifiedEvent. For contacts and tags,
 * create, modify and delete each post a changed event. Any other type, an unknown event name or a
 * null handler result posts nothing.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.bus.BusProvider;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Tag;
import com.pelmezo.android.fullcloud.sync.delta.Delta;
import com.pelmezo.android.fullcloud.eventbus.event.ContactChangedEvent;
import com.pelmezo.android.fullcloud.eventbus.event.TagChangedEvent;
import com.pelmezo.android.fullcloud.eventbus.event.MailThreadModifiedEvent;
import com.pelmezo.android.fullcloud.util.LogUtil;

import rx.functions.Action1;

class MailTimeStore$21$7 implements Action1<Delta> {
    final MailTimeStore$21 outer;

    MailTimeStore$21$7(MailTimeStore$21 this$1) {
        this.outer = this$1;
    }

    @Override
    public void call(Delta deltaObject) {
        // The type is compared with equals on the delta's field, so a null type throws
        // NullPointerException before any branch runs.
        if (deltaObject.type.equals("thread")) {
            // handleThread runs for every thread event, create and delete included, even though
            // only modify leads to an event.
            MailThread mailThread = this.outer.val$deltasHandler.handleThread(deltaObject);
            if (mailThread != null) {
                // A switch on a String calls hashCode on it, so a null event name throws
                // NullPointerException here.
                switch (deltaObject.event) {
                    case "create":
                        return;
                    case "modify":
                        BusProvider.getBus().post(new MailThreadModifiedEvent(mailThread));
                        return;
                    case "delete":
                        return;
                    default:
                        return;
                }
            }
        } else if (deltaObject.type.equals("contact")) {
            // Logs on every contact delta before handling, whatever its event name.
            LogUtil.log("handle contact delta!!!");
            Contact contact = this.outer.val$deltasHandler.handleContact(deltaObject);
            if (contact != null) {
                // The flag is set only for deletions
                switch (deltaObject.event) {
                    case "create":
                    case "modify":
                        BusProvider.getBus().post(new ContactChangedEvent(contact, false));
                        return;
                    case "delete":
                        BusProvider.getBus().post(new ContactChangedEvent(contact, true));
                        return;
                    default:
                        return;
                }
            }
        } else if (deltaObject.type.equals("folder") || deltaObject.type.equals("label")) {
            String logPrefix = "handle label/folder delta!!! - ";
            // The log line ends with the event name, for example "handle label/folder delta!!! -
            // modify".
            LogUtil.log(logPrefix + deltaObject.event);
            // A null tag skips the switch, so nothing is posted for that delta.
            Tag tag = this.outer.val$deltasHandler.handleTag(deltaObject);
            if (tag != null) {
                // The flag is set only for deletions
                switch (deltaObject.event) {
                    case "create":
                    case "modify":
                        BusProvider.getBus().post(new TagChangedEvent(tag, false));
                        return;
                    case "delete":
                        BusProvider.getBus().post(new TagChangedEvent(tag, true));
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
