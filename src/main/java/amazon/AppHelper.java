/*
 * Holds, as static state, the Cognito user pool and the signed-in user's data. init builds the
 * pool once for the current realm, which it reads from the user settings database. Three parallel
 * selectors pick the pool id, client id and client secret for that realm. reinit clears all cached
 * user state and builds the pool again, which a realm change requires. Other screens get and set
 * the session, user name, device and email-verified flag through the static accessors, and
 * formatException shortens service errors for display.
 */
package amazon;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.regions.Regions;

public class AppHelper {
    private static final String TAG = "AppHelper";

    // Cognito user pools, one per realm
    static String userPoolId_pub = "YOUR_PUB_USER_POOL_ID";
    static String clientId_pub = "YOUR_PUB_APP_CLIENT_ID";
    static String clientSecret_pub = "YOUR_PUB_APP_CLIENT_SECRET";

    static String userPoolId_crest = "YOUR_CREST_USER_POOL_ID";
    static String clientId_crest = "YOUR_CREST_APP_CLIENT_ID";
    static String clientSecret_crest = "YOUR_CREST_APP_CLIENT_SECRET";

    static String userPoolId_dev = "YOUR_DEV_USER_POOL_ID";
    static String clientId_dev = "YOUR_DEV_APP_CLIENT_ID";
    static String clientSecret_dev = "YOUR_DEV_APP_CLIENT_SECRET";

    static String userPoolId_biz = "YOUR_BIZ_USER_POOL_ID";
    static String clientId_biz = "YOUR_BIZ_APP_CLIENT_ID";
    static String clientSecret_biz = "YOUR_BIZ_APP_CLIENT_SECRET";

    // Passwords that unlock a change of the upload destination (realm)
    public static String realm_bitskey_pwd = "YOUR_BITSKEY_REALM_PASSWORD";
    public static String realm_pub_pwd = "YOUR_PUB_REALM_PASSWORD";
    public static String realm_dev_pwd = "YOUR_DEV_REALM_PASSWORD";
    public static String realm_crest_pwd = "YOUR_CREST_REALM_PASSWORD";
    public static String realm_biz_pwd = "YOUR_BIZ_REALM_PASSWORD";

    /**
     * All four realms' pools are looked up in this one region.
     */
    private static Regions cognitoRegion = Regions.AP_NORTHEAST_1;

    /**
     * This is the realm used when the database holds none. "dev" is also what the selectors fall
     * back to for a null or unknown realm.
     */
    private static String realm = "dev";

    private static CognitoUserPool userPool = null;
    private static CognitoUserSession currSession = null;
    private static CognitoUserDetails userDetails = null;
    private static CognitoDevice newDevice = null;
    private static String user = null;
    private static boolean emailVerified = false;

    /**
     * Returns at once when a pool already exists, so a newly stored realm takes effect only after
     * reinit or clearPool.
     */
    public static void init(Context context) {
        if (userPool != null) {
            return;
        }

        // The realm chosen on ChangeUploadDestination is kept in the user settings database
        UserPreferences userPreferences = UserPreferences.getInstance();
        userPreferences.initDb(context);
        String storedRealm = userPreferences.getRealm();
        // A null or empty stored value keeps the realm already in the field, including one set by
        // setRealm before the first init.
        if (storedRealm != null && storedRealm.length() > 0) {
            realm = storedRealm;
        }
        Log.d(TAG, "Realm " + realm);

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // All three values are read from the same realm field at this moment, so they always
        // belong to one pool.
        userPool = new CognitoUserPool(context, getUserPoolId(), getClientId(), getClientSecret(),
                clientConfiguration, cognitoRegion);
    }

    /**
     * userPool must be nulled before init is called, otherwise init would return early and keep
     * the old realm's pool.
     */
    public static void reinit(Context context) {
        currSession = null;
        userDetails = null;
        newDevice = null;
        user = null;
        emailVerified = false;
        userPool = null;
        init(context);
    }

    public static CognitoUserPool getPool() {
        return userPool;
    }

    /**
     * Unlike reinit, this keeps the session, user, device and email flag; the next init builds a
     * new pool for the current realm.
     */
    public static void clearPool() {
        userPool = null;
    }

    public static String getRealm() {
        return realm;
    }

    /**
     * Only the field changes: nothing is written to the database, and an existing pool keeps its
     * old realm until reinit.
     */
    public static void setRealm(String newRealm) {
        realm = newRealm;
    }

    public static Regions getRegion() {
        return cognitoRegion;
    }

    /**
     * A null realm gives dev. "pub", "dev", "crest" and "biz" match ignoring case, and anything
     * else gives dev, so "Crest" picks the crest pool and "test" the dev pool. getClientId and
     * getClientSecret repeat this order, so a new realm must be added to all three.
     */
    static String getUserPoolId() {
        return realm == null ? userPoolId_dev :
                (realm.equalsIgnoreCase("pub")) ? userPoolId_pub
                        : (realm.equalsIgnoreCase("dev")) ? userPoolId_dev
                        : (realm.equalsIgnoreCase("crest")) ? userPoolId_crest
                        : (realm.equalsIgnoreCase("biz")) ? userPoolId_biz
                        : userPoolId_dev
                ;
    }

    static String getClientId() {
        return realm == null ? clientId_dev :
                (realm.equalsIgnoreCase("pub")) ? clientId_pub
                        : (realm.equalsIgnoreCase("dev")) ? clientId_dev
                        : (realm.equalsIgnoreCase("crest")) ? clientId_crest
                        : (realm.equalsIgnoreCase("biz")) ? clientId_biz
                        : clientId_dev
                ;
    }

    static String getClientSecret() {
        return realm == null ? clientSecret_dev :
                (realm.equalsIgnoreCase("pub")) ? clientSecret_pub
                        : (realm.equalsIgnoreCase("dev")) ? clientSecret_dev
                        : (realm.equalsIgnoreCase("crest")) ? clientSecret_crest
                        : (realm.equalsIgnoreCase("biz")) ? clientSecret_biz
                        : clientSecret_dev
                ;
    }

    public static void setCurrSession(CognitoUserSession session) {
        currSession = session;
    }

    public static CognitoUserSession getCurrSession() {
        return currSession;
    }

    public static void setUser(String newUser) {
        user = newUser;
    }

    public static String getCurrUser() {
        return user;
    }

    public static void setUserDetails(CognitoUserDetails details) {
        userDetails = details;
    }

    public static boolean isEmailVerified() {
        return emailVerified;
    }

    public static void setEmailVerified(boolean verified) {
        emailVerified = verified;
    }

    public static void newDevice(CognitoDevice device) {
        newDevice = device;
    }

    public static CognitoDevice getNewDevice() {
        return newDevice;
    }

    /**
     * Returns "Internal Error" when the message is null or empty. Otherwise it returns the trimmed
     * text before the first "(". For example, "User does not exist. (Service: X; Status Code:
     * 400)" gives "User does not exist.", while "  (x" leaves an empty first part and so also
     * gives "Internal Error".
     */
    public static String formatException(Exception exception) {
        String formattedString = "Internal Error";
        Log.d(TAG, " -- Error: " + exception.toString());

        String temp = exception.getMessage();
        if (temp != null && temp.length() > 0) {
            // The service appends "(Service: ...; Status Code: ...)" to its message
            String firstPart = temp.split("\\(")[0].trim();
            if (firstPart.length() > 0) {
                formattedString = firstPart;
            }
        }
        return formattedString;
    }
}
