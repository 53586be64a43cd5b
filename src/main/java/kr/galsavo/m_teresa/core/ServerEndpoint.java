package kr.galsavo.m_teresa.core;

/**
 * REST endpoints of the sync server. They all hang off one base URL, the setting
 * "m_teresa.server" (a system property, default http://localhost:8080), so that a run or a test
 * can point the app at its own server. AccessToken (oauth) and MHDSender (XDSServer) use the same
 * base. {@link #setBase} points them elsewhere at run time (a test's server on a free port).
 */
public final class ServerEndpoint {
    public static String BASE;

    public static String IRM_KR;
    public static String OAUTH_AUTHORIZE_URL;
    public static String ME_URL;
    public static String PATIENT_URL;
    public static String PATIENT_BULK_UPLOAD_URL;
    public static String DOCSET_URL;
    public static String COUNT_OBJECTS;
    public static String LOG;
    public static String VGROUP_URL;

    static {
        setBase(System.getProperty("m_teresa.server", "http://localhost:8080"));
    }

    public static synchronized void setBase(String base) {
        BASE = base;
        IRM_KR = base;
        OAUTH_AUTHORIZE_URL = base + "/oauth/authorize";
        ME_URL = base + "/api/v1/me";
        PATIENT_URL = base + "/api/v1/patients";
        PATIENT_BULK_UPLOAD_URL = base + "/api/v1/patients/bulk";
        DOCSET_URL = base + "/api/v1/docsets";
        COUNT_OBJECTS = base + "/api/v1/count_objects";
        LOG = base + "/api/v1/logs";
        VGROUP_URL = base + "/api/v1/vgroups";
    }

    private ServerEndpoint() {
    }
}
