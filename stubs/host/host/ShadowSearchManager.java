package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the device's search service, which Robolectric (the Android host here) answers with null: a
 * SearchView then has nothing to launch. As on a device, the SearchableInfo is built by the framework's own
 * SearchableInfo from the activity's android.app.searchable meta-data; null for an activity without it.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(SearchManager.class)
public class ShadowSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        // Reads the meta-data in this process with the application context on each call, where a
        // device asks the system search service over IPC.
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo activity;
        try {
            activity = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        XmlResourceParser xml = activity.loadXmlMetaData(packageManager, "android.app.searchable");
        if (xml == null) {
            return null;
        }
        try {
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, component));
        } finally {
            xml.close();
        }
    }
}
