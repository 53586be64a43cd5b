package kr.galsavo.m_teresa;

import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import kr.galsavo.m_teresa.common.Session;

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
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(MyApp.permissionsRequired);
        File data = Files.createTempDirectory("stubserver").toFile();
        StubServer server = StubServer.start(0, data);
        long group = server.addGroup(GROUP, "WARD", "Ward_S", "LOCAL");
        server.addUser("Online Nurse", EMAIL, PASSWORD, group);
        ServerEndpoint.setBase(server.getBaseUrl());
        return server;
    }

    /**
     * Starts MainActivity and signs in online through its sign-in dialog, picking the first group;
     * returns the controller.
     */
    public static ActivityController<MainActivity> signInOnline(String email, String password) throws Exception {
        ActivityController<MainActivity> controller = TestSupport.submitSignIn(email, password, false);
        final Session session = ((MyApp) RuntimeEnvironment.getApplication()).getSession(null);
        waitFor("online sign-in", 30000, () -> session.isOnlineSignIn());
        TestSupport.pickFirstGroup();
        return controller;
    }

    /** Another device's upload: signs in over OAuth and bulk-uploads one patient into the group. */
    public static void uploadPatientFromAnotherDevice(String patientIdValue, String name) throws Exception {
        String code = new org.json.JSONObject(post(ServerEndpoint.BASE + "/oauth/authorize", null,
                "email=" + EMAIL + "&password=" + PASSWORD + "&client_id=m_teresa_android")).getString("code");
        String token = new org.json.JSONObject(post(ServerEndpoint.BASE + "/oauth/token?grant_type=authorization_code"
                + "&client_id=m_teresa_android&client_secret=m_teresa_android_secret&code=" + code, null, ""))
                .getString("access_token");
        post(ServerEndpoint.PATIENT_BULK_UPLOAD_URL, token, "{\"patients\":[{\"patient_id_value\":\"" + patientIdValue
                + "\",\"patient_name\":\"" + name + "\",\"patient_sex\":\"M\",\"vgroup_id\":\"Ward_S\",\"vgroup_id_type\":\"LOCAL\"}]}");
    }

    private static String post(String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(readFully(in), StandardCharsets.UTF_8);
        }
    }

    /** GET of a server URL with a bearer token; returns the body. */
    public static String get(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = c.getInputStream()) {
            return new String(readFully(in), StandardCharsets.UTF_8);
        }
    }

    public static byte[] readFully(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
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
