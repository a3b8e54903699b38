/*
 * Static registry of listeners keyed by string. The first listener registered under a key is kept,
 * and every characteristic read is broadcast to all listeners.
 */
package ble;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScorerBLECallbacksContainer {

    /**
     * A plain HashMap shared process-wide with no locking, so the broadcast order is unspecified.
     */
    static Map<String, PerScorerBLECallbacks> map = new HashMap<>();
    public static void AddPerScorerBLECallback(String act, PerScorerBLECallbacks perScorerBLECallbacks)
    {
        PerScorerBLECallbacks temp = map.get(act);
        // A duplicate key is ignored. For example, a second "ACTIVITY1" registration leaves the
        // first listener in place.
        if(temp == null)
        {
            map.put(act,perScorerBLECallbacks);
        }


    }

    public static PerScorerBLECallbacks GetPerScorerBLECallback(String act, PerScorerBLECallbacks perScorerBLECallbacks)
    {
        // The lookup uses only act; the second argument plays no part.
        return map.get(act);


    }


    /**
     * Every listener gets every UUID and message, and each one must filter for itself.
     */
    public static void ProcessPerScorerBLECallback(String UUID, String Message)
    {
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, PerScorerBLECallbacks> thisEntry = (Map.Entry) entries.next();
           PerScorerBLECallbacks temp = thisEntry.getValue();

            if(temp != null)
            {
                temp.processCallbacks(UUID, Message);

            }


        }

    }


}
