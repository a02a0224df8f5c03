/*
 * Holds the signed-in user's profile: participant and account, several tokens and platforms,
 * signature, notification level, canonical tags and a cursor for the oldest sent thread. It
 * travels between Android components as a Parcelable, with writeToParcel and the Parcel
 * constructor sharing one field order. The tag getters scan the canonical tags by fixed name, and
 * hasRequiredTags builds on three of them. Identity in equals and hashCode rests on the account id
 * alone.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.library.Util;
import com.mojing.android.R;

import java.util.ArrayList;
import java.util.List;

public class MailTimeUser implements Parcelable {

	/**
	 * Notification levels stored in mNotificationSettings; a new user defaults to
	 * ALL_NOTIFICATION.
	 */
	public static final int NO_NOTIFICATION = 0;
	public static final int IMPORTANT_NOTIFICATION = 1;
	public static final int ALL_NOTIFICATION = 2;

	public static final Creator<MailTimeUser> CREATOR = new Creator<MailTimeUser>() {

		@Override
		public MailTimeUser createFromParcel(Parcel source) {
			return new MailTimeUser(source);
		}

		@Override
		public MailTimeUser[] newArray(int size) {
			return new MailTimeUser[size];
		}

	};

	private Participant mUser;
	private Account mAccount;

	private String mMdtToken;
	private String mAccessToken;

	private String mToken;
	private String mPlatform;

	private String mOtherToken;
	private String mOtherPlatform;
	
	// the email signature of the user
	private String mSignature;

	private int mNotificationSettings = ALL_NOTIFICATION;
    // the canonical tags of this user
    private List<Tag> mCanonicalTags = new ArrayList<Tag>();
	//Cursor of the earliest sent message from the user
    private long mOldestSentThreadCursor = Util.getCurrentUnixTimeStamp();
	
	public MailTimeUser() {
		// The default signature text comes from the app's string resources, so a new user starts
		// with it instead of null.
		mSignature = Mailtime.getInstance().getString(R.string.default_signature);
	}

	/**
	 * Field initialisers run before this body, so readTypedList fills the already-created empty
	 * tag list and the current-time default of the cursor is replaced by the parcelled value; the
	 * read order must match writeToParcel.
	 */
	public MailTimeUser(Parcel source) {

		mAccessToken = source.readString();
		mAccount = source.readParcelable(Account.class.getClassLoader());
		mUser = source.readParcelable(Participant.class.getClassLoader());
		mToken = source.readString();
		mPlatform = source.readString();
		mOtherToken = source.readString();
		mOtherPlatform = source.readString();
		
		mSignature = source.readString();
		mNotificationSettings = source.readInt();
		source.readTypedList(mCanonicalTags, Tag.CREATOR);
		mOldestSentThreadCursor = source.readLong();
		mMdtToken = source.readString();
	}

    /**
     * Writes the email into the name of both the participant and the account; getUserEmail reads
     * it back from the participant name, and both objects must be set first.
     */
    public void setEmailAddress(String email) {
        mUser.setName(email);
        mAccount.setName(email);
    }
    
	public void setAccount(Account account) {
		this.mAccount = account;
	}

	public void setUser(Participant user) {
		this.mUser = user;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String mAccessToken) {
		this.mAccessToken = mAccessToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public void setPlatform(String platform) {
		this.mPlatform = platform;
	}

	public String getOtherToken() {
		return mOtherToken;
	}

	public void setOtherToken(String mOtherToken) {
		this.mOtherToken = mOtherToken;
	}

	public String getOtherPlatform() {
		return mOtherPlatform;
	}

	public void setOtherPlatform(String mOtherPlatform) {
		this.mOtherPlatform = mOtherPlatform;
	}

	public boolean isFolderAccount()
	{
        // An account counts as a folder account when its organization unit is exactly "folder".
        if ( TextUtils.equals(mAccount.getOrganizationUnit(), "folder"))
        {
            return true;
        }
        return false;
	}

    /**
     * Appends without removing duplicates; if a name repeats, the lookups below return its first
     * occurrence in list order.
     */
    public void addCanonicalTags(List<Tag> tags) {
        mCanonicalTags.addAll(tags);
    }
    public void setCanonicalTags(List<Tag> tags) {
        mCanonicalTags = tags;
    }

    /**
     * True only when the inbox, sent and trash tags are all present; the archive and all tags are
     * not required.
     */
    public boolean hasRequiredTags()
    {
        return ( (getInboxTag() != null )
                && ( getSentTag() != null )
                && (getTrashTag() != null) );
    }

    /**
     * A linear scan that returns the first tag whose name matches exactly, or null if none does;
     * the sent, inbox and all getters work the same way.
     */
    public Tag getTrashTag() {
        for ( Tag t : mCanonicalTags )
        {
            if ( TextUtils.equals(t.getName(), "trash"))
            {
                return t;
            }
        }
        return null;
    }

    public Tag getSentTag() {
        for ( Tag t : mCanonicalTags )
        {
            if ( TextUtils.equals(t.getName(), "sent"))
            {
                return t;
            }
        }
        return null;
    }

    public Tag getInboxTag() {
        for ( Tag t : mCanonicalTags )
        {
            if ( TextUtils.equals(t.getName(), "inbox"))
            {
                return t;
            }
        }
        return null;
    }

    public Tag getAllTag() {
        for ( Tag t : mCanonicalTags )
        {
            if ( TextUtils.equals(t.getName(), "all"))
            {
                return t;
            }
        }
        return null;
    }

    /**
     * Accepts either archive or all in one pass and returns whichever comes first; for a list
     * holding all and then archive, it returns all.
     */
    public Tag getArchiveTag() {
        for ( Tag t : mCanonicalTags )
        {
            if ( TextUtils.equals(t.getName(), "archive"))
            {
                return t;
            }
            if ( TextUtils.equals(t.getName(), "all"))
            {
                return t;
            }
        }
        return null;
    }

	public String getSignature() {
		return mSignature;
	}
	public void setSignature(String mSignature) {
		this.mSignature = mSignature;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the parcel layout that the Parcel constructor reads, with the mdt
		// token written last.
		dest.writeString(mAccessToken);
		dest.writeParcelable(mAccount, flags);
		dest.writeParcelable(mUser, flags);
		dest.writeString(mToken);
		dest.writeString(mPlatform);
		dest.writeString(mOtherToken);
		dest.writeString(mOtherPlatform);
		dest.writeString(mSignature);
		dest.writeInt(mNotificationSettings);
		dest.writeTypedList(mCanonicalTags);
		dest.writeLong(mOldestSentThreadCursor);
		dest.writeString(mMdtToken);
	}

	public int getNotificationSettings() {
		return mNotificationSettings;
	}

	public void setNotificationSettings(int mNotificationSettings) {
		this.mNotificationSettings = mNotificationSettings;
	}

    public String getAccountId() {
        return mAccount.getId();
    }
    public String getAccountName() { return mAccount.getEmailAddress(); }
	public String getUserName() {
		return mUser.getDisplayName();
	}

	public String getUserEmail() {
		return mUser.getName();
	}
	public Participant getUser() { return mUser; }
    public String getAccountType() { return mAccount.getOrganizationUnit();}
	public Account getAccount() { return mAccount; }

	public List<Tag> getCanonicalTags() {
        return mCanonicalTags;
    }

    /**
     * Users are equal when their account ids are equal, whatever their tokens or signatures.
     */
    @Override
	public boolean equals(Object o) {
		boolean returnValue = false;
		if (o instanceof MailTimeUser) {
			MailTimeUser comp = (MailTimeUser) o;
			returnValue = comp.getAccountId().equals(getAccountId());
		}
		return returnValue;
	}

	@Override
	public int hashCode() {
		// A missing account or id hashes to 0; equal account ids give equal hashes, which keeps
		// hashCode consistent with equals.
		String id = mAccount == null ? null : getAccountId();
		return id == null ? 0 : id.hashCode();
	}
}
