package kr.galsavo.m_teresa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

import kr.galsavo.m_teresa.core.ServerEndpoint;
import kr.galsavo.stubserver.StubServer;

/**
 * Test fixture: the stand-in sync server (stubs/server) on a free localhost port, with the app's
 * ServerEndpoint pointed at it, and a wait that keeps the main looper running (AsyncTask results
 * arrive there) until a condition holds.
 */
public final class ServerSupport {
    public static final String EMAIL = "online@ward.example";
    public static final String PASSWORD = "online-pass";
    public static final String GROUP = "Ward S";

    private ServerSupport() {
    }

    /** A started server holding the user EMAIL/PASSWORD in GROUP. */
    public static StubServer startServer() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(MyApp.permissionsRequired);
        File data = Files.createTempDirectory("stubserver").toFile();
        StubServer server = StubServer.start(0, data);
        long group = server.addGroup(GROUP, "WARD", "Ward_S", "LOCAL");
        server.addUser("Online Nurse", EMAIL, PASSWORD, group);
        ServerEndpoint.setBase(server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
