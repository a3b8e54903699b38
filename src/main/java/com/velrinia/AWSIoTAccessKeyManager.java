/*
 * Holds one shared set of credential strings (access key, secret key, session token) and realm
 * values, created once under a lock. Access through the accessor methods is synchronized on the
 * instance. The fields are also public, so direct writes skip that lock.
 */
package com.velrinia;

import amazon.AppHelper;

public class AWSIoTAccessKeyManager  {
    private static AWSIoTAccessKeyManager sharedInstance = null;
    private static final Object mutex = new Object();



    public String accessKey = null;
    public String secretKey= null;
    public String sessionToken = null;
    public String defaultRealm = null;
    public String realm = null;

    /**
     * The mutex makes sure only one instance is created when threads race. The first call sets the
     * keys, token and realm to empty strings, while defaultRealm stays null.
     */
    static public AWSIoTAccessKeyManager getInstance()
    {
        synchronized (mutex) {
            if (sharedInstance == null){
                sharedInstance = new AWSIoTAccessKeyManager();

                sharedInstance.accessKey = "";
                sharedInstance.secretKey = "";
                sharedInstance.sessionToken = "";
                sharedInstance.realm = "";
            }
        }
        return sharedInstance;
    }



    public synchronized String  getAccessKey()
    {
        return accessKey;
    }
    public synchronized void setAccessKey(String ak)
    {
        accessKey = ak;
    }

    public synchronized String getSecretKey()
    {
        return secretKey;
    }
    public synchronized void setSecretKey(String sk)
    {
        secretKey = sk;
    }

    public synchronized String getSessionToken()
    {
        return sessionToken;
    }
    public synchronized void setSessionToken(String st)
    {
        sessionToken = st;
    }

    public synchronized String getDefaultRealm()
    {
        return defaultRealm;
    }
    public synchronized void setDefaultRealm(String m)
    {
        defaultRealm = m;
    }

    /**
     * Returns the user id of AppHelper's current user-pool user, not an identity-pool id.
     */
    public synchronized String getCognitoId()
    {
        return AppHelper.getPool().getUser().getUserId();
    }




};
