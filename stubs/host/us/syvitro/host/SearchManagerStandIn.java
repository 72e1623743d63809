/*
 * Stands in for the device's SearchManager lookup (SearchManagerService), which Robolectric
 * answers with null: an activity's own "android.app.searchable" meta-data, else the one of the
 * activity that "android.app.default_searchable" names (activity, then application meta-data).
 * Host side only.
 */
package us.syvitro.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SearchManager.class)
public class SearchManagerStandIn extends ShadowSearchManager {

    private static final String DEFAULT = "android.app.default_searchable";
    private static final int META = PackageManager.GET_META_DATA;

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName name) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String pkg = name.getPackageName();
        try {
            // Unlike the device's search service, which only offers activities that handle
            // android.intent.action.SEARCH, this reads searchable meta-data from any named
            // activity, and from the activity it refers to, without that check.
            ActivityInfo info = pm.getActivityInfo(name, META);
            SearchableInfo own = read(context, info);
            Bundle md = info.metaData;
            String ref = md == null ? null : md.getString(DEFAULT);
            if (ref == null && (md = pm.getApplicationInfo(pkg, META).metaData) != null) {
                ref = md.getString(DEFAULT);
            }
            return own != null || ref == null ? own : read(context, pm.getActivityInfo(
                    new ComponentName(pkg, ref.startsWith(".") ? pkg + ref : ref), META));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static SearchableInfo read(Context context, ActivityInfo info) {
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context),
                ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
    }
}
