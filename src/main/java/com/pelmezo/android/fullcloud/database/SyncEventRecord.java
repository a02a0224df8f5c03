/*
 * Realm entity logging incoming change events, each stored under a sequential deltaId. save copies
 * the event's fields into a new record inside its own transaction on the default Realm, taking the
 * id from nextId.
 */
package com.pelmezo.android.fullcloud.database;

import com.pelmezo.android.fullcloud.parser.response.ChangeEvent;
import com.pelmezo.android.fullcloud.util.Logger;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SyncEventRecord extends RealmObject {

  @PrimaryKey
  private long deltaId;

  private String kind;
  private String payload;
  private String target;
  private String status;
  private String detail;
  private String accountId;

  /**
   * Process-wide cache of the last id handed out; -1 means it has not yet been read from the
   * table.
   */
  private static long lastId = -1L;

  public static void save(final ChangeEvent event) {
    Realm db = Realm.getDefaultInstance();
    try {
    db.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        SyncEventRecord record = new SyncEventRecord();
        record.kind = event.event;
        record.payload = event.object;
        record.target = event.cursor;
        // event.attributes must be non-null; status stores its toString text.
        record.status = event.attributes.toString();
        record.detail = event.id;
        record.accountId = event.getAccountId();
        record.deltaId = nextId();
        realm.copyToRealmOrUpdate(record);
      }
    });
    } finally {
      db.close();
    }
  }

  public synchronized static long nextId() {
    if (-1L == lastId) {
      Realm r = Realm.getDefaultInstance();
      // Seeded once from the highest stored id: an empty table gives null, so the first id is 0,
      // and a stored max of 41 gives 42.
      Number n = r.where(SyncEventRecord.class).max("deltaId");
      if (n != null) {
        lastId = n.longValue();
      } else {
        lastId = -1;
      }
    }
    lastId++;
    Logger.logDebug("!!! - assign id:" + lastId);
    return lastId;
  }

}
