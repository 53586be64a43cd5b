package kr.galsavo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the m_teresa sync server, not the vendor's code: a small plain-Java HTTP server
 * (com.sun.net.httpserver) that answers the requests the app makes (core.ServerEndpoint,
 * AccessToken, MHDSender, TestHelper), written from those callers. It keeps in memory what it is
 * sent (document files in a data folder) and answers from it:
 * <ul>
 * <li>POST /oauth/authorize (email, password, client_id) gives an authorization code for a user it
 * holds, 401 for a wrong password or unknown e-mail; POST /oauth/token exchanges a code or a
 * refresh token for a JWT access token (exp claim) of a registered client.</li>
 * <li>GET /api/v1/me: the user and its groups (vgroups).</li>
 * <li>Patients: POST /api/v1/patients/bulk, GET /api/v1/patients/page/P/per/N.json (updated_dttm
 * range, ascending), GET /api/v1/patients.json?patient_id_value=, POST /api/v1/patients,
 * PUT /api/v1/patients/K.json.</li>
 * <li>MHD PutDocumentDossier: POST /XDSServer/mhd/net.ihe/DocumentDossier/ (multipart:
 * ihe-mhd-metadata JSON + content), stored as a docset with its document; GET /files/UID serves
 * the content (the document's download URL).</li>
 * <li>GET /mock/m-teresa/NAME: the sample files of TestHelper.createMockDocset (0.xml, 1.jpg, 2.jpg,
 * 3.3gp, 4.3gp), kept under mock/m-teresa/ beside this class; like /files/, without a token.</li>
 * <li>Docsets: GET /api/v1/docsets/page/P/per/N.json, GET /api/v1/docsets[.json]?docset_uid=.</li>
 * <li>GET /api/v1/count_objects (per remote group), POST /api/v1/logs, /api/v1/vgroups and
 * /testing_helper/* (used by TestHelper).</li>
 * </ul>
 * Start: {@code java -cp <classes> kr.galsavo.stubserver.StubServer --port 8080
 * --user "Name,email,password,Group A;Group B"} and run the app with -Dm_teresa.server=http://localhost:8080.
 */
public class StubServer {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final long TOKEN_SECONDS = 3600;

    /** Docset classes the server knows (class uid → name); their coding scheme is ISO. */
    private static final Map<String, String> DOCSET_CLASSES = new LinkedHashMap<>();

    static {
        DOCSET_CLASSES.put("1.2.410.200055.140.3.1", "SmartNurse Answer DocSet");
        DOCSET_CLASSES.put("1.2.410.200055.140.3.10", "SmartNurse Answer Form");
        DOCSET_CLASSES.put("1.2.410.200055.140.3.12", "SmartNurse Time Series");
        DOCSET_CLASSES.put("1.2.410.200055.140.3.3", "SmartNurse Outreach Document");
        DOCSET_CLASSES.put("1.2.410.200055.140.3.20", "SmartNurse Outreach Form");
        DOCSET_CLASSES.put("1.2.410.200055.140.3.22", "SmartNurse Outreach Time Series");
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mDataDir;
    private final SecureRandom mRandom = new SecureRandom();

    private long mNextKey = 1;
    private long mLastStamp = 0;

    private final Map<Long, Map<String, Object>> mUsers = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mGroups = new LinkedHashMap<>();
    /** group key → member user keys */
    private final Map<Long, List<Long>> mMembers = new HashMap<>();
    private final Map<String, String> mClients = new HashMap<>();
    private final Map<String, Long> mCodes = new HashMap<>();
    private final Map<String, Long> mAccessTokens = new HashMap<>();
    private final Map<String, Long> mRefreshTokens = new HashMap<>();
    private final List<Map<String, Object>> mPatients = new ArrayList<>();
    private final List<Map<String, Object>> mDocsets = new ArrayList<>();
    private final List<Object> mLogs = new ArrayList<>();

    private StubServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        new File(dataDir, "files").mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(8);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        registerClient("m_teresa_android", "m_teresa_android_secret");
    }

    /** Starts a server on the port (0: a free port) keeping document files under dataDir. */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(port, dataDir);
        s.mServer.start();
        return s;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The base URL for the app's setting m_teresa.server. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized void registerClient(String clientId, String clientSecret) {
        mClients.put(clientId, clientSecret);
    }

    /** Adds a group (or returns the key of the one with this id and id type). */
    public synchronized long addGroup(String name, String type, String id, String idType) {
        Map<String, Object> g = findGroup(id, idType);
        if (g != null)
            return (Long) g.get("vgroup_key");
        g = new LinkedHashMap<>();
        long key = mNextKey++;
        g.put("vgroup_key", key);
        g.put("vgroup_name", name);
        g.put("vgroup_type", type);
        g.put("vgroup_id", id);
        g.put("vgroup_id_type", idType);
        mGroups.put(key, g);
        mMembers.put(key, new ArrayList<Long>());
        return key;
    }

    /** Adds a user who may sign in with the password, member of the given groups. */
    public synchronized long addUser(String name, String email, String password, long... groupKeys) {
        Map<String, Object> u = new LinkedHashMap<>();
        long key = mNextKey++;
        u.put("user_key", key);
        u.put("user_name", name);
        u.put("email", email);
        u.put("password_sha256", sha("SHA-256", (email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        mUsers.put(key, u);
        for (long g : groupKeys)
            mMembers.get(g).add(key);
        return key;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File data = null;
        List<String> users = new ArrayList<>();
        for (int k = 0; k < args.length; k++) {
            if ("--port".equals(args[k])) port = Integer.parseInt(args[++k]);
            else if ("--data".equals(args[k])) data = new File(args[++k]);
            else if ("--user".equals(args[k])) users.add(args[++k]);
            else {
                System.err.println("usage: StubServer [--port 8080] [--data DIR] [--user \"Name,email,password,Group A;Group B\"]...");
                System.exit(2);
            }
        }
        if (data == null)
            data = Files.createTempDirectory("m_teresa_stub").toFile();
        StubServer s = start(port, data);
        for (String spec : users) {
            String[] f = spec.split(",", 4);
            List<Long> groups = new ArrayList<>();
            if (f.length > 3)
                for (String g : f[3].split(";"))
                    if (!g.trim().isEmpty())
                        groups.add(s.addGroup(g.trim(), "WARD", g.trim().replace(' ', '_'), "LOCAL"));
            long[] keys = new long[groups.size()];
            for (int k = 0; k < keys.length; k++) keys[k] = groups.get(k);
            s.addUser(f[0], f[1], f[2], keys);
            System.out.println("user " + f[1] + " in " + groups.size() + " group(s)");
        }
        System.out.println("m_teresa stub server on " + s.getBaseUrl() + " (data: " + data + ")");
    }

    // ---------------------------------------------------------------- dispatch

    private static final Pattern PAGED = Pattern.compile("/api/v1/(patients|docsets)/page/(\\d+)/per/(\\d+)\\.json");
    private static final Pattern PATIENT_KEY = Pattern.compile("/api/v1/patients/(\\d+)\\.json");
    private static final Pattern VGROUP_KEY = Pattern.compile("/api/v1/vgroups/(\\d+)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            Matcher m;

            if (path.equals("/oauth/authorize") && method.equals("POST")) {
                Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
                form.putAll(q);
                authorize(ex, form);
                return;
            }
            if (path.equals("/oauth/token") && method.equals("POST")) {
                Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
                form.putAll(q);
                token(ex, form);
                return;
            }
            if ((m = FILE.matcher(path)).matches() && method.equals("GET")) {
                serveFile(ex, URLDecoder.decode(m.group(1), "UTF-8"));
                return;
            }
            if (path.startsWith("/mock/m-teresa/") && method.equals("GET")) {
                serveSample(ex, path.substring(1));
                return;
            }

            Long user = authenticate(ex);
            if (user == null) {
                send(ex, 401, error("unauthorized"));
                return;
            }

            if (path.equals("/api/v1/me") && method.equals("GET")) {
                send(ex, 200, me(user));
            } else if (path.equals("/api/v1/patients/bulk") && method.equals("POST")) {
                bulkPatients(ex, user, Json.parseObject(utf8(body)));
            } else if ((m = PAGED.matcher(path)).matches() && method.equals("GET")) {
                int page = Integer.parseInt(m.group(2));
                int per = Integer.parseInt(m.group(3));
                if (m.group(1).equals("patients"))
                    send(ex, 200, page(findPatients(user, q), page, per));
                else
                    send(ex, 200, page(findDocsets(user, q), page, per));
            } else if (path.equals("/api/v1/patients.json") && method.equals("GET")) {
                send(ex, 200, findPatients(user, q));
            } else if (path.equals("/api/v1/patients") && method.equals("POST")) {
                createPatient(ex, user, -1, Json.parseObject(utf8(body)));
            } else if ((m = PATIENT_KEY.matcher(path)).matches() && method.equals("PUT")) {
                createPatient(ex, user, Long.parseLong(m.group(1)), Json.parseObject(utf8(body)));
            } else if ((path.equals("/api/v1/docsets.json") || path.equals("/api/v1/docsets")) && method.equals("GET")) {
                send(ex, 200, findDocsets(user, q));
            } else if (path.equals("/api/v1/count_objects") && method.equals("GET")) {
                send(ex, 200, countObjects(user));
            } else if (path.equals("/api/v1/logs") && method.equals("POST")) {
                synchronized (this) {
                    mLogs.add(body.length > 0 ? Json.parse(utf8(body)) : null);
                }
                send(ex, 201, new LinkedHashMap<String, Object>());
            } else if (path.startsWith("/XDSServer/mhd/net.ihe/DocumentDossier") && method.equals("POST")) {
                putDocumentDossier(ex, user, body);
            } else if (path.startsWith("/api/v1/vgroups") || path.startsWith("/testing_helper/")) {
                groupAdmin(ex, user, method, path, q, body);
            } else {
                send(ex, 404, error("no such resource: " + method + " " + path));
            }
        } catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
            send(ex, 400, error(String.valueOf(e)));
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- OAuth

    private synchronized void authorize(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!mClients.containsKey(form.get("client_id"))) {
            send(ex, 401, error("unknown client"));
            return;
        }
        Map<String, Object> u = userByEmail(form.get("email"));
        String given = sha("SHA-256", (form.get("email") + ":" + form.get("password")).getBytes(StandardCharsets.UTF_8));
        if (u == null || !given.equals(u.get("password_sha256"))) {
            send(ex, 401, error("invalid credentials"));
            return;
        }
        String code = randomString();
        mCodes.put(code, (Long) u.get("user_key"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        // The code comes back as a JSON body to a POST of e-mail and password. OAuth 2's
        // authorization endpoint instead hands the code to the client in a redirect after the user
        // signs in there.
        send(ex, 200, r);
    }

    private synchronized void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String secret = mClients.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            send(ex, 401, error("invalid client"));
            return;
        }
        Long user;
        if ("authorization_code".equals(form.get("grant_type")))
            user = mCodes.remove(form.get("code"));
        else if ("refresh_token".equals(form.get("grant_type")))
            user = mRefreshTokens.remove(form.get("refresh_token"));
        else
            user = null;
        if (user == null) {
            // OAuth 2 answers a bad or already used code or refresh token with HTTP 400 and the
            // error code invalid_grant (and a bad client with invalid_client). Here both give 401
            // with the plain texts "invalid grant" and "invalid client".
            send(ex, 401, error("invalid grant"));
            return;
        }
        long exp = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", user);
        claims.put("exp", exp);
        claims.put("jti", randomString());
        // The third segment is random text, not the HMAC-SHA256 of the first two segments that the
        // header's HS256 stands for in a signed JWT. b64 gives standard Base64 with '+', '/' and
        // '=' padding, while JWT segments are unpadded base64url. A token is accepted only by
        // lookup in mAccessTokens, so only tokens made by this server pass authenticate.
        String access = b64(Json.write(header)) + "." + b64(Json.write(claims)) + "." + randomString();
        String refresh = randomString();
        mAccessTokens.put(access, user);
        mRefreshTokens.put(refresh, user);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("access_token", access);
        r.put("refresh_token", refresh);
        r.put("token_type", "bearer");
        r.put("expires_in", TOKEN_SECONDS);
        send(ex, 200, r);
    }

    /** The user of a live bearer token, or null. */
    private synchronized Long authenticate(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme must be written exactly as "Bearer ", so a header "bearer abc" gets 401 here,
        // while HTTP treats authentication scheme names without regard to case.
        if (h == null || !h.startsWith("Bearer "))
            return null;
        String token = h.substring(7).trim();
        Long user = mAccessTokens.get(token);
        if (user == null)
            return null;
        try {
            String payload = new String(Base64.getDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            long exp = ((Number) Json.parseObject(payload).get("exp")).longValue();
            if (System.currentTimeMillis() / 1000 >= exp) {
                mAccessTokens.remove(token);
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return user;
    }

    // ---------------------------------------------------------------- users and groups

    private synchronized Map<String, Object> me(long user) {
        Map<String, Object> u = mUsers.get(user);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_key", u.get("user_key"));
        r.put("user_name", u.get("user_name"));
        r.put("email", u.get("email"));
        List<Object> groups = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> e : mMembers.entrySet())
            if (e.getValue().contains(user))
                groups.add(new LinkedHashMap<>(mGroups.get(e.getKey())));
        r.put("vgroups", groups);
        return r;
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : mUsers.values())
            if (u.get("email").equals(email))
                return u;
        return null;
    }

    private Map<String, Object> findGroup(String id, String idType) {
        for (Map<String, Object> g : mGroups.values())
            if (g.get("vgroup_id").equals(id) && g.get("vgroup_id_type").equals(idType))
                return g;
        return null;
    }

    private boolean isMember(long user, Object groupKey) {
        List<Long> members = groupKey == null ? null : mMembers.get(toLong(groupKey));
        return members != null && members.contains(user);
    }

    /** VGROUP_URL and the testing_helper calls of TestHelper. */
    private synchronized void groupAdmin(HttpExchange ex, long user, String method, String path,
                                         Map<String, String> q, byte[] body) throws IOException {
        Matcher m;
        if (path.equals("/api/v1/vgroups") && method.equals("POST")) {
            Map<String, Object> g = asMap(Json.parseObject(utf8(body)).get("vgroup"));
            long key = addGroup(str(g.get("vgroup_name")), str(g.get("vgroup_type")), str(g.get("vgroup_id")), str(g.get("vgroup_id_type")));
            if (!mMembers.get(key).contains(user))
                mMembers.get(key).add(user);
            send(ex, 201, mGroups.get(key));
        } else if (path.equals("/api/v1/vgroups.json") && method.equals("GET")) {
            List<Object> r = new ArrayList<>();
            Map<String, Object> g = findGroup(q.get("vgroup_id"), q.get("vgroup_id_type"));
            if (g != null && isMember(user, g.get("vgroup_key")))
                r.add(g);
            send(ex, 200, r);
        } else if ((m = VGROUP_KEY.matcher(path)).matches() && method.equals("PUT")) {
            Map<String, Object> g = mGroups.get(Long.parseLong(m.group(1)));
            if (g == null || !isMember(user, g.get("vgroup_key"))) {
                send(ex, 404, error("no such group"));
                return;
            }
            Map<String, Object> in = asMap(Json.parseObject(utf8(body)).get("vgroup"));
            g.put("vgroup_name", in.get("vgroup_name"));
            g.put("vgroup_type", in.get("vgroup_type"));
            send(ex, 200, g);
        } else if (path.equals("/testing_helper/remove_vgroup") && method.equals("DELETE")) {
            Map<String, Object> g = findGroup(q.get("vgroup_id"), q.get("vgroup_id_type"));
            if (g != null) {
                mGroups.remove(g.get("vgroup_key"));
                mMembers.remove(g.get("vgroup_key"));
            }
            send(ex, 200, new LinkedHashMap<String, Object>());
        } else if ((path.equals("/testing_helper/add_user_to_vgroup") || path.equals("/testing_helper/remove_user_from_vgroup"))
                && method.equals("PUT")) {
            Map<String, Object> in = Json.parseObject(utf8(body));
            Map<String, Object> u = userByEmail(str(in.get("email")));
            Map<String, Object> g = findGroup(str(in.get("vgroup_id")), str(in.get("vgroup_id_type")));
            if (u == null || g == null) {
                send(ex, 404, error("no such user or group"));
                return;
            }
            List<Long> members = mMembers.get(toLong(g.get("vgroup_key")));
            Long uk = (Long) u.get("user_key");
            members.remove(uk);
            if (path.endsWith("add_user_to_vgroup"))
                members.add(uk);
            send(ex, 200, new LinkedHashMap<String, Object>());
        } else if (path.equals("/testing_helper/remove_patient") && method.equals("DELETE")) {
            Map<String, Object> g = findGroup(q.get("vgroup_id"), q.get("vgroup_id_type"));
            if (g != null)
                mPatients.remove(findPatient(toLong(g.get("vgroup_key")), q.get("patient_id_value")));
            send(ex, 200, new LinkedHashMap<String, Object>());
        } else {
            send(ex, 404, error("no such resource: " + method + " " + path));
        }
    }

    // ---------------------------------------------------------------- patients

    private static final String[] PATIENT_FIELDS = {"patient_id_value", "patient_name", "patient_sex", "patient_photo",
            "patient_birth_dttm", "patient_address", "patient_phone", "patient_guardian"};

    private Map<String, Object> findPatient(long groupKey, String patientIdValue) {
        for (Map<String, Object> p : mPatients)
            if (toLong(p.get("vgroup_key")) == groupKey && p.get("patient_id_value").equals(patientIdValue))
                return p;
        return null;
    }

    /** Creates or updates the patient of the group; returns it. */
    private Map<String, Object> storePatient(long groupKey, Map<String, Object> in) {
        String idValue = str(in.get("patient_id_value"));
        Map<String, Object> p = findPatient(groupKey, idValue);
        String now = stamp();
        if (p == null) {
            p = new LinkedHashMap<>();
            p.put("patient_key", mNextKey++);
            p.put("vgroup_key", groupKey);
            p.put("created_dttm", now);
            mPatients.add(p);
        }
        for (String f : PATIENT_FIELDS)
            p.put(f, in.get(f));
        p.put("updated_dttm", now);
        return p;
    }

    private synchronized void bulkPatients(HttpExchange ex, long user, Map<String, Object> in) throws IOException {
        List<Object> result = new ArrayList<>();
        List<Object> refused = new ArrayList<>();
        for (Object o : (List<?>) in.get("patients")) {
            Map<String, Object> p = asMap(o);
            Map<String, Object> g = findGroup(str(p.get("vgroup_id")), str(p.get("vgroup_id_type")));
            if (g == null || !isMember(user, g.get("vgroup_key"))) {
                refused.add(p.get("patient_id_value"));
                continue;
            }
            Map<String, Object> stored = storePatient(toLong(g.get("vgroup_key")), p);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("patient_id_value", stored.get("patient_id_value"));
            r.put("patient_key", stored.get("patient_key"));
            result.add(r);
        }
        if (!refused.isEmpty()) {
            Map<String, Object> e = error("not a member of the patients' group");
            e.put("patient_id_values", refused);
            send(ex, 403, e);
            return;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("patients", result);
        send(ex, 201, r);
    }

    /** POST /patients ({"patient":{..., vgroup_key: remote key}}) or PUT /patients/K.json. */
    private synchronized void createPatient(HttpExchange ex, long user, long key, Map<String, Object> in) throws IOException {
        Map<String, Object> p = asMap(in.get("patient"));
        if (!isMember(user, p.get("vgroup_key"))) {
            send(ex, 403, error("not a member of the group"));
            return;
        }
        if (key >= 0) {
            Map<String, Object> old = null;
            for (Map<String, Object> x : mPatients)
                if (toLong(x.get("patient_key")) == key)
                    old = x;
            if (old == null) {
                send(ex, 404, error("no such patient"));
                return;
            }
            old.put("patient_id_value", p.get("patient_id_value"));
        }
        send(ex, key >= 0 ? 200 : 201, patientOut(storePatient(toLong(p.get("vgroup_key")), p)));
    }

    private synchronized List<Object> findPatients(long user, Map<String, String> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        String[] range = q.containsKey("updated_dttm") ? q.get("updated_dttm").split(",", -1) : null;
        for (Map<String, Object> p : mPatients) {
            if (!isMember(user, p.get("vgroup_key")))
                continue;
            if (q.containsKey("vgroup_key") && toLong(p.get("vgroup_key")) != Long.parseLong(q.get("vgroup_key")))
                continue;
            if (q.containsKey("patient_id_value") && !q.get("patient_id_value").equals(p.get("patient_id_value")))
                continue;
            if (range != null && !inRange(str(p.get("updated_dttm")), range))
                continue;
            found.add(p);
        }
        sortByUpdated(found);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : found)
            out.add(patientOut(p));
        return out;
    }

    private Map<String, Object> patientOut(Map<String, Object> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("patient_key", p.get("patient_key"));
        for (String f : PATIENT_FIELDS)
            r.put(f, p.get(f));
        r.put("vgroup_key", p.get("vgroup_key"));
        r.put("created_dttm", p.get("created_dttm"));
        r.put("updated_dttm", p.get("updated_dttm"));
        return r;
    }

    // ---------------------------------------------------------------- docsets and MHD

    private Map<String, Object> findDocset(String uid) {
        for (Map<String, Object> d : mDocsets)
            if (d.get("docset_uid").equals(uid))
                return d;
        return null;
    }

    /** Multipart PutDocumentDossier: the metadata part and the content part. */
    private void putDocumentDossier(HttpExchange ex, long user, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = parseMultipart(type, body);
        byte[] meta = parts.get("ihe-mhd-metadata");
        byte[] content = parts.get("content");
        if (meta == null || content == null) {
            send(ex, 400, error("ihe-mhd-metadata and content parts are required"));
            return;
        }
        Map<String, Object> dossier = Json.parseObject(utf8(meta));
        Map<String, Object> entry = asMap(dossier.get("documentEntry"));
        Map<String, Object> set = asMap(((List<?>) dossier.get("submissionSet")).get(0));

        // patient id "id^^^&groupId&groupIdType"
        String[] cx = str(entry.get("patientId")).split("\\^", -1);
        String patientIdValue = cx[0];
        String[] authority = cx.length > 3 ? cx[3].split("&", -1) : new String[0];
        String groupId = authority.length > 1 ? authority[1] : "";
        String groupIdType = authority.length > 2 ? authority[2] : "";

        Map<String, String> pid = new HashMap<>();
        Object info = entry.get("sourcePatientInfo");
        if (info instanceof List)
            for (Object o : (List<?>) info) {
                String s = String.valueOf(o);
                int bar = s.indexOf('|');
                if (bar > 0)
                    pid.put(s.substring(0, bar), s.substring(bar + 1));
            }

        String documentUid = str(entry.get("uniqueId"));
        if (documentUid.isEmpty() || documentUid.contains("/") || documentUid.contains("..")) {
            send(ex, 400, error("bad document uniqueId"));
            return;
        }
        File file = new File(new File(mDataDir, "files"), documentUid);
        Files.write(file.toPath(), content);

        synchronized (this) {
            Map<String, Object> group = findGroup(groupId, groupIdType);
            if (group == null || !isMember(user, group.get("vgroup_key"))) {
                send(ex, 403, error("not a member of the patient's group"));
                return;
            }
            long groupKey = toLong(group.get("vgroup_key"));
            Map<String, Object> patient = findPatient(groupKey, patientIdValue);
            if (patient == null) {
                Map<String, Object> in = new LinkedHashMap<>();
                in.put("patient_id_value", patientIdValue);
                in.put("patient_name", pid.get("PID-5"));
                in.put("patient_sex", pid.get("PID-8"));
                in.put("patient_birth_dttm", xdsToStamp(pid.get("PID-7")));
                patient = storePatient(groupKey, in);
            }
            String now = stamp();
            String docsetUid = str(set.get("uniqueId"));
            Map<String, Object> docset = findDocset(docsetUid);
            if (docset == null) {
                docset = new LinkedHashMap<>();
                docset.put("docset_key", mNextKey++);
                docset.put("docset_uid", docsetUid);
                docset.put("created_dttm", now);
                docset.put("documents", new ArrayList<Object>());
                mDocsets.add(docset);
            }
            Map<String, Object> classCode = asMap(set.get("contentTypeCode"));
            String classUid = str(classCode.get("code"));
            docset.put("docset_class_uid", classUid);
            docset.put("docset_class_type", "ISO");
            docset.put("docset_class_name", DOCSET_CLASSES.containsKey(classUid) ? DOCSET_CLASSES.get(classUid) : "");
            docset.put("docset_title", str(set.get("title")));
            docset.put("docset_status", "A");
            docset.put("docset_comments", set.get("comments"));
            docset.put("submit_dttm", now);
            docset.put("updated_dttm", now);
            docset.put("vgroup_key", groupKey);
            docset.put("patient_key", patient.get("patient_key"));

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> documents = (List<Map<String, Object>>) docset.get("documents");
            // a replacement (RPLC association) marks the replaced document deleted
            Object assocs = dossier.get("association");
            if (assocs instanceof List)
                for (Object o : (List<?>) assocs) {
                    Map<String, Object> a = asMap(o);
                    if (str(a.get("type")).endsWith("RPLC")) {
                        String to = str(a.get("toUUID"));
                        String replaced = to.substring(to.lastIndexOf(':') + 1);
                        for (Map<String, Object> d : documents)
                            if (d.get("document_uid").equals(replaced))
                                d.put("document_status", "D");
                    }
                }
            Map<String, Object> doc = null;
            for (Map<String, Object> d : documents)
                if (d.get("document_uid").equals(documentUid))
                    doc = d;
            if (doc == null) {
                doc = new LinkedHashMap<>();
                doc.put("document_uid", documentUid);
                documents.add(doc);
            }
            Map<String, Object> u = mUsers.get(user);
            doc.put("document_status", "A");
            doc.put("author_id", u.get("email"));
            doc.put("author_name", u.get("user_name"));
            doc.put("service_start_dttm", xdsToStamp(str(entry.get("serviceStartTime"))));
            doc.put("service_stop_dttm", xdsToStamp(str(entry.get("serviceStopTime"))));
            doc.put("mime_type", str(entry.get("mimeType")));
            doc.put("document_size", (long) content.length);
            doc.put("document_title", str(entry.get("title")));
            doc.put("class_code", codeOut(entry.get("classCode")));
            doc.put("language_code", str(entry.get("languageCode")));
            doc.put("type_code", codeOut(entry.get("typeCode")));
            doc.put("format_code", codeOut(entry.get("formatCode")));
            doc.put("h_f_type_code", codeOut(entry.get("healthcareFacilityTypeCode")));
            doc.put("practice_code", codeOut(entry.get("practiceSettingCode")));
            doc.put("document_comments", entry.get("comments"));
            doc.put("document_hash", sha("SHA-1", content));
            doc.put("created_dttm", xdsToStamp(str(entry.get("creationTime"))));
            doc.put("location_root", ".");

            long size = 0;
            StringBuilder hashes = new StringBuilder();
            for (Map<String, Object> d : documents) {
                size += toLong(d.get("document_size"));
                hashes.append(d.get("document_hash"));
            }
            docset.put("documents_hash", sha("SHA-1", hashes.toString().getBytes(StandardCharsets.UTF_8)));
            docset.put("documents_size", size);
            docset.put("documents_count", documents.size());

            Map<String, Object> r = new LinkedHashMap<>();
            r.put("docset_uid", docsetUid);
            r.put("document_uid", documentUid);
            r.put("document_hash", doc.get("document_hash"));
            send(ex, 201, r);
        }
    }

    private synchronized List<Object> findDocsets(long user, Map<String, String> q) {
        List<Map<String, Object>> found = new ArrayList<>();
        String[] range = q.containsKey("updated_dttm") ? q.get("updated_dttm").split(",", -1) : null;
        List<String> classes = q.containsKey("docset_class_uids") ? Arrays.asList(q.get("docset_class_uids").split(",")) : null;
        for (Map<String, Object> d : mDocsets) {
            if (!isMember(user, d.get("vgroup_key")))
                continue;
            if (q.containsKey("vgroup_key") && toLong(d.get("vgroup_key")) != Long.parseLong(q.get("vgroup_key")))
                continue;
            if (q.containsKey("docset_uid") && !q.get("docset_uid").equals(d.get("docset_uid")))
                continue;
            if (classes != null && !classes.contains(d.get("docset_class_uid")))
                continue;
            if (range != null && !inRange(str(d.get("updated_dttm")), range))
                continue;
            found.add(d);
        }
        sortByUpdated(found);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : found)
            out.add(docsetOut(d));
        return out;
    }

    private Map<String, Object> docsetOut(Map<String, Object> d) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.entrySet())
            if (!e.getKey().equals("documents") && !e.getKey().equals("patient_key") && !e.getKey().equals("vgroup_key"))
                r.put(e.getKey(), e.getValue());
        Map<String, Object> g = mGroups.get(toLong(d.get("vgroup_key")));
        Map<String, Object> group = new LinkedHashMap<>(g);
        r.put("vgroup_name", g.get("vgroup_name"));
        r.put("vgroup", group);
        Map<String, Object> p = null;
        for (Map<String, Object> x : mPatients)
            if (toLong(x.get("patient_key")) == toLong(d.get("patient_key")))
                p = x;
        Map<String, Object> patient = new LinkedHashMap<>();
        for (String f : new String[]{"patient_id_value", "patient_name", "patient_sex", "patient_birth_dttm"})
            patient.put(f, p == null ? null : p.get(f));
        r.put("patient", patient);
        List<Object> docs = new ArrayList<>();
        for (Object o : (List<?>) d.get("documents")) {
            Map<String, Object> doc = new LinkedHashMap<>(asMap(o));
            doc.put("s3_public_read_only_url", getBaseUrl() + "/files/" + doc.get("document_uid"));
            docs.add(doc);
        }
        r.put("documents", docs);
        return r;
    }

    private void serveFile(HttpExchange ex, String uid) throws IOException {
        File f = new File(new File(mDataDir, "files"), uid);
        if (uid.contains("/") || uid.contains("..") || !f.isFile()) {
            send(ex, 404, error("no such file"));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The sample files of TestHelper.createMockDocset, kept beside this class under mock/m-teresa/. */
    private void serveSample(HttpExchange ex, String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        if (in == null) {
            send(ex, 404, error("no such sample"));
            return;
        }
        byte[] bytes = readAll(in);
        in.close();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---------------------------------------------------------------- counts

    private synchronized Map<String, Object> countObjects(long user) {
        Map<String, Object> patients = new LinkedHashMap<>();
        Map<String, Object> docsets = new LinkedHashMap<>();
        Map<String, Object> specialPatients = new LinkedHashMap<>();
        Map<String, Object> specialDocsets = new LinkedHashMap<>();
        for (Long g : mGroups.keySet()) {
            if (!isMember(user, g))
                continue;
            long np = 0, nsp = 0, nd = 0, nsd = 0;
            for (Map<String, Object> p : mPatients)
                if (toLong(p.get("vgroup_key")) == g) {
                    if (isSpecial(p)) nsp++;
                    else np++;
                }
            for (Map<String, Object> d : mDocsets)
                if (toLong(d.get("vgroup_key")) == g) {
                    Map<String, Object> p = null;
                    for (Map<String, Object> x : mPatients)
                        if (toLong(x.get("patient_key")) == toLong(d.get("patient_key")))
                            p = x;
                    if (p != null && isSpecial(p)) nsd++;
                    else nd++;
                }
            patients.put(String.valueOf(g), np);
            docsets.put(String.valueOf(g), nd);
            specialPatients.put(String.valueOf(g), nsp);
            specialDocsets.put(String.valueOf(g), nsd);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("patients", patients);
        r.put("docsets", docsets);
        r.put("special_patients", specialPatients);
        r.put("special_docsets", specialDocsets);
        return r;
    }

    /** The app's special patients (@@template, @@outreach, @@timeseries) start with "@@". */
    private static boolean isSpecial(Map<String, Object> p) {
        return str(p.get("patient_id_value")).startsWith("@@");
    }

    // ---------------------------------------------------------------- helpers

    private static List<Object> page(List<Object> all, int page, int per) {
        int from = Math.max(0, (page - 1) * per);
        if (from >= all.size())
            return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + per)));
    }

    /** "from,to" with either side empty; dates in the app's pattern (yyyy-MM-dd'T'HH:mm:ss.SSSZ). */
    private static boolean inRange(String value, String[] range) {
        long t = parseStamp(value);
        if (range.length > 0 && !range[0].isEmpty() && t < parseStamp(range[0]))
            return false;
        return !(range.length > 1 && !range[1].isEmpty() && t > parseStamp(range[1]));
    }

    private static void sortByUpdated(List<Map<String, Object>> l) {
        l.sort((a, b) -> Long.compare(parseStamp(str(a.get("updated_dttm"))), parseStamp(str(b.get("updated_dttm")))));
    }

    /** A strictly increasing time stamp, so paging by updated_dttm never skips a row. */
    private synchronized String stamp() {
        long now = Math.max(System.currentTimeMillis(), mLastStamp + 1);
        mLastStamp = now;
        return format(new Date(now));
    }

    private static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static long parseStamp(String s) {
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(s).getTime();
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime();
            } catch (ParseException e2) {
                throw new IllegalArgumentException("bad date: " + s);
            }
        }
    }

    /** XDS times (yyyyMMddHHmmss, local time of the sender) into the app's pattern; "" stays "". */
    private static String xdsToStamp(String xds) {
        if (xds == null || xds.isEmpty())
            return "";
        try {
            // The value is parsed in the JVM's default time zone, whereas XDS metadata times are
            // UTC. format then writes the result as UTC, so the stored time is shifted by the
            // server's offset unless its default zone is UTC.
            return format(new SimpleDateFormat("yyyyMMddHHmmss".substring(0, xds.length())).parse(xds));
        } catch (ParseException | IndexOutOfBoundsException e) {
            return xds;
        }
    }

    /** An XDS code object becomes the app's "code^^scheme" text; an empty code becomes "". */
    private static String codeOut(Object code) {
        if (!(code instanceof Map))
            return "";
        Map<String, Object> c = asMap(code);
        String value = str(c.get("code"));
        if (value.isEmpty())
            return "";
        String scheme = str(c.get("codingScheme"));
        return scheme.isEmpty() ? value : value + "^^" + scheme;
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty())
            return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                m.put(k, v);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return m;
    }

    /** Parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find())
            throw new IllegalArgumentException("not multipart");
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            // find takes the first name="..." anywhere in the part headers. A filename parameter
            // placed before name would therefore be taken as the part's name, while multipart lets
            // Content-Disposition parameters come in any order.
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (n.find())
                parts.put(n.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("error", message);
        return e;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map))
            throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) o;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long toLong(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString());
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String randomString() {
        byte[] b = new byte[18];
        mRandom.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String sha(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data))
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
