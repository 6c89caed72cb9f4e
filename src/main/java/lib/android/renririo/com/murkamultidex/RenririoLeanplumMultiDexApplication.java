/*
 * Builds on the MultiDex-aware base; in onCreate it gives Leanplum the application context and
 * turns on Leanplum's activity lifecycle callbacks.
 */
package lib.android.renririo.com.murkamultidex;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;

public class RenririoLeanplumMultiDexApplication extends RenririoFabricMultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Enable Leanplum lifecycle
        Leanplum.setApplicationContext(this);
        LeanplumActivityHelper.enableLifecycleCallbacks(this);
    }
}
