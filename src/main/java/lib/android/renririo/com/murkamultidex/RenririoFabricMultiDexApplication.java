/*
 * Application base class that installs the support MultiDex loader only if that library's class
 * can be found at runtime. The lookup runs once per instance, and its answer is cached in the two
 * flags so later calls return it without another lookup.
 */
package lib.android.renririo.com.murkamultidex;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

public class RenririoFabricMultiDexApplication extends Application {

    protected boolean MultiDexPresent = false;
    protected boolean MultiDextChecked = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super has set the base context, so installation happens before onCreate.
        if (hasMultiDex()) {
            MultiDex.install(this);
        }
    }

    private boolean hasMultiDex(){
        if(MultiDextChecked)
            return MultiDexPresent;

        MultiDexPresent = false;
        try {
            // Looking the class up by name means a missing library just gives false instead of
            // failing.
            Class.forName("android.support.multidex.MultiDexApplication");
            MultiDexPresent = true;
        } catch (ClassNotFoundException e) {
            MultiDexPresent = false;
        }
        MultiDextChecked = true;
        Log.v("MultiDexLib", "Updated MultiDex library status. MultiDex is present? = " + MultiDexPresent);
        return  MultiDexPresent;
    }
}
