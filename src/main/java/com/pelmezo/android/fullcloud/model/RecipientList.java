/*
 * Holds the from, to, cc and bcc contacts of one message. Constructors either copy given lists or
 * use the current session's account as the sender, optionally with one To recipient; the Parcel
 * methods move the four lists in that order. The query methods dedupe by email address, keeping
 * the first occurrence in from, to, cc, bcc order. moveParticipant shifts an address between
 * recipient kinds, and equals compares the four lists pairwise through ContactListComparator.
 */
package com.pelmezo.android.fullcloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.util.ContactListComparator;
import com.pelmezo.android.fullcloud.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecipientList implements Parcelable {

  public final List<Contact> mFromList = new ArrayList<>();
  public final List<Contact> mToList = new ArrayList<>();
  public final List<Contact> mCcList = new ArrayList<>();

  public final List<Contact> mBccList = new ArrayList<>();

  /**
   * Null or empty arguments leave the matching list empty rather than null, so later methods can
   * iterate all four lists without checks.
   */
  public RecipientList(List<Contact> fromList, List<Contact> toList, List<Contact> ccList,
      List<Contact> bccList) {
    if (null != fromList && !fromList.isEmpty()) {
      mFromList.addAll(fromList);
    }

    if (null != toList && !toList.isEmpty()) {
      mToList.addAll(toList);
    }

    if (null != ccList && !ccList.isEmpty()) {
      mCcList.addAll(ccList);
    }

    if (null != bccList && !bccList.isEmpty()) {
      mBccList.addAll(bccList);
    }
  }

  public RecipientList() {
    // Needs a current user in Session; the sender is built from that account's address and the
    // user's name.
    UserSession userSession = Session.getInstance().getCurrentUser();
    Contact sender = Contact.ofContact(userSession.mAccount.mEmailAddress, userSession.mUser.mName);
    mFromList.add(sender);
  }

  public RecipientList(Contact party) {
    UserSession userSession = Session.getInstance().getCurrentUser();

    // Current user as the sender
    Contact sender = Contact.ofContact(userSession.mAccount.mEmailAddress, userSession.mUser.mName);
    mFromList.add(sender);

    // Party as the recipient
    mToList.add(party);
  }

  public RecipientList(Parcel in) {
    // Read order must stay from, to, cc, bcc to match writeToParcel.
    in.readTypedList(mFromList, Contact.CREATOR);
    in.readTypedList(mToList, Contact.CREATOR);
    in.readTypedList(mCcList, Contact.CREATOR);
    in.readTypedList(mBccList, Contact.CREATOR);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(mFromList);
    dest.writeTypedList(mToList);
    dest.writeTypedList(mCcList);
    dest.writeTypedList(mBccList);
  }

  public static final Creator<RecipientList> CREATOR = new Creator<RecipientList>() {
    public RecipientList createFromParcel(Parcel source) {
      return new RecipientList(source);
    }

    public RecipientList[] newArray(int size) {
      return new RecipientList[size];
    }
  };

  @Override
  public boolean equals(Object o) {

    // Returns at the first list that differs, logging which one; anything that is not a
    // RecipientList is unequal.
    if (o instanceof RecipientList) {
      RecipientList that = (RecipientList) o;

      if (!ContactListComparator.sameContacts(mFromList, that.mFromList)) {
        Logger.logDebug("from list updated!");
        return false;
      }

      if (!ContactListComparator.sameContacts(mToList, that.mToList)) {
        Logger.logDebug("to list updated!");
        return false;
      }

      if (!ContactListComparator.sameContacts(mCcList, that.mCcList)) {
        Logger.logDebug("cc list updated!");
        return false;
      }

      if (!ContactListComparator.sameContacts(mBccList, that.mBccList)) {
        Logger.logDebug("bcc list updated!");
        return false;
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * Calculate the recipient list base on the parties indicated in the message
   */
  public final List<Contact> getUniqueParticipants() {
    // Example: from A, to B and A, cc C gives A, B, C, since the sender's address is already taken
    // when A appears again in To.
    List<Contact> participants = new ArrayList<>();
    Set<String> addresses = new HashSet<>();

    // from
    for (Contact contact : mFromList) {
      if (addresses.add(contact.mEmail)) {
        participants.add(contact);
      }
    }

    // recipients
    for (Contact recipient : getAllRecipients()) {
      if (addresses.add(recipient.mEmail)) {
        participants.add(recipient);
      }
    }

    return participants;
  }

  public final static List<Contact> excludeParticipant(Contact recipient,
      List<Contact> participants) {
    List<Contact> result = new ArrayList<>();

    // Drops every contact whose email equals the recipient's, not just the first; the input list
    // is left unchanged.
    for (Contact contact : participants) {
      if (!TextUtils.equals(contact.mEmail, recipient.mEmail)) {
        result.add(contact);
      }
    }

    return result;
  }

  public final Contact getFirstRecipient() {
    // Lookup order is To, then Cc, then Bcc; null when all three are empty.
    if (!mToList.isEmpty()) {
      return mToList.get(0);
    } else if (!mCcList.isEmpty()) {
      return mCcList.get(0);
    } else if (!mBccList.isEmpty()) {
      return mBccList.get(0);
    }

    return null;
  }

  public final List<Contact> getAllRecipients() {
    List<Contact> recipients = new ArrayList<>();
    Set<String> addresses = new HashSet<>();

    // A contact in both To and Cc is kept once, as a To entry, because the address set already
    // holds it.
    for (Contact contact : mToList) {
      if (addresses.add(contact.mEmail)) {
        recipients.add(contact);
      }
    }

    for (Contact contact : mCcList) {
      if (addresses.add(contact.mEmail)) {
        recipients.add(contact);
      }
    }

    for (Contact contact : mBccList) {
      if (addresses.add(contact.mEmail)) {
        recipients.add(contact);
      }
    }

    return recipients;
  }

  public final boolean containsEmail(String address) {
    // Checks only To, Cc and Bcc; an address found only among the senders returns false.
    for (Contact contact : getAllRecipients()) {
      if (TextUtils.equals(address, contact.mEmail)) {
        return true;
      }
    }

    return false;
  }

  public final boolean containsInTo(String address) {
    for (Contact contact : mToList) {
      if (TextUtils.equals(address, contact.mEmail)) {
        return true;
      }
    }

    return false;
  }

  public final void moveParticipant(String address, int targetType) {
    Contact participant = null;

    // Each list other than the target loses its first match; the break right after remove ends the
    // loop before the iterator can touch the changed list.
    if (TypedParticipant.TYPE_TO != targetType) {
      for (Contact recipient : mToList) {
        if (recipient.mEmail.equals(address)) {
          participant = recipient;
          mToList.remove(recipient);
          break;
        }
      }
    }

    if (TypedParticipant.TYPE_CC != targetType) {
      for (Contact recipient : mCcList) {
        if (recipient.mEmail.equals(address)) {
          participant = recipient;
          mCcList.remove(recipient);
          break;
        }
      }
    }

    if (TypedParticipant.TYPE_BCC != targetType) {
      for (Contact recipient : mBccList) {
        if (recipient.mEmail.equals(address)) {
          participant = recipient;
          mBccList.remove(recipient);
          break;
        }
      }
    }

    // If the address was in several lists, the contact from the last one scanned (Bcc over Cc over
    // To) is appended to the target. For TYPE_FROM or an unknown type, the address is removed from
    // all three lists and added nowhere.
    if (null != participant) {
      switch (targetType) {
        case TypedParticipant.TYPE_TO:
          mToList.add(participant);
          break;

        case TypedParticipant.TYPE_CC:
          mCcList.add(participant);
          break;

        case TypedParticipant.TYPE_BCC:
          mBccList.add(participant);
          break;
        default:
          break;
      }
    } else {
      Logger.logDebug("can't find the matched participant");
    }
  }
}
