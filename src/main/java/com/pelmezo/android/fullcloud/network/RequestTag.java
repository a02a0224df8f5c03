/*
 * Value object used as a key: two tags match when list type, request type and account id are all
 * equal, with null matching null through TextUtils.equals.
 */
package com.pelmezo.android.fullcloud.network;

import android.text.TextUtils;

/**
 * Names a sync request by list, kind and account, so one already under way is not sent twice.
 */
public final class RequestTag {
	final String mListType;
	final String mRequestType;
	final String mAccountId;

	public RequestTag(String listType, String requestType, String accountId) {
		mListType = listType;
		mRequestType = requestType;
		mAccountId = accountId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RequestTag)) {
			return false;
		}
		RequestTag other = (RequestTag) o;
		return TextUtils.equals(mListType, other.mListType) && TextUtils.equals(mRequestType, other.mRequestType)
				&& TextUtils.equals(mAccountId, other.mAccountId);
	}

	@Override
	public int hashCode() {
		// Joining the three fields with "|" gives equal tags equal strings and so equal hashes;
		// ("a", null, "b") becomes "a|null|b".
		return (mListType + "|" + mRequestType + "|" + mAccountId).hashCode();
	}
}
