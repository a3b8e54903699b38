/*
 * Creates the SQLite database for user settings, which holds one key/value table. The UNIQUE
 * constraint with ON CONFLICT REPLACE makes an insert for an existing key overwrite the old row,
 * so each key keeps at most one value. When the version changes, the table is dropped and rebuilt,
 * and stored settings are lost.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHandler extends SQLiteOpenHelper {

    public static final String DATABASE_USER_SETTINGS = "database_user_settings";
    // Database Version
    public static final int DATABASE_VERSION = 1;
    // Table column names
    public static final String COLUMN_KEY = "column_key";
    public static final String COLUMN_VALUE = "column_value";
    public static final String USER_SETTINGS = "user_settings";
    /**
     * The literal table and column names here must match USER_SETTINGS, COLUMN_KEY and
     * COLUMN_VALUE, which SQLController uses for inserts.
     */
    private static final String CREATE_TABLE_REALM = "CREATE TABLE user_settings(" +
            "column_key TEXT,"
            + "column_value TEXT , UNIQUE(column_key) ON CONFLICT REPLACE);";


    public DataBaseHandler(Context context) {

        super(context, DATABASE_USER_SETTINGS, null, DATABASE_VERSION);
    }

    // creating required tables
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_REALM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS user_settings");
        // create tables again
        onCreate(db);

    }
}
