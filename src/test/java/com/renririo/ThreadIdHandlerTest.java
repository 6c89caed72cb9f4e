/*
 * Tests for ThreadIdHandler's notification grouping, run against Robolectric's
 * NotificationManager. Each post goes through HandleCreate with extras that name the group "g1".
 * The tests then count group-summary notifications, check that HandleOpen removes the summary only
 * once no children remain, and check that HandleCancel reacts only to the "delete" action.
 */
package com.renririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.renririo.mlinks.PushReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadIdHandlerTest
{
    private Application app;
    private NotificationManager manager;
    /**
     * Push extras shared by every post in a test. setUp puts the group name "g1" in them.
     */
    private final Bundle group = new Bundle();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        group.putString("notificationGroup", "g1");
    }

    /**
     * Builds a notification, lets HandleCreate add the group and the delete intent, and posts it
     * under the given id.
     */
    private NotificationCompat.Builder posted(int id)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info);
        ThreadIdHandler.HandleCreate(builder, app, group, PushReceiver.class, 0);
        manager.notify(id, builder.build());
        return builder;
    }

    /**
     * Counts the posted notifications that carry FLAG_GROUP_SUMMARY.
     */
    private int summaries()
    {
        int count = 0;
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
                count++;
        return count;
    }

    @Test
    public void groupsNotificationsUnderOneSummary()
    {
        Notification first = posted(1).build();
        assertEquals("g1", first.getGroup());
        Intent delete = shadowOf(first.deleteIntent).getSavedIntent();
        assertEquals(PushReceiver.class.getName(), delete.getComponent().getClassName());
        assertEquals("delete", delete.getStringExtra("threadIdAction"));
        // A single post in the group gets no summary yet.
        assertEquals(0, summaries());

        posted(2);
        assertEquals(1, summaries());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The second post adds one summary: two children plus the summary makes three
        // notifications.
        assertEquals(3, all.size());

        Intent open = new Intent().putExtras(group);
        ThreadIdHandler.HandleOpen(app, open);
        // While both children are still posted, opening keeps the summary.
        assertEquals(1, summaries());
        manager.cancel(1);
        manager.cancel(2);
        ThreadIdHandler.HandleOpen(app, open);
        // Once both children are cancelled, opening removes the summary and nothing is left.
        assertEquals(0, summaries());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void handleCancelTakesOnlyTheDeleteAction()
    {
        assertTrue(ThreadIdHandler.HandleCancel(app, new Intent().putExtra("threadIdAction", "delete")));
        assertFalse(ThreadIdHandler.HandleCancel(app, new Intent().putExtra("threadIdAction", "open")));
        assertFalse(ThreadIdHandler.HandleCancel(app, new Intent()));
    }

    @Test
    public void noGroupLeavesBuilderAlone()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info);
        // Without "notificationGroup" in the extras, the builder gets neither a group nor a delete
        // intent.
        ThreadIdHandler.HandleCreate(builder, app, new Bundle(), PushReceiver.class, 0);
        Notification built = builder.build();
        assertNull(built.getGroup());
        assertNull(built.deleteIntent);
    }
}
