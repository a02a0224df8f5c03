/*
 * Realm migration that upgrades the stored schema one version at a time, up to version 17. Each
 * block handles the step into one version, guards its addField with hasField so an already present
 * field does not fail, and bumps oldVersion so the next block runs in the same call. newVersion is
 * only logged.
 */
package com.pelmezo.android.fullcloud.database;

import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public final class SchemaMigration implements RealmMigration {

	@Override
	public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
		RealmSchema schema = realm.getSchema();
    Logger.logDebug("migrate!!! - oldVersion: " + oldVersion + ", newVersion: " + newVersion);
		// Blocks chain: starting from oldVersion 12 this block runs, oldVersion becomes 13, and
		// the checks for 14 through 17 then also match; starting from 14, the first two are
		// skipped.
		if (13 == oldVersion + 1) {

			// add avatarUrl field for contact
			if (!schema.get("ContactRecord").hasField("avatarUrl")) {
				schema.get("ContactRecord").addField("avatarUrl", String.class);
			}

			oldVersion++;
		}

		if (14 == oldVersion + 1) {

			// add contactId for contact
			if (!schema.get("ContactRecord").hasField("contactId")) {
				schema.get("ContactRecord").addField("contactId", String.class);
			}

			oldVersion++;
		}

		if (15 == oldVersion + 1) {
			// add json list for from, to, cc, bcc in message table
			RealmObjectSchema messageSchema = schema.get("MessageRecord");
			if (!messageSchema.hasField("fromListString")) {
				messageSchema.addField("fromListString", String.class);
        Logger.logDebug("from added!!!");
      }
			if (!messageSchema.hasField("toListString")) {
				messageSchema.addField("toListString", String.class);
        Logger.logDebug("to added!!!");
      }
			if (!messageSchema.hasField("ccListString")) {
				messageSchema.addField("ccListString", String.class);
        Logger.logDebug("cc added!!!");
      }
			if (!messageSchema.hasField("bccListString")) {
				messageSchema.addField("bccListString", String.class);
        Logger.logDebug("bcc added!!!");
      }

			oldVersion++;
		}

		if (16 == oldVersion + 1) {
			// add a flag for invited contact
			if (!schema.get("ContactRecord").hasField("invited")) {
				// A REQUIRED Boolean field is stored non-null, and the transform then writes false
				// into every existing contact.
				schema.get("ContactRecord").addField("invited", Boolean.class, FieldAttribute.REQUIRED);

				schema.get("ContactRecord").transform(new RealmObjectSchema.Function() {
					@Override
					public void apply(DynamicRealmObject realmObject) {
						realmObject.setBoolean("invited", false);
					}
				});
			}

			oldVersion++;
		}

		if (17 == oldVersion + 1) {
			// Last step: oldVersion is not incremented afterwards, so any block appended after
			// this one would not see it advance.
			if (!schema.get("ThreadRecord").hasField("initialSync")) {
				schema.get("ThreadRecord").addField("initialSync", Boolean.class, FieldAttribute.REQUIRED);

				schema.get("ThreadRecord").transform(new RealmObjectSchema.Function() {
					@Override
					public void apply(DynamicRealmObject realmObject) {
						realmObject.setBoolean("initialSync", false);
					}
				});
			}
		}
	}
}
