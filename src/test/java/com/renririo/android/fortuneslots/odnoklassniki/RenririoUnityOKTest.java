/*
 * Tests for the RenririoUnityOK social client against a local HTTP server. A system property
 * points the client at that server. The server records every request and answers each API method
 * from a map. The client replies asynchronously, so the tests idle the main looper until the
 * expected number of Unity messages or requests appears. They cover sign-in, friends, user info,
 * invites, re-initialising from a stored token, failing requests, login errors, logout and
 * disposal.
 */
package com.renririo.android.fortuneslots.odnoklassniki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.renririo.AndroidHost;
import com.renririo.android.core.RenririoUnityActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

@RunWith(RobolectricTestRunner.class)
public class RenririoUnityOKTest
{
    /**
     * The server's reply to users.getCurrentUser. LOGIN is the login message the client is
     * expected to build from it, with uid becoming user_id and pic_5 becoming pic_url.
     */
    private static final String PLAYER = "{\"uid\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"pic_5\":\"p.png\",\"gender\":\"female\"}";
    private static final String LOGIN = "Bridge.ReceiverFromIOS: {\"replyOn\":\"login\",\"success\":\"true\",\"user\":"
            + "{\"user_id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"pic_url\":\"p.png\",\"gender\":\"female\"}}";
    /**
     * Maps an API method to its reply. A key of the form "<method>#once" makes the next call to
     * that method get error_code 102, and the key is removed after that one use.
     */
    private final Map<String, String> replies = new HashMap<>();
    /**
     * The server thread adds requests while the test thread reads them, hence the copy-on-write
     * list.
     */
    private final List<Uri> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception
    {
        AndroidHost.forget(RenririoUnityOK.class, "_instance");
        Robolectric.buildActivity(RenririoUnityActivity.class).setup();
        replies.put("users.getCurrentUser", PLAYER);
        replies.put("friends.get", "[\"1\",\"2\",\"3\"]");
        replies.put("friends.getAppUsers", "{\"uids\":[\"2\"]}");
        replies.put("friends.appInvite", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fb.do", exchange -> {
            Uri request = Uri.parse(exchange.getRequestURI().toString());
            requests.add(request);
            String method = request.getQueryParameter("method");
            // users.getInfo echoes one object per requested uid. For example, uids "1,2" gives
            // [{"uid":"1"},{"uid":"2"}].
            String reply = method.equals("users.getInfo")
                    ? "[{\"uid\":\"" + request.getQueryParameter("uids").replace(",", "\"},{\"uid\":\"") + "\"}]"
                    : replies.remove(method + "#once") != null ? "{\"error_code\":102}" : replies.get(method);
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty("ok.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/fb.do");
    }

    @After
    public void stop()
    {
        System.clearProperty("ok.api.url");
        server.stop(0);
    }

    private List<String> awaitUnity(int count) throws InterruptedException
    {
        await(() -> AndroidHost.unityMessages().size() >= count);
        return AndroidHost.unityMessages();
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Idles the main looper every 10 ms, for up to 10 s, so that replies posted to the UI
        // thread get delivered. On timeout it simply returns, and the caller's assertion reports
        // the failure.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private long calls(String method)
    {
        return requests.stream().filter(r -> method.equals(r.getQueryParameter("method"))).count();
    }

    @Test
    public void signsInAndFetchesFriends() throws Exception
    {
        RenririoUnityOK ok = RenririoUnityOK.getInstance();
        ok.init("Bridge");
        assertEquals("Bridge.ReceiverFromIOS: initSuccess", awaitUnity(1).get(0));
        ok.authorize();
        assertEquals(LOGIN, awaitUnity(2).get(1));
        // The first request has to carry a non-empty access token.
        assertTrue(requests.get(0).getQueryParameter("access_token").length() > 0);

        ok.requestFriends();
        // The reply is expected to combine the uids from friends.get with those from
        // friends.getAppUsers.
        assertEquals("Bridge.ReceiverFromIOS: {\"replyOn\":\"friends\",\"friends\":[\"1\",\"2\",\"3\"],\"appFriends\":[\"2\"]}",
                awaitUnity(3).get(2));
        ok.requestUserInfo("1,2");
        assertEquals("Bridge.ReceiverFromIOS: {\"replyOn\":\"userInfo\",\"users\":[{\"uid\":\"1\"},{\"uid\":\"2\"}]}",
                awaitUnity(4).get(3));
        ok.inviteFriends("1,2", "Join my table");
        // An invite sends nothing to Unity, so the test waits on the request count instead.
        await(() -> calls("friends.appInvite") == 1);
        Uri invite = requests.get(requests.size() - 1);
        assertEquals("friends.appInvite", invite.getQueryParameter("method"));
        assertEquals("1,2", invite.getQueryParameter("uids"));
        assertEquals("Join my table", invite.getQueryParameter("text"));
    }

    @Test
    public void storedTokenInitsWithThePlayer() throws Exception
    {
        RenririoUnityOK.getInstance().init("Bridge");
        RenririoUnityOK.getInstance().authorize();
        awaitUnity(2);
        // Dropping the singleton makes the next init act like a new start that finds the stored
        // token. The queued error makes that start's first user request fail.
        AndroidHost.forget(RenririoUnityOK.class, "_instance");
        replies.put("users.getCurrentUser#once", "expired");

        RenririoUnityOK.getInstance().init("Bridge");
        List<String> messages = awaitUnity(4);
        // Three user requests across both sessions, one of them answered with the error. The
        // player then arrives as "init:42", followed by the full login reply.
        assertEquals(3, calls("users.getCurrentUser"));
        assertEquals("Bridge.ReceiverFromIOS: init:42", messages.get(2));
        assertEquals(LOGIN, messages.get(3));
    }

    @Test
    public void failedRequestsSendNothing() throws Exception
    {
        RenririoUnityOK ok = RenririoUnityOK.getInstance();
        ok.init("Bridge");
        // Clearing the URL after init makes the three later requests fail. Each is expected to log
        // a reply ending in ": null" under "RENRIRIO".
        System.clearProperty("ok.api.url");
        ok.authorize();
        ok.requestFriends();
        ok.requestUserInfo("1");
        LongSupplier nullReplies = () -> AndroidHost.logs("RENRIRIO").stream().filter(m -> m.endsWith(": null")).count();
        await(() -> nullReplies.getAsLong() == 3);
        assertEquals(3, nullReplies.getAsLong());
        // Only the init message reaches Unity, because failed requests send nothing.
        assertEquals(1, AndroidHost.unityMessages().size());
    }

    @Test
    public void failuresLogoutAndDispose() throws Exception
    {
        RenririoUnityOK ok = RenririoUnityOK.getInstance();
        ok.init("Bridge");
        ok.onError();
        ok.onCancel();
        // onError and onCancel each send a failed-login reply that differs only in the canceled
        // flag.
        assertEquals("Bridge.ReceiverFromIOS: {replyOn:login, success:false, canceled:false}", AndroidHost.unityMessages().get(1));
        assertEquals("Bridge.ReceiverFromIOS: {replyOn:login, success:false, canceled:true}", AndroidHost.unityMessages().get(2));

        ok.authorize();
        awaitUnity(4);
        ok.logout();
        assertFalse(ok.authorized());

        // After disposal getInstance builds a new client. A token refresh on the old client must
        // add no fifth Unity message.
        ok.disposeInstance();
        assertNotSame(ok, RenririoUnityOK.getInstance());
        ok.okInstance.refreshToken(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, AndroidHost.unityMessages().size());
    }
}
