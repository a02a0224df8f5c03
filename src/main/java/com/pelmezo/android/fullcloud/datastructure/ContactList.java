/*
 * Holds the sender, To, Cc and Bcc participants of one message and answers questions about them.
 * Constructors either start with the signed-in user as sender, optionally with one To recipient,
 * or copy given lists, and the four lists are parcelled in a fixed order. getAllRecipients and
 * getFromAndRecipients build new lists with repeated email addresses dropped, while
 * moveParticipant and removeParticipant change the live lists that the getters hand out.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.util.ListUtil;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactList implements Parcelable {
    /**
     * Each list is final and created here, so the getters return the same live instance every time
     * and never null.
     */
    private final List<Participant> mFromList = new ArrayList<>();
    private final List<Participant> mToList = new ArrayList<>();
    private final List<Participant> mCcList = new ArrayList<>();
    private final List<Participant> mBccList = new ArrayList<>();
    public static final Creator<ContactList> CREATOR = new Creator<ContactList>() {
        @Override
        public ContactList createFromParcel(Parcel in) {
            return new ContactList(in);
        }

        @Override
        public ContactList[] newArray(int size) {
            return new ContactList[size];
        }
    };

    /**
     * Requires Session to have a current user; its account name and user name become the single
     * sender.
     */
    public ContactList() {
        MailTimeUser currentUser = Session.getInstance().getCurrentUser();
        mFromList.add(Participant.create(currentUser.getAccountName(), currentUser.getUserName()));
    }

    /**
     * Lists are read in the order writeToParcel writes them: from, to, cc, bcc.
     */
    public ContactList(Parcel in) {
        in.readTypedList(mFromList, Participant.CREATOR);
        in.readTypedList(mToList, Participant.CREATOR);
        in.readTypedList(mCcList, Participant.CREATOR);
        in.readTypedList(mBccList, Participant.CREATOR);
    }

    public ContactList(Participant recipient) {
        MailTimeUser currentUser = Session.getInstance().getCurrentUser();
        mFromList.add(Participant.create(currentUser.getAccountName(), currentUser.getUserName()));
        mToList.add(recipient);
    }

    /**
     * Null or empty arguments leave the matching list empty; elements are added to this object's
     * own lists, so later changes to the argument lists do not reach it.
     */
    public ContactList(List<Participant> fromList, List<Participant> toList, List<Participant> ccList, List<Participant> bccList) {
        if (fromList != null && !fromList.isEmpty()) {
            mFromList.addAll(fromList);
        }
        if (toList != null && !toList.isEmpty()) {
            mToList.addAll(toList);
        }
        if (ccList != null && !ccList.isEmpty()) {
            mCcList.addAll(ccList);
        }
        if (bccList != null && !bccList.isEmpty()) {
            mBccList.addAll(bccList);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mFromList);
        dest.writeTypedList(mToList);
        dest.writeTypedList(mCcList);
        dest.writeTypedList(mBccList);
    }

    /**
     * Equal when all four lists match under ListUtil.isEqual, checked from the sender list to the
     * Bcc list; the first list that differs is logged.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactList) {
            final ContactList contactList = (ContactList) o;
            if (!ListUtil.isEqual(mFromList, contactList.getFromList())) {
                Logger.debug("from list updated!");
                return false;
            }
            if (!ListUtil.isEqual(mToList, contactList.getToList())) {
                Logger.debug("to list updated!");
                return false;
            }
            if (!ListUtil.isEqual(mCcList, contactList.getCcList())) {
                Logger.debug("cc list updated!");
                return false;
            }
            if (!ListUtil.isEqual(mBccList, contactList.getBccList())) {
                Logger.debug("bcc list updated!");
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public List<Participant> getFromList() {
        return mFromList;
    }

    public List<Participant> getToList() {
        return mToList;
    }

    public List<Participant> getCcList() {
        return mCcList;
    }

    public List<Participant> getBccList() {
        return mBccList;
    }

    /**
     * Senders come first, then recipients, keeping only the first entry for each email; for
     * example, sender a with To a and b gives [a as sender, b].
     */
    public List<Participant> getFromAndRecipients() {
        List<Participant> participants = new ArrayList<Participant>();
        Set<String> emailSet = new HashSet<String>();
        for (Participant participant : mFromList) {
            if (emailSet.add(participant.getEmail())) {
                participants.add(participant);
            }
        }
        for (Participant participant : getAllRecipients()) {
            if (emailSet.add(participant.getEmail())) {
                participants.add(participant);
            }
        }

        return participants;
    }

    /**
     * Returns a new list of sourceUserList without any entry whose email equals targetUser's;
     * TextUtils.equals lets null emails compare without throwing.
     */
    public List<Participant> excludeParticipant(Participant targetUser, List<Participant> sourceUserList) {
        List<Participant> participants = new ArrayList<Participant>();
        for (Participant participant : sourceUserList) {
            if (!TextUtils.equals(participant.getEmail(), targetUser.getEmail())) {
                participants.add(participant);
            }
        }
        return participants;
    }

    /**
     * Looks in To, then Cc, then Bcc and returns the first entry of the first non-empty list, or
     * null when all three are empty.
     */
    public Participant getFirstRecipient() {
        if (!mToList.isEmpty()) {
            return mToList.get(0);
        } else if (!mCcList.isEmpty()) {
            return mCcList.get(0);
        } else if (!mBccList.isEmpty()) {
            return mBccList.get(0);
        }

        return null;
    }

    /**
     * Keeps To, Cc, Bcc order with duplicates by email dropped, so someone in both To and Cc
     * appears once, as the To entry.
     */
    public List<Participant> getAllRecipients() {
        List<Participant> participants = new ArrayList<Participant>();
        Set<String> emailSet = new HashSet<String>();
        for (Participant participant : mToList) {
            if (emailSet.add(participant.getEmail())) {
                participants.add(participant);
            }
        }
        for (Participant participant : mCcList) {
            if (emailSet.add(participant.getEmail())) {
                participants.add(participant);
            }
        }
        for (Participant participant : mBccList) {
            if (emailSet.add(participant.getEmail())) {
                participants.add(participant);
            }
        }

        return participants;
    }

    /**
     * Checks recipients only; a sender's email is not found unless the same email is also a
     * recipient.
     */
    public boolean containsParticipant(String email) {
        for (Participant participant : getAllRecipients()) {
            if (TextUtils.equals(email, participant.getEmail())) {
                return true;
            }
        }
        return false;
    }

    public boolean containsToParticipant(String email) {
        for (Participant participant : getToList()) {
            if (TextUtils.equals(email, participant.getEmail())) {
                return true;
            }
        }
        return false;
    }

    // Moves the participant with the given email into the list selected by preId (1 = to, 2 = cc, 3 = bcc)
    public void moveParticipant(String email, int preId) {
        // Each list other than the target loses its first entry with this email, and the last one
        // found (checked To, Cc, Bcc) is appended to the end of the target list; for example,
        // preId 2 with the email in To moves it from To to the end of Cc. An email found only in
        // the target list is left in place and logged as not found.
        Participant movedParticipant = null;
        if (1 != preId) {
            for (Participant p : mToList) {
                if (p.getEmail().equals(email)) {
                    movedParticipant = p;
                    // Removing inside the for-each is sound only because the break ends the loop
                    // at once; iterating on after remove would throw
                    // ConcurrentModificationException.
                    mToList.remove(p);
                    break;
                }
            }
        }
        if (2 != preId) {
            for (Participant p : mCcList) {
                if (p.getEmail().equals(email)) {
                    movedParticipant = p;
                    mCcList.remove(p);
                    break;
                }
            }
        }
        if (3 != preId) {
            for (Participant p : mBccList) {
                if (p.getEmail().equals(email)) {
                    movedParticipant = p;
                    mBccList.remove(p);
                    break;
                }
            }
        }

        if (movedParticipant != null) {
            switch (preId) {
                case 1:
                    mToList.add(movedParticipant);
                    break;
                case 2:
                    mCcList.add(movedParticipant);
                    break;
                case 3:
                    mBccList.add(movedParticipant);
                    break;
            }
        } else {
            Logger.debug("can't find the matched participant");
        }
    }

    /**
     * Removes only the first match, searching To, then Cc, then Bcc, and returns true at once; a
     * second copy in another list stays.
     */
    public boolean removeParticipant(String email) {
        for (Participant p : mToList) {
            if (p.getEmail().equals(email)) {
                mToList.remove(p);
                return true;
            }
        }
        for (Participant p : mCcList) {
            if (p.getEmail().equals(email)) {
                mCcList.remove(p);
                return true;
            }
        }
        for (Participant p : mBccList) {
            if (p.getEmail().equals(email)) {
                mBccList.remove(p);
                return true;
            }
        }
        return false;
    }
}
