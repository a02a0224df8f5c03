/*
 * Realm entity for a mail label keyed by its id, with converters to and from the Label model.
 * fromLabel copies the label's fields, marks it default when Label.isSystemFolder accepts its
 * name, and upserts it into the given Realm; toLabel rebuilds a Label from the stored strings.
 */
package com.pelmezo.android.fullcloud.database;

import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TagRecord extends RealmObject {
    @PrimaryKey
    private String id;
    private String name;
    private String displayName;
    private String object;
    private String accountId;
    /**
     * Computed from the name at save time and read back through isDefault.
     */
    private boolean defaultFlag;

    /**
     * Needs an open write transaction; an existing row with the same id is overwritten field by
     * field, and the unmanaged instance is returned rather than Realm's managed copy.
     */
    public static TagRecord fromLabel(Label label, Realm realm) {
        Logger.logDebug("new tag inserted!!! - displayName: "+label.mDisplayName);
        String accountId = label.mAccountId;
        String object = label.mObject;

        TagRecord tagRecord = new TagRecord();
        tagRecord.setId(label.mId);
        tagRecord.setName(label.mName);
        tagRecord.setDisplayName(label.mDisplayName);
        tagRecord.setObject(object);
        tagRecord.setDefaultFlag(Label.isSystemFolder(label.mName));
        tagRecord.setAccountId(accountId);
        realm.copyToRealmOrUpdate(tagRecord);

        Logger.logDebug("update tag: "+label.mObject+": "+label.mDisplayName +
                " || account ID = "+label.mAccountId);
        return tagRecord;
    }

    public TagRecord() {

    }

    /**
     * defaultFlag is not passed on; the Label constructor receives name, id, display name, object
     * and account id in that order.
     */
    public static Label toLabel(TagRecord tagRecord) {
        return new Label(tagRecord.getName(), tagRecord.getId(),
                tagRecord.getDisplayName(), tagRecord.getObject(),
                tagRecord.getAccountId());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public boolean isDefault() {
        return defaultFlag;
    }


}
