/*
 * Realm entity holding an account's name and email; it declares no primary key, so Realm never
 * merges two rows with equal values.
 */
package com.pelmezo.android.fullcloud.database;

import io.realm.RealmObject;

public class AccountRecord extends RealmObject {
	private String name;
	private String email;

	public AccountRecord() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
