/*
 * Robolectric tests that drive CrashlyticsPlugin and PerfMonitorPlugin and check what the plugins
 * log under the "Crashlytics" and "FirebasePerformance" tags. Each test makes fresh plugin
 * instances and compares the whole list of log messages as one string, so both the count and the
 * order of entries matter. The log lists are read through a local helper that removes the timing
 * figures.
 */
package com.renririo.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renririo.AndroidHost;
import com.renririo.Firebase.Crashlytics.CrashlyticsPlugin;
import com.renririo.Firebase.PerformanceMonitoring.PerfMonitorPlugin;
import com.renririo.android.core.RenririoUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginsTest
{
    private static List<String> logs(String tag)
    {
        List<String> messages = AndroidHost.logs(tag);
        // Trace entries carry a duration that changes from run to run. Removing every
        // "duration=<digits>ms " token, such as "duration=37ms ", gives a fixed string to compare.
        messages.replaceAll(message -> message.replaceAll("duration=\\d+ms ", ""));
        return messages;
    }

    @Test
    public void crashReportsReachCrashlytics()
    {
        CrashlyticsPlugin crashlytics = new CrashlyticsPlugin();
        crashlytics.log("entered lobby");
        crashlytics.setString("table", "7");
        crashlytics.setBool("vip", true);
        crashlytics.setFloat("stack", 1.5f);
        crashlytics.setInt("level", 3);
        crashlytics.setUserId("u42");
        crashlytics.setUserName("Ann");
        crashlytics.setUserEmail("ann@example.com");
        // Each call is expected to add exactly one entry, in call order. The float 1.5f prints as
        // "1.5" and the boolean as "true".
        assertEquals("[log: entered lobby, key table = 7, key vip = true, key stack = 1.5, key level = 3, "
                + "user id: u42, user name: Ann, user email: ann@example.com]", logs("Crashlytics").toString());
    }

    @Test
    public void customExceptionKeepsGoodFramesInOrder()
    {
        // The frame array mixes five cases: a complete frame, a bare number, a frame with no file
        // or line, a frame whose line is "x", and a frame whose line is the string "40". Only the
        // first and the last are expected back, so a numeric string counts as a valid line.
        new CrashlyticsPlugin().recordCustomException("NullRef", "no table", "["
                + "{\"class\":\"Game.Table\",\"method\":\"Deal\",\"file\":\"Table.cs\",\"line\":12},"
                + "5,"
                + "{\"class\":\"Game.Table\",\"method\":\"Bet\"},"
                + "{\"class\":\"Game.Pot\",\"method\":\"Add\",\"file\":\"Pot.cs\",\"line\":\"x\"},"
                + "{\"class\":\"Game.Lobby\",\"method\":\"Join\",\"file\":\"Lobby.cs\",\"line\":\"40\"}]");
        // The header "NullRef : no table" comes first. Each kept frame then follows as its own
        // entry, prefixed with two spaces and "at".
        assertEquals("[exception: NullRef : no table,   at Game.Table.Deal(Table.cs:12), "
                + "  at Game.Lobby.Join(Lobby.cs:40)]", logs("Crashlytics").toString());

        // Clearing the log makes index 1 below refer only to the entries of the next call.
        ShadowLog.clear();
        new CrashlyticsPlugin().recordCustomException("E", "r", "not json");
        // When the frames are not JSON, the second entry is expected to name the plugin's own
        // recordCustomException method.
        assertTrue(logs("Crashlytics").get(1).contains(CrashlyticsPlugin.class.getName() + ".recordCustomException"));
    }

    @Test
    public void forceCrashThrowsOnTheUiThread() throws Exception
    {
        // forceCrash runs after an activity has been set up, on a separate thread that is joined.
        // The crash therefore has to be waiting in the main looper's queue.
        Robolectric.buildActivity(RenririoUnityActivity.class).setup();
        Thread caller = new Thread(() -> new CrashlyticsPlugin().forceCrash());
        caller.start();
        caller.join();
        // Idling the main looper runs the queued task, and that is where the RuntimeException is
        // expected to surface.
        assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void tracesAreRecordedWithAttributesAndCounters()
    {
        PerfMonitorPlugin perf = new PerfMonitorPlugin();
        perf.startTrace("hand");
        perf.setTraceAttribute("hand", "table", "7");
        perf.setTraceAttribute("hand", "tmp", "x");
        perf.delTraceAttribute("hand", "tmp");
        perf.incrementTraceMetric("hand", "bets", 2);
        perf.incrementTraceMetric("hand", "bets", 3);
        perf.stopTrace("hand");

        // Arguments 2 and 128 appear in the log as "POST" and "request=128". The stop call adds
        // the code, the response size and the content type.
        perf.startNetworkTrace("sync", "https://api.example/sync", 2, 128);
        perf.setNetworkTraceAttribute("sync", "shard", "eu");
        perf.stopNetworkTrace("sync", 200, 512, "application/json");
        // "tmp" is set and then deleted, so only "table" remains. The two increments add up: 2 + 3
        // gives bets=5.
        assertEquals("[trace hand attributes={table=7} counters={bets=5}, "
                + "http POST https://api.example/sync request=128 response=512 code=200 type=application/json attributes={shard=eu}]",
                logs("FirebasePerformance").toString());
    }

    @Test
    public void traceBranches()
    {
        PerfMonitorPlugin perf = new PerfMonitorPlugin();
        perf.startTrace("t");
        perf.incrementTraceMetric("t", "a", 1);
        perf.startTrace("t");
        perf.stopTrace("t");
        perf.startTrace("gone");
        perf.removeTrace("gone");
        perf.stopTrace("gone");
        perf.setTraceAttribute("unknown", "a", "b");
        perf.startNetworkTrace("n", "https://api.example", 9, 1);
        perf.stopNetworkTrace("n", 200, 1, "text/plain");
        assertEquals("[trace t attributes={} counters={}]", logs("FirebasePerformance").toString());
    }
}
