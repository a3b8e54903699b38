/*
 * A single shared instance fronts the realm setting kept in the user settings database. initDb
 * must run before setRealm or getRealm, which go straight to the SQLController.
 */
package amazon;

import android.content.Context;
import android.util.Log;

import db.SQLController;

public class UserPreferences {
    private static UserPreferences userPreferences = null;
    private SQLController sqlController = null;

    public static UserPreferences getInstance() {
        if (userPreferences == null) {
            userPreferences = new UserPreferences();
        }
        return userPreferences;
    }

    public void initDb(Context context) {
        // Each call replaces the controller with a new one.
        sqlController = new SQLController(context);
        // If opening fails, the error is only logged and initDb returns normally.
        try {
            sqlController.open();
        } catch (Exception e) {
            Log.d("UserPreferences", "Unable to open the user settings database");
            e.printStackTrace();
        }
    }

    public void setRealm(String realm) {
        sqlController.addRealm(realm);
    }

    public String getRealm() {
        return sqlController.getRealm();
    }
}
