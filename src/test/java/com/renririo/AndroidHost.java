package com.renririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What Android does between the app's parts and Robolectric leaves to the caller: delivers the
 * pending broadcasts and runs each started service until its work is done.
 */
public class AndroidHost
{
    public static void runStartedServices() throws Exception
    {
        // Idle the main looper first so that queued broadcasts and posted work can start their
        // services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns. The loop therefore ends only when
        // none is left, and services started by another service are run too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Start flags are 0 and the start id is 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService)
            {
                // An IntentService does its work on its own looper, held in this private field.
                // Idling only the main looper would leave onHandleIntent unrun.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            // Deliver whatever the service posted back to the main thread before the next service
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The messages UnityPlayer.UnitySendMessage delivered to the game, in order. */
    public static List<String> unityMessages()
    {
        return logs("Unity");
    }

    /** The messages logged under a tag, in order. */
    public static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** Push extras from key, value pairs. */
    public static Bundle bundle(String... keyValues)
    {
        Bundle extras = new Bundle();
        // Entries are read in key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            extras.putString(keyValues[i], keyValues[i + 1]);
        return extras;
    }

    /** Drops a plug-in's lazily made instance, which would keep the previous test's activity. */
    public static void forget(Class<?> type, String field) throws Exception
    {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }
}
