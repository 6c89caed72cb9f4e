/*
 * Callback that receives the install referrer string once a lookup finishes, or null when none was
 * obtained.
 */
package com.renririo.mlinks;

public interface InstallReferrerListener
{
    void onHandleReferrer(String referrer);
}
