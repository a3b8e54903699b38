/*
 * Wraps the settings database to store and read the realm string under the key "realm". open()
 * must be called before addRealm or getRealm, since both use the database handle it sets.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class SQLController {
    private Context context;
    private DataBaseHandler dataBaseHandler;
    private SQLiteDatabase sqLiteDatabase;


    public SQLController(Context context) {
        this.context = context;
        dataBaseHandler = new DataBaseHandler(this.context);
    }

    public SQLController open() throws SQLException {
        sqLiteDatabase = dataBaseHandler.getWritableDatabase();
        return this;
    }

    public void close() {

        dataBaseHandler.close();
    }

    public void addRealm(String realm) {


        ContentValues contentValues = new ContentValues();
        contentValues.put(DataBaseHandler.COLUMN_KEY, "realm");
        contentValues.put(DataBaseHandler.COLUMN_VALUE, realm);

        // Because column_key is unique with REPLACE, a second call replaces the stored realm
        // rather than adding a row.
        sqLiteDatabase.insert(DataBaseHandler.USER_SETTINGS, null, contentValues);

    }

    public String getRealm() {
        String realm = null;

        String selectQuery = "SELECT * FROM " + DataBaseHandler.USER_SETTINGS;
        // Scans the rows and returns the value of the first one whose key equals "realm", ignoring
        // case; it returns null for an empty table or when no key matches.
        Cursor c = sqLiteDatabase.rawQuery(selectQuery, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Index 0 is the key and index 1 the value, following the column order in the
                    // CREATE TABLE statement.
                    if (c.getString(0).equalsIgnoreCase("realm")) {
                        realm = c.getString(1);
                        break;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return realm;
    }

}
