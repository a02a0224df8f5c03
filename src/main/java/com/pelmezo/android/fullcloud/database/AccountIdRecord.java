/*
 * Realm entity holding a display name per account id, keyed by accountId.
 */
package com.pelmezo.android.fullcloud.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AccountIdRecord extends RealmObject {
	@PrimaryKey
	private String accountId;
	private String name;

	public AccountIdRecord() {
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Reads the stored field name, which Realm queries must use, not displayName.
	 */
	public String getDisplayName() {
		return name;
	}

	public void setDisplayName(String name) {
		this.name = name;
	}
}
