package com.renririo.mlinks;

/**
 * Used to return the user agent, possibly null.
 */
public interface PluginCallbackString
{
    void Call(String value);
}
