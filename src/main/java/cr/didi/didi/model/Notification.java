/*
 * Holds one notification setting read from JSON: an optional name that stays null when absent, a
 * required id under item.$oid, and an enabled flag that setEnabled can change later.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private String mName;
    private String mId;
    private boolean mEnabled;

    public Notification(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("name")) {
            this.mName = jsonObject.getString("name");
        }

        // Only the exact status string enabled counts as on; any other value, such as disabled or
        // Enabled, gives false.
        this.mEnabled = jsonObject.getString("status").equals("enabled");

        this.mId = jsonObject.getJSONObject("item").getString("$oid");
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
