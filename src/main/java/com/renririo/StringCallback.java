/*
 * A callback that receives a single string value through Execute.
 */
package com.renririo;

public interface StringCallback
{
    void Execute(String str);
}
