// Stand-in for the vendored Countly analytics SDK: counts events per key and sends nothing.
package cr.didi.didi.util.ly.count.android.api;

import java.util.HashMap;
import java.util.Map;

public class Countly {
    private static final Countly sInstance = new Countly();

    private final Map<String, Integer> mEventCounts = new HashMap<>();

    public static Countly sharedInstance() {
        return sInstance;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Only adds to a local tally; Countly's SDK queues the event for its server.
     */
    public synchronized void recordEvent(String key, int count) {
        Integer current = mEventCounts.get(key);
        mEventCounts.put(key, (current == null ? 0 : current) + count);
    }

    public synchronized int getEventCount(String key) {
        Integer count = mEventCounts.get(key);
        return count == null ? 0 : count;
    }
}
