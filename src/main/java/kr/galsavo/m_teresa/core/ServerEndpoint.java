package kr.galsavo.m_teresa.core;

/**
 * REST endpoints of the sync server. They all hang off one base URL, the setting
 * "m_teresa.server" (a system property), so that a run or a test can point the app at its own server.
 */
public final class ServerEndpoint {
    public static final String BASE = System.getProperty("m_teresa.server", "https://irm.sample-clinic.example");

    public static final String IRM_KR = BASE;
    public static final String ME_URL = BASE + "/api/v1/me";
    public static final String PATIENT_URL = BASE + "/api/v1/patients";
    public static final String PATIENT_BULK_UPLOAD_URL = BASE + "/api/v1/patients/bulk";
    public static final String DOCSET_URL = BASE + "/api/v1/docsets";
    public static final String COUNT_OBJECTS = BASE + "/api/v1/count_objects";
    public static final String LOG = BASE + "/api/v1/logs";
    public static final String VGROUP_URL = BASE + "/api/v1/vgroups";

    private ServerEndpoint() {
    }
}
