// Stand-in for the Play Store's install referrer service (package com.android.vending, a program on the
// device that no machine here has). Bound with an intent whose "install_referrer" extra is the referrer of
// this install, it answers the Install Referrer library's call with it.
package com.google.android.finsky.externalreferrer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GetInstallReferrerService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // Both timestamps are the bind time, unlike Play's separate click and install times.
        final String referrer = intent.getStringExtra("install_referrer");
        final long boundAt = System.currentTimeMillis() / 1000;
        return new IGetInstallReferrerService.Stub()
        {
            @Override
            public Bundle c(Bundle request)
            {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", boundAt);
                details.putLong("install_begin_timestamp_seconds", boundAt);
                return details;
            }
        };
    }
}
