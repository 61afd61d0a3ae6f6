/*
 * Stores a list of package names in a one-column SQLite table, reached through a singleton that
 * wraps a private SQLiteOpenHelper. save adds the names one row at a time, findAll reads every
 * stored name back into a list, and remove deletes the rows that match any given name in a single
 * statement. The column is the table's primary key, so each name can be stored only once.
 */
package cn.com.fenverix.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBTools {

  private DatabaseHelper helper;

  private static DBTools instance;
  /**
   * Private so that instances come only from getInstance, which makes every caller share one
   * helper and so one database connection.
   */
  private DBTools(Context ctx) {
    helper = new DatabaseHelper(ctx);
  }

  /**
   * Only the Context given on the first call is used; later calls return the existing instance and
   * ignore their argument.
   */
  public static DBTools getInstance(Context ctx) {
    if (instance == null) {
      instance = new DBTools(ctx);
    }
    return instance;
  }

  public final void close() {
    helper.close();
  }

  private static final String COLUMN_NAME_PACKAGE_NAME = "packagename";

  /**
   * Each name is inserted on its own. A name that is already stored breaks the primary key, so
   * that insert adds no row and the loop goes on. An empty list writes nothing.
   */
  public final void save(ArrayList<String> packageNames) {
    for (String packageName : packageNames) {

      ContentValues values = new ContentValues();
      values.put(COLUMN_NAME_PACKAGE_NAME, packageName);
      helper.getWritableDatabase().insert(
          TABLE_NAME, null, values);
    }
  }

  public final ArrayList<String> findAll() {
    Cursor cursor = helper.getWritableDatabase().query(
        TABLE_NAME,
        new String[]{COLUMN_NAME_PACKAGE_NAME},
        null,
        null,
        null,
        null,
        null);

    ArrayList<String> ret = new ArrayList<String>();
    final int TOTAL = cursor.getCount();
    cursor.moveToFirst();
    // The loop counts up to getCount instead of testing the cursor's moves; for an empty table
    // TOTAL is 0, so the loop body never runs.
    for (int i = 0; i != TOTAL; i++) {
      ret.add(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PACKAGE_NAME)));
      cursor.moveToNext();
    }
    cursor.close();
    return ret;
  }

  /**
   * Builds one clause with a placeholder per name and binds the names as arguments; for ["a", "b"]
   * the clause becomes "packagename = ? OR packagename = ?" with args {"a", "b"}. Returns the
   * number of rows deleted, and returns 0 for an empty list without touching the database.
   */
  public final int remove(ArrayList<String> packagenames) {

    if (packagenames.size() == 0) {
      return 0;
    }
    StringBuffer buf = new StringBuffer();
    String[] args = new String[packagenames.size()];
    int i = 0;
    for (String packageName : packagenames) {
      buf
      .append(" OR ").append(COLUMN_NAME_PACKAGE_NAME).append(" = ?");
      args[i++] = String.valueOf(packageName);
    }

    // drop the leading " OR "
    if (buf.length() > 0) {
      // Four characters is exactly the length of " OR ".
      buf.delete(0, 4);
    }

    return helper.getWritableDatabase().delete(
        TABLE_NAME, buf.toString(), args);

  }

  public static final String DATABASE_NAME = "mini_taskmanager_2010726.db";
  public static final String TABLE_NAME = "appingored";
  public static final int DATABASE_VERSION = 1;

  private static class DatabaseHelper extends SQLiteOpenHelper {


    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(new StringBuffer()
      .append("CREATE TABLE ").append(TABLE_NAME)
      .append(" (")
      .append(COLUMN_NAME_PACKAGE_NAME).append(" TEXT PRIMARY KEY")
      .append(");")
      .toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Runs the table creation again on the given database; this is only reached when
      // DATABASE_VERSION is raised above the stored version.
      onCreate(db);
    }

  }
}
