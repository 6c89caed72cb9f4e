package com.renririo.mlinks;

/**
 * sourceId is 1 for links and referrers, 2 for push data.
 */
public interface PluginCallbackIntString
{
    void Call(int sourceId, String sourceValue);
}
