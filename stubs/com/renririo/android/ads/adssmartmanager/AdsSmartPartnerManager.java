// Stand-in for the optional ads library's smart partner manager (an ad service); see AdsPartnerManager.
package com.renririo.android.ads.adssmartmanager;

import com.renririo.android.ads.AdsPartnerManager;

public class AdsSmartPartnerManager extends AdsPartnerManager
{
}
