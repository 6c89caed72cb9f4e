/*
 * Tests for NotificationCustomizationManager and BitmapDownloader. Each test builds notification
 * layouts from push extras, inflates the resulting RemoteViews, and inspects the text, colours,
 * sizes, icons and backgrounds. A local HTTP server serves a real PNG to the downloads. It counts
 * every request and can fail a set number of requests first, which lets the tests check both the
 * retry count and the fallback to default drawables.
 */
package com.renririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renririo.AndroidHost.bundle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.renririo.scatterholdem.res.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushLayoutTest
{
    private Application app;
    private HttpServer server;
    /**
     * Counts every request the server receives. The server thread writes it and the test thread
     * reads it, hence the atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The first this-many requests get a 500 response with no body. Later requests get a 200.
     */
    private int failuresBeforePng;
    private byte[] png;

    @Before
    public void serve() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_push_lg_bg.png"));
        // Port 0 lets the system pick a free port. url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean fail = hits.incrementAndGet() <= failuresBeforePng;
            // The path "/text" returns a body that is not an image. Every other path returns the
            // PNG.
            byte[] body = exchange.getRequestURI().getPath().equals("/text") ? "not an image".getBytes() : png;
            // A length of -1 sends the headers with no body, which matches the failure case
            // writing nothing.
            exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (!fail) out.write(body); }
        });
        server.start();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Inflates the RemoteViews into a real view tree so the tests can read the widgets' state.
     */
    private View show(RemoteViews views)
    {
        return views.apply(app, new FrameLayout(app));
    }

    private static TextView text(View root, int id)
    {
        return root.findViewById(id);
    }

    @Test
    public void customizesBothLayouts()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        // The small layout takes its title from the title argument. The large layout takes its
        // title and text from the lg_ keys. The colour and size keys are given as strings.
        new NotificationCustomizationManager().Customize(builder, app, "Push title", bundle(
                "enable_sm_layout", "true", "enable_lg_layout", "true", "lp_message", "Spin now",
                "lg_title_content", "Big title", "lg_text_content", "Big text",
                "sm_title_color", "#FF0000", "sm_text_color", "#00FF00", "sm_bg_color", "#0000FF",
                "sm_title_size", "21", "lg_text_size", "17"));

        View small = show(builder.getContentView());
        assertEquals("Push title", text(small, R.id.notifi_title_field).getText().toString());
        assertEquals(Color.RED, text(small, R.id.notifi_title_field).getCurrentTextColor());
        assertEquals(21f, text(small, R.id.notifi_title_field).getTextSize(), 0.01);
        assertEquals("Spin now", text(small, R.id.notifi_text_field).getText().toString());
        assertEquals(Color.GREEN, text(small, R.id.notifi_text_field).getCurrentTextColor());
        ImageView bg = small.findViewById(R.id.notifi_bg_field);
        // "#0000FF" is expected to become a plain colour drawable on the background view.
        assertEquals(Color.BLUE, ((ColorDrawable) bg.getBackground()).getColor());
        ImageView icon = small.findViewById(R.id.notifi_icon_field);
        assertEquals(R.drawable.app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        View big = show(builder.getBigContentView());
        assertEquals("Big title", text(big, R.id.notifi_title_field).getText().toString());
        assertEquals("Big text", text(big, R.id.notifi_text_field).getText().toString());
        assertEquals(17f, text(big, R.id.notifi_text_field).getTextSize(), 0.01);
    }

    @Test
    public void customizeBranches()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        NotificationCustomizationManager manager = new NotificationCustomizationManager();
        // With neither enable_ flag set, Customize leaves both content views null.
        manager.Customize(builder, app, "t", bundle("lp_message", "m"));
        assertNull(builder.getContentView());
        assertNull(builder.getBigContentView());

        // The same builder is reused, so each Customize call replaces the views left by the
        // previous one. "TRUE" checks that the disable flag ignores case.
        manager.Customize(builder, app, "t", bundle("enable_sm_layout", "true", "sm_disable_icon", "true",
                "sm_disable_text", "TRUE", "sm_title_color", "not-a-colour", "sm_title_size", "big",
                "sm_bg_local", "no_such_image"));
        assertNull(builder.getBigContentView());
        View small = show(builder.getContentView());
        assertEquals(View.GONE, small.findViewById(R.id.notifi_icon_field).getVisibility());
        assertEquals(View.GONE, small.findViewById(R.id.notifi_text_field).getVisibility());
        TextView title = text(small, R.id.notifi_title_field);
        // An unreadable colour falls back to 0xFF202020 and an unreadable size to 16. An unknown
        // local image falls back to default_push_sm_bg.
        assertEquals(0xFF202020, title.getCurrentTextColor());
        assertEquals(16f, title.getTextSize(), 0.01);
        ImageView bg = small.findViewById(R.id.notifi_bg_field);
        assertEquals(R.drawable.default_push_sm_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());

        // A local background named after an existing drawable, here notif_icon, is used as that
        // drawable.
        manager.Customize(builder, app, "t", bundle("enable_sm_layout", "true", "sm_bg_local", "notif_icon"));
        bg = show(builder.getContentView()).findViewById(R.id.notifi_bg_field);
        assertEquals(R.drawable.notif_icon, shadowOf(bg.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void remoteBackgroundsAreDownloaded()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        new NotificationCustomizationManager().Customize(builder, app, "t", bundle("enable_sm_layout", "true",
                "enable_lg_layout", "true", "sm_bg_remote", url("/sm.png"), "lg_bg_remote", url("/lg.png")));

        for (RemoteViews views : new RemoteViews[] { builder.getContentView(), builder.getBigContentView() })
        {
            ImageView bg = show(views).findViewById(R.id.notifi_bg_field);
            assertTrue(bg.getDrawable() instanceof BitmapDrawable);
            // 48 is the width of the served PNG, so each bitmap is the downloaded image. Two hits
            // means one request per layout with no retries.
            assertEquals(48, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
        }
        assertEquals(2, hits.get());
    }

    @Test
    public void failedRemoteBackgroundSoonFallsBackToDefaults() throws Exception
    {
        // 100 exceeds any retry count used here, so every request fails.
        failuresBeforePng = 100;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
        // Customize runs on a daemon thread and the join is bounded. If the downloads hang, the
        // test fails at isAlive instead of blocking, and the thread cannot keep the JVM running.
        Thread customize = new Thread(() -> new NotificationCustomizationManager().Customize(builder, app, "t", bundle(
                "enable_sm_layout", "true", "enable_lg_layout", "true", "sm_bg_remote", url("/sm.png"), "lg_bg_remote", url("/lg.png"))));
        customize.setDaemon(true);
        customize.start();
        customize.join(30000);
        assertFalse(customize.isAlive());

        ImageView small = show(builder.getContentView()).findViewById(R.id.notifi_bg_field);
        assertEquals(R.drawable.default_push_sm_bg, shadowOf(small.getDrawable()).getCreatedFromResId());
        ImageView big = show(builder.getBigContentView()).findViewById(R.id.notifi_bg_field);
        assertEquals(R.drawable.default_push_lg_bg, shadowOf(big.getDrawable()).getCreatedFromResId());
        // Three requests in all across both layouts, with the default downloader settings, before
        // both layouts fall back to their default backgrounds.
        assertEquals(3, hits.get());
    }

    /**
     * The small delay cap keeps the retry tests fast. MaxRetryCount 4 turns out to be the total
     * number of requests, as the tests below show.
     */
    private static BitmapDownloader downloader()
    {
        BitmapDownloader downloader = new BitmapDownloader();
        downloader.MaxRetryDelay = 20;
        downloader.MaxRetryCount = 4;
        return downloader;
    }

    @Test
    public void downloaderRetriesUntilTheImageComes()
    {
        // Two failures, then the PNG on the third request: three hits.
        failuresBeforePng = 2;
        assertNotNull(downloader().Download(url("/bg.png")));
        assertEquals(3, hits.get());
    }

    @Test
    public void downloaderGivesUpAfterMaxRetryCount()
    {
        failuresBeforePng = 100;
        assertNull(downloader().Download(url("/bg.png")));
        // With every request failing, the downloader stops at four requests and returns null.
        assertEquals(4, hits.get());

        // The server and its counter are shared within this test, so both are reset before the
        // second case.
        hits.set(0);
        failuresBeforePng = 0;
        // A 200 response whose body is not an image still counts as a failed attempt. It uses all
        // four tries.
        assertNull(downloader().Download(url("/text")));
        assertEquals(4, hits.get());
    }
}
