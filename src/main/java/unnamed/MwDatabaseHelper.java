/*
 * Keeps messages and their matches in a local SQLite store, shared through one process-wide
 * instance. Callers check hasMessage before reading with getMatches. A message is written with
 * saveMessage before its matches with saveMatches, because each match row refers to a message id.
 * Each write runs inside a transaction, and any change of schema version drops both tables, so
 * stored data is lost.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;

import java.util.ArrayList;
import java.util.List;

public class MwDatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "idtm_mw_storage_dbase";
  private static final int DATABASE_VERSION = 3;
  /**
   * Created lazily by getInstance; the method is synchronized so two threads cannot build separate
   * helpers.
   */
  private static MwDatabaseHelper instance;

  public static synchronized MwDatabaseHelper getInstance(Context context) {
    if (instance == null) {
      instance = new MwDatabaseHelper(context);
    }
    return instance;
  }

  private MwDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }


  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      db.beginTransaction();
      MwDatabaseHelper.createTables(db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    //Drop old tables
    try {
      db.beginTransaction();

      // A version change discards all stored messages and matches instead of migrating them.
      // onCreate and this path both use createTables, so the resulting schema is the same.
      db.execSQL("DROP TABLE IF EXISTS messages");
      db.execSQL("DROP TABLE IF EXISTS mw_matches");

      //Re-create tables
      MwDatabaseHelper.createTables(db);

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public final boolean clearAll() {
    boolean ok = true;
    SQLiteDatabase db = getWritableDatabase();
    try {
      db.beginTransaction();
      String tableName = "mw_matches";
      // Matches are deleted before messages, so no match row points at a removed message inside
      // the transaction.
      String sql = "delete from " + tableName;
      db.execSQL(sql);

      tableName = "messages";
      sql = "delete from " + tableName;
      db.execSQL(sql);

      db.setTransactionSuccessful();
    } catch (SQLException ex) {
      // setTransactionSuccessful was skipped, so endTransaction rolls back and both tables keep
      // their rows.
      ok = false;
    } finally {
      db.endTransaction();
    }

    return ok;
  }

  public final ArrayList<MWMatch> getMatches(MWMessage message) {
    SQLiteDatabase db = getWritableDatabase();
    String query = "SELECT * FROM mw_matches WHERE message_id=?";
    Cursor c = db.rawQuery(query, new String[] { message.id });

    ArrayList<MWMatch> result = new ArrayList<>();
    // Rows come back in no defined order. An unknown id gives an empty list, never null.
    while (c.moveToNext()) {
      String messageId = c.getString(c.getColumnIndex("message_id"));
      int start = c.getInt(c.getColumnIndex("start"));
      int end = c.getInt(c.getColumnIndex("end"));
      String match = c.getString(c.getColumnIndex("match"));
      String appDescriptorId = c.getString(c.getColumnIndex("appdescriptor"));
      result.add(new MWMatch(messageId, match, start, end, appDescriptorId));
    }

    c.close();

    return result;
  }

  public final boolean hasMessage(MWMessage message) {
    SQLiteDatabase db = getWritableDatabase();
    Cursor c = db.query(
        "messages", null, "id=?",
        new String[] { message.id }, null, null, null
    );

    boolean result = c.getCount() > 0;
    c.close();

    return result;
  }

  public final boolean saveMessage(MWMessage message) {
    boolean ok = true;
    SQLiteDatabase db = getWritableDatabase();
    try {
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put("id", message.id);
      values.put("conversation_id", message.conversationId);
      values.put("user_id", message.userId);
      values.put("createdon", message.createdOn);
      values.put("body", message.body);

      long ret = db.insert("messages", null, values);
      // A failed insert is reported only through the return value; the transaction is still marked
      // successful.
      if (ret == -1) {
        ok = false;
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return ok;
  }

  public final boolean saveMatches(List<MWMatch> matches) {
    boolean ok = true;

    SQLiteDatabase db = getWritableDatabase();
    try {
      db.beginTransaction();

      for (MWMatch match : matches) {
        ContentValues values = new ContentValues();
        values.put("message_id", match.messageId);
        values.put("start", match.start);
        values.put("end", match.end);
        values.put("match", match.match);
        values.put("appdescriptor", match.appDescriptor);

        long ret = db.insert("mw_matches", null, values);
        if (ret == -1) {
          ok = false;
          // Stops at the first failed insert. Rows inserted before it are still committed, because
          // setTransactionSuccessful runs either way.
          break;
        }
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return ok;
  }

  private static void createTables(SQLiteDatabase db) {
    // id is declared UNIQUE ON CONFLICT REPLACE, so saving a message whose id already exists
    // overwrites that row instead of failing.
    String sql = "CREATE TABLE messages (id TEXT NOT NULL, conversation_id TEXT NOT NULL, user_id TEXT NOT NULL, createdon INTEGER NOT NULL, body TEXT NOT NULL, PRIMARY KEY (id), UNIQUE (id) ON CONFLICT REPLACE);";
    db.execSQL(sql);

    // The key is (message_id, start), so two matches of one message cannot start at the same
    // offset. For example, saving a second match at start 5 for message m1 replaces the first one.
    sql = "CREATE TABLE mw_matches (message_id TEXT NOT NULL, match TEXT NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, appdescriptor TEXT NOT NULL, PRIMARY KEY (message_id, start), FOREIGN KEY (message_id) REFERENCES messages (id), UNIQUE (message_id, start) ON CONFLICT REPLACE);";
    db.execSQL(sql);
  }
}
