/*
 * Keeps a local database in step with a remote server for patients and docsets, in both
 * directions. init starts one handler thread for pushing docsets and one for pushing patients,
 * plus, for each local vgroup key, one thread for fetching docsets and one for fetching patients;
 * it also starts four timers, two that repair abnormal records, one that uploads sync information
 * and one that refreshes remote counts. A command posted to a thread runs a fetch or push method
 * that sends an HTTP request through MyRequestAsyncTask. The response handler writes results to
 * the database and posts the next command with a delay, so each loop keeps itself going until sync
 * is turned off. A private preference file holds the on/off flag, a per-vgroup last-sync cursor
 * for each kind of record and the last online time.
 */
package kr.galsavo.m_teresa.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;
import kr.galsavo.m_teresa.utils.TestHelper;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySyncManager {
    /**
     * Message what codes that MyHandlerThread.handleMessage dispatches on; the two fetch codes
     * expect a local vgroup key in the message Bundle, and the two push codes do not.
     */
    static final private int COMMAND_FETCH_DOCSET   = 1;
    static final private int COMMAND_PUSH_DOCSET    = 2;
    static final private int COMMAND_FETCH_PATIENT  = 3;
    static final private int COMMAND_PUSH_PATIENT   = 4;

    static final private int COMMAND_LOOP_TEST    = 255;

    static final private String TAG = MySyncManager.class.getName();

    /**
     * Receives sync results. Every direct call to it in this class first checks the field for
     * null, so a missing listener only drops the event.
     */
    public static interface SyncManagerCallback {
        public void onSyncDocument(List<Long> document_keys);
        public void onSyncDocumentFailed(List<Long> document_keys);
        /**
         * Sent when a fetched docset page holds fewer docsets than the fetch size asked for that
         * local vgroup key.
         */
        public void onNoMoreDocsetsToFetch(long local_vgroup_key);
        public void onSyncDocset(List<Long> docset_keys);
        /**
         * Called with null after a successful bulk patient push, and with the saved local keys,
         * possibly empty, after each fetched patient page.
         */
        public void onSyncPatient(List<Long> patient_keys);
        /**
         * Used here with type "Vgroup" when the local vgroup row has no usable remote key or its
         * JSON cannot be read.
         */
        public void onSyncFailed(String type, String id, String message);
        /**
         * Gets the first response object and true on status 200 with a non-empty reply; otherwise
         * null and false.
         */
        public void onGetMe(JSONObject rs, boolean result);
    }

    /**
     * Guards for setSyncOnOff: they are only raised when 0 and only lowered when above 0, so each
     * stays 0 or 1. A value of 1 means that loop was started and not stopped; destroy sets both
     * back to 0.
     */
    private int mSyncCounterDocsets = 0;
    private int mSyncCounterPatients = 0;

    private DBManager db;
    /**
     * Supplies the fetch and push page sizes and the fetch interval; the patient push size is
     * lowered here after a failed relayed push.
     */
    private SyncStrategy mSyncStrategy;
    private SyncManagerCallback mSyncManagerCallback;

    /**
     * The one thread that runs every docset push, whatever the vgroup. It is null before init and
     * after destroy, and then cmdPushDocsets does nothing.
     */
    private MyHandlerThread mCommandPushDocsetsThread;
    /* COMMAND_FETCH_DOCSETS handlers per local vgroup key. */
    private ConcurrentHashMap<Long, MyHandlerThread> mCommandFetchDocsetsThreadSet;
    /**
     * The patient counterpart of the docset push thread, with the same null rule for
     * cmdPushPatients.
     */
    private MyHandlerThread mCommandPushPatientsThread;
    /* COMMAND_FETCH_PATIENTS handlers per local vgroup key. */
    private ConcurrentHashMap<Long, MyHandlerThread> mCommandFetchPatientsThreadSet;

    private Context mContext;
    private Session mSession;

    /**
     * Created in init and cancelled and nulled in destroy; the null checks in init keep a timer
     * from being scheduled twice.
     */
    private Timer mAbnormalDocsetsTimer;
    private Timer mAbnormalPatientsTimer;
    private Timer mSyncInformationTimer;
    private Timer mDashboardInformationTimer;

    /**
     * Set at the end of init and cleared in destroy; init returns early when it is set, and
     * destroy does nothing when it is clear.
     */
    private boolean initialized = false;

    /**
     * Remote counts from the COUNT_OBJECTS reply, keyed by remote vgroup key parsed from the
     * reply's JSON keys. This class only adds or overwrites entries, from a request callback, and
     * readers get the same map objects through the getters.
     */
    private final HashMap<Long, Integer> mRemoteGeneralPatientCount = new HashMap<Long, Integer>();
    private final HashMap<Long, Integer> mRemoteGeneralDocsetCount = new HashMap<Long, Integer>();

    /**
     * Same keying as the general counts, filled from the special_patients and special_docsets
     * objects of the same reply.
     */
    private final HashMap<Long, Integer> mRemoteSpecialPatientCount = new HashMap<Long, Integer>();
    private final HashMap<Long, Integer> mRemoteSpecialDocsetCount = new HashMap<Long, Integer>();

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Static, so every instance shares it; each constructor call overwrites it with
     * Settings.Secure.ANDROID_ID, and it stays null until the first instance is built.
     */
    public static String mAndroidId;

    /**
     * Logs and returns whatever the most recent constructor stored.
     */
    public static String getAndroidId() {
        Log.i(TAG, "Android Id: " + mAndroidId);
        return mAndroidId;
    }

    /**
     * Only stores its arguments, reads the device id and creates the empty thread maps; no thread
     * or timer runs until init.
     */
    public MySyncManager(Context context, DBManager db, SyncManagerCallback syncManagerCallback, Session session) {
        mContext = context;
        mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.db = db;
        this.mSyncManagerCallback = syncManagerCallback;
        this.mSyncStrategy = new SyncStrategy();
        this.mSession = session;
        this.mCommandFetchDocsetsThreadSet = new ConcurrentHashMap<>();
        this.mCommandFetchPatientsThreadSet = new ConcurrentHashMap<>();

    }

    public DBManager getDb() {
        return db;
    }

    /**
     * Threads are started before the timers. awaitHandler blocks until each thread has built its
     * Handler, so a cmd call made right after init is not dropped because mHandler is still null.
     */
    public void init() {
        if (initialized) {
            Log.w(TAG, "Sync already initialized.");
            return;
        }
        mCommandPushDocsetsThread = new MyHandlerThread("COMMAND_PUSH_DOCSETS");
        mCommandPushDocsetsThread.start();
        mCommandPushDocsetsThread.awaitHandler();

        mCommandPushPatientsThread = new MyHandlerThread("COMMAND_PUSH_PATIENTS");
        mCommandPushPatientsThread.start();
        mCommandPushPatientsThread.awaitHandler();

        // Fetch threads exist only for the vgroup keys the session holds at this moment;
        // cmdFetchDocsets and cmdFetchPatients silently ignore any other key.
        for(Long vgroup_key : mSession.getMyVgroupKeys()) {
            MyHandlerThread tempDocset = new MyHandlerThread("COMMAND_FETCH_DOCSETS" + vgroup_key);
            MyHandlerThread tempPatient = new MyHandlerThread("COMMAND_FETCH_PATIENTS" + vgroup_key);

            // Both threads are started before either is awaited, so their loopers come up side by
            // side.
            tempDocset.start();
            tempPatient.start();
            tempDocset.awaitHandler();
            tempPatient.awaitHandler();

            mCommandFetchDocsetsThreadSet.put(vgroup_key, tempDocset);
            mCommandFetchPatientsThreadSet.put(vgroup_key, tempPatient);
        }

        // First run after 200 ms, then every 300000 ms, which is five minutes, on this timer's own
        // thread.
        if (mAbnormalDocsetsTimer == null) {
            mAbnormalDocsetsTimer = new Timer("HandleAbnormalDocsets");
            mAbnormalDocsetsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "[handle abnormal docsets] run");
                    handleAbnormalDocsetDocument(1000L);
                }
            }, 200L, 300000L);
        }

        // Also every five minutes, starting 100 ms after the docset repair timer.
        if (mAbnormalPatientsTimer == null) {
            mAbnormalPatientsTimer = new Timer("HandleAbnormalPatients");
            mAbnormalPatientsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "[handle abnormal patients] run");
                    handleAbnormalPatients();

                }
            }, 300L, 300000L);
        }

        // Every 1800000 ms, which is thirty minutes, and only while a user is signed in (key above
        // 0), posts the JSON built by TestHelper.displaySyncInfo to ServerEndpoint.LOG and ignores
        // the reply.
        if (mSyncInformationTimer == null) {
            mSyncInformationTimer = new Timer("SyncInformation");
            mSyncInformationTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (getDb().getSignInUserKey() > 0) {
                        try {
                            Log.d(TAG, "Sending sync information.");
                            HttpPost post = new HttpPost(ServerEndpoint.LOG);

                            StringEntity sePost = new StringEntity(
                                    TestHelper.displaySyncInfo(getDb(), mContext, mSession).toString(),
                                    HTTP.UTF_8);
                            sePost.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
                            post.setEntity(sePost);
                            new MyRequestAsyncTask(
                                    new MyRequestAsyncTask.Callback() {

                                        @Override
                                        public void onCompleted(List<JSONObject> infos,
                                                int statusCode) {
                                            // Do nothing.
                                        }

                                    }, mSession.getAccessToken()).execute(post);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 500L, 1800000L);
        }

        // Unlike scheduleAtFixedRate above, schedule times each 30000 ms period from when the
        // previous run actually began, so late runs are not made up in a burst.
        if (mDashboardInformationTimer == null) {
            mDashboardInformationTimer = new Timer("DashboardInformation");
            mDashboardInformationTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    /* The latch is not awaited here. */
                    CountDownLatch latch = new CountDownLatch(1);
                    refreshRemoteDocsetPatientCount(latch);
                }

            }, 1100L, 30000L);
        }

        initialized = true;
    }

    /**
     * Pending messages are removed before each quit. A command already running, or a request
     * already in flight, can still finish; if it later calls a cmd method, it finds the push field
     * null or the map entry gone, and the post is dropped.
     */
    public void destroy() {
        if (initialized) {
            if (mCommandPushDocsetsThread != null) {
                mCommandPushDocsetsThread.mHandler.removeMessages(COMMAND_PUSH_DOCSET);
                mCommandPushDocsetsThread.quit();
                mCommandPushDocsetsThread = null;
            }

            if (mCommandPushPatientsThread != null) {
                mCommandPushPatientsThread.mHandler.removeMessages(COMMAND_PUSH_PATIENT);
                mCommandPushPatientsThread.quit();
                mCommandPushPatientsThread = null;
            }

            // Removing entries from a ConcurrentHashMap while walking its keySet is allowed; the
            // iterator is weakly consistent and does not throw ConcurrentModificationException.
            for(Long vgroup_key : mCommandFetchDocsetsThreadSet.keySet()) {
                if(mCommandFetchDocsetsThreadSet.get(vgroup_key) != null) {
                    mCommandFetchDocsetsThreadSet.get(vgroup_key).mHandler.removeMessages(COMMAND_FETCH_DOCSET);
                    mCommandFetchDocsetsThreadSet.get(vgroup_key).quit();
                    mCommandFetchDocsetsThreadSet.remove(vgroup_key);
                }
            }

            for(Long vgroup_key : mCommandFetchPatientsThreadSet.keySet()) {
                if(mCommandFetchPatientsThreadSet.get(vgroup_key) != null) {
                    mCommandFetchPatientsThreadSet.get(vgroup_key).mHandler.removeMessages(COMMAND_FETCH_PATIENT);
                    mCommandFetchPatientsThreadSet.get(vgroup_key).quit();
                    mCommandFetchPatientsThreadSet.remove(vgroup_key);
                }
            }

            if (mAbnormalDocsetsTimer != null) {
                mAbnormalDocsetsTimer.cancel();
                mAbnormalDocsetsTimer = null;
            }

            if (mAbnormalPatientsTimer != null) {
                mAbnormalPatientsTimer.cancel();
                mAbnormalPatientsTimer = null;
            }

            if (mSyncInformationTimer != null) {
                mSyncInformationTimer.cancel();
                mSyncInformationTimer = null;
            }

            if (mDashboardInformationTimer != null) {
                mDashboardInformationTimer.cancel();
                mDashboardInformationTimer = null;
            }

            // The sync loops end with their threads, so the next setSyncOnOff(true) starts them again.
            mSyncCounterDocsets = 0;
            mSyncCounterPatients = 0;
            initialized = false;
        }
    }

    /**
     * May be replaced at any time, even with null; the threads and callbacks read the field each
     * time they use it.
     */
    public void setSyncManagerCallback(SyncManagerCallback syncManagerCallback) {
        this.mSyncManagerCallback = syncManagerCallback;
    }

    /**
     * Returns at once. The result arrives later through onGetMe, and a successful reply also
     * stamps the last online time.
     */
    public void getMe(){
        HttpGet httpGet = new HttpGet(ServerEndpoint.ME_URL);
        new MyRequestAsyncTask(new MyRequestAsyncTask.Callback() {

            @Override
            public void onCompleted(List<JSONObject> rs, int status_code) {
                JSONObject me = null;
                boolean result = false;
                // Because of the && order, rs.size() is read only after the status check; a 200
                // with an empty list still reports false.
                if(status_code == 200 && rs.size() > 0){
                    me = rs.get(0);
                    result = true;

                    setLastOnlineDttm();
                }
                if(mSyncManagerCallback != null) {
                    mSyncManagerCallback.onGetMe(me, result);
                }
            }
        }, mSession.getAccessToken()).execute(httpGet);
    }

    /**
     * Moves one patient's stored sync status a step. The current status comes from the JSON, or 0
     * when the field is absent or an empty string, and DBManager.nextPatientSyncStatus picks the
     * next one from it and the action. The JSON must hold patient_id_value and vgroup_key, or a
     * JSONException is thrown before anything is written.
     */
    private void setNextStatusPatientStatus(JSONObject p, int action) throws JSONException {
        int currentSyncStatus = 0;
        if(p != null && p.has("sync_status") && !StringUtil.isEmpty(p.getString("sync_status"))) {
            currentSyncStatus = p.getInt("sync_status");
        }
        int next_status = this.getDb().nextPatientSyncStatus(currentSyncStatus, action);
        this.getDb().setPatientSyncStatus(p.getString("patient_id_value"), p.getLong("vgroup_key"), next_status);
    }

    /**
     * Posts one push command and one fetch command per vgroup key, each with a 15 ms delay, and
     * only while the session token is valid. Each loop then keeps itself going from its response
     * handler.
     */
    public void startPatientSync() {
        if(!mSession.isTokenExpired()) {
            cmdPushPatients(15L);
        }
        if(!mSession.isTokenExpired()) {
            for(Long local_vgroup_key : mSession.getMyVgroupKeys()) {
                Log.d(TAG, "startPatientSync: vgroup_key: " + local_vgroup_key);
                cmdFetchPatients(15L, local_vgroup_key);
            }
        }

    }

    /**
     * Same pattern as startPatientSync, for docsets.
     */
    public void startDocsetSync() {
        if(!mSession.isTokenExpired()) {
            cmdPushDocsets(15L);
        }
        if(!mSession.isTokenExpired()) {
            for(Long local_vgroup_key : mSession.getMyVgroupKeys()) {
                Log.d(TAG, "startDocsetSync: vgroup_key: " + local_vgroup_key);
                cmdFetchDocsets(15L, local_vgroup_key);
            }
        }
    }

    /**
     * Queues a push on the docset push thread. The delay is stored on the thread rather than on
     * the message, and handleMessage sleeps for it (see MyHandlerThread.post).
     */
    public void cmdPushDocsets(long delayed) {

        if (mCommandPushDocsetsThread != null) {
            mCommandPushDocsetsThread.post(COMMAND_PUSH_DOCSET, delayed);
        }

    }

    /**
     * Patient counterpart of cmdPushDocsets.
     */
    public void cmdPushPatients(long delayed) {
        if (mCommandPushPatientsThread != null) {
            mCommandPushPatientsThread.post(COMMAND_PUSH_PATIENT, delayed);
        }
    }

    /**
     * Looks up the fetch thread for this key. A key that has no thread, because it was not in the
     * session at init, is ignored. The key travels in the message Bundle.
     */
    public void cmdFetchDocsets(long delayed, Long local_vgroup_key){
        if(mCommandFetchDocsetsThreadSet.get(local_vgroup_key) != null) {

            Log.d(TAG, String.format("[cmdFetchDocsets] COMMAND_FETCH_DOCSETS Delay: %d, local_vgroup_key: %d", delayed, local_vgroup_key));
            mCommandFetchDocsetsThreadSet.get(local_vgroup_key).post(COMMAND_FETCH_DOCSET, delayed, local_vgroup_key);
        }
    }

    /**
     * Patient counterpart of cmdFetchDocsets, with the same rule for unknown keys.
     */
    public void cmdFetchPatients(long delayed, Long local_vgroup_key){
        if(mCommandFetchPatientsThreadSet.get(local_vgroup_key) != null) {

            Log.d(TAG, String.format("[cmdFetchPatients] COMMAND_FETCH_PATIENTS Delay: %d, local_vgroup_key: %d", delayed, local_vgroup_key));
            mCommandFetchPatientsThreadSet.get(local_vgroup_key).post(COMMAND_FETCH_PATIENT, delayed, local_vgroup_key);
        }
    }

    /**
     * Records the status change with DBManager.ACTION_DEMON_HTTP_POST. The push thread and the
     * abnormal-patient repair both push this way.
     */
    public void pushPatientsToCloudByDemon(JSONArray pushPatients, boolean relay){
        pushPatientsToCloud(pushPatients, relay, DBManager.ACTION_DEMON_HTTP_POST);
    }

    /**
     * Same push, recording DBManager.ACTION_USER_POST_PUT as the sync action.
     */
    public void pushPatientsToCloudByUser(JSONArray pushPatients, boolean relay){
        pushPatientsToCloud(pushPatients, relay, DBManager.ACTION_USER_POST_PUT);
    }

    /**
     * Moves each patient's sync status one step, then sends all of them in one bulk POST under a
     * "patients" key; an AfterPushPatients thread handles the reply. A null or empty batch sends
     * nothing and, when relay is set, asks again after 60000 ms, which is how the push loop idles
     * while there is nothing to send.
     */
    private void pushPatientsToCloud(JSONArray pushPatients, final boolean relay, int sync_action){
        if (pushPatients == null || pushPatients.length() == 0) {
            Log.d(TAG, "Start of pushPatientsToCloud. Array size: 0 or Array is null.");
            if(relay) {
                long delayed = 60000L;
                cmdPushPatients(delayed);
            }
        } else {
            Log.d(TAG, "Start of pushPatientsToCloud. Array size: " + pushPatients.length());

            // A patient whose status update throws is still sent; only its status write is
            // skipped.
            for (int i = 0; i < pushPatients.length(); ++i) {
                JSONObject p;
                try {
                    p = pushPatients.getJSONObject(i);
                    setNextStatusPatientStatus(p, sync_action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Each reply is handed to a new thread, so the database work and the next command do
            // not run inside the request task's callback.
            MyRequestAsyncTask.Callback afterPushPatients = new MyRequestAsyncTask.Callback() {

                @Override
                public void onCompleted(List<JSONObject> results, int status_code) {
                    new AfterPushPatients(status_code, relay, results).start();
                }

            };

            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("patients", pushPatients);

                HttpPost httpPost = new HttpPost(ServerEndpoint.PATIENT_BULK_UPLOAD_URL);
                StringEntity sePost = new StringEntity(jsonParam.toString(), HTTP.UTF_8);
                sePost.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8"));
                httpPost.setEntity(sePost);

                new MyRequestAsyncTask(afterPushPatients, mSession.getAccessToken()).execute(httpPost);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles one bulk patient upload reply. On failure, with relay set and sync on, it halves the
     * push size but never below the strategy minimum, then retries after 60000 ms. For example, a
     * size of 100 becomes 50, then 25, and so on down to the minimum. On success it notifies,
     * stamps the online time, logs the reply and, with relay, posts the next push.
     */
    class AfterPushPatients extends Thread {
        int statusCode;
        boolean relay;
        List<JSONObject> results;


        public AfterPushPatients(int status_code, boolean relay, List<JSONObject> results){
            this.statusCode = status_code;
            this.relay = relay;
            this.results = results;
        }

        @Override
        public void run() {
            Log.d(TAG, "[Patient Sender] Received response. Status Code: " + statusCode);
            Log.d(TAG, "[Patient Sender] " + results.toString());

            // Both 200 and 201 count as success; any other code, including failures reported by
            // the request task, takes the error branch.
            if (statusCode != 201 && statusCode != 200) {
                Log.e(TAG, "[Patient Sender] Sending patients error. Error code: " + statusCode + ", "
                        + "message: " + results.toString());

                // A one-off push, with relay false, just logs the failure and does not retry; only
                // a relayed push that still has sync on shrinks and reposts.
                if(relay && isSyncOn()) {
                    // PUSH_PATIENT failed.
                    // Let's split the data to smaller chunk.
                    mSyncStrategy.setPatientPushSize(
                            Math.max(
                                    mSyncStrategy.getPatientPushSize() / 2,
                                    mSyncStrategy.getMinPatientPushSize()));
                    // Retry after a minute
                    cmdPushPatients(60000L);
                }
            } else {
                // null because a push reply carries no list of local keys.
                if (mSyncManagerCallback != null) {
                    mSyncManagerCallback.onSyncPatient(null);
                }

                setLastOnlineDttm();

                // Only logs each returned key and value; nothing from the reply is written back to
                // the database.
                for (JSONObject o : results) {

                    Iterator<String> iterator = o.keys();
                    while (iterator.hasNext()) {
                        String key;
                        try {
                            key = iterator.next();
                            Log.d(TAG, key);
                            String value = o.getString(key);
                            Log.d(TAG, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                /* If relay is true, send the next PUSH_PATIENT request almost immediately. */
                if (relay && isSyncOn()) {
                    cmdPushPatients(10L);
                }

            }
        }
    }

    /**
     * Wraps one docset in an array and pushes it under the same rules as pushDocsetsToCloud.
     */
    public void pushDocsetToCloud(JSONObject docset, boolean relay){
        JSONArray arr = new JSONArray();
        arr.put(docset);
        pushDocsetsToCloud(arr, relay);
    }

    /**
     * Runs on the caller's thread, which is the docset push thread or the abnormal-docset timer,
     * and blocks for up to two minutes per document while it waits for the upload callback. Each
     * docset is marked sending, and its unsynched documents are uploaded one at a time. The docset
     * is marked sent only if every document succeeded; otherwise it gets sending error. With relay
     * set and sync on, the next push is then posted.
     */
    public void pushDocsetsToCloud(JSONArray docsets, final boolean relay) {
        // With relay set, an empty batch means nothing is waiting, so the loop checks again after
        // 60000 ms.
        if (docsets == null || docsets.length() == 0) {
            Log.d(TAG, "pushDocsetsToCloud. null or lenth is 0");

            if(relay) {
                long delayed = 60000L;
                cmdPushDocsets(delayed);
            }

            return;
        }

        Log.d(TAG, "pushDocsetsToCloud. Docset count: " + docsets.length());

        // UIDs of docsets whose documents all went up; used only to choose the delay of the next
        // push.
        List<String> docsetSuccess = new ArrayList<String>();
        for(int i = 0 ; i < docsets.length() ; i++){
            try {
                JSONObject docset = docsets.getJSONObject(i);
                long local_vgroup_key = docset.getLong("vgroup_key");
                this.getDb().setDocsetSyncStatusSending(docset.getString("docset_uid"), local_vgroup_key);

                // Only documents not yet synched are sent; the patient and vgroup rows supply the
                // metadata attached to every document.
                JSONArray documents = this.getDb().getDocumentsLocalUnsynched(docset.getLong("docset_key"));
                JSONObject patient = this.getDb().getPatientLocal(docset.getLong("patient_key"));
                JSONObject vgroup = this.getDb().getVgroupLocal(local_vgroup_key);

                // final so that the anonymous upload callback can add to it.
                final List<String> documentSuccess = new ArrayList<String>();
                for (int j = 0; j < documents.length(); ++j) {
                    JSONObject d1 = documents.getJSONObject(j);
                    // fileTmp is only checked and logged; the upload itself sends file, resolved
                    // under MyKey.ROOT_PATH.
                    File fileTmp = new File(FileUtil
                            .getDirectoryFromRemoteDocument(d1
                                    .getLong("document_key")), d1
                            .getString("location_path"));

                    File file = new File(MyKey.ROOT_PATH, d1.getString("location_path"));

                    // A missing file is recorded as failed and the document is skipped, so it is
                    // neither marked sending nor handed to the sender.
                    if (!file.exists()) {
                        Log.d(TAG, file.getAbsolutePath());
                        this.getDb().setDocumentSendingFailed(d1.getString("document_uid"), local_vgroup_key);
                        continue;
                    }
                    if (!fileTmp.exists()) {
                        Log.d(TAG, fileTmp.getAbsolutePath());
                    }

                    // The values below are copied from the docset, document, patient and vgroup
                    // JSON. A required key that is absent throws, and the outer catch then skips
                    // the rest of this docset, its later documents and its final status write.
                    long docset_key = docset.getLong("docset_key");
                    String docset_title = docset.getString("docset_title");
                    String docset_class_uid = docset.getString("docset_class_uid");
                    String docset_uid = docset.getString("docset_uid");
                    String document_uid = d1.getString("document_uid");
                    final Long document_key = d1.getLong("document_key");
                    /* The source uid is fixed. */
                    String source_uid = "1.2.410.200055.140.2.1.1.6289";
                    String patient_id_value = patient.getString("patient_id_value");
                    String patient_name = StringUtil.nullConvert(patient.getString("patient_name"));
                    String patient_sex = StringUtil.nullConvert(patient.getString("patient_sex"));

                    // Stays null when the birth date is absent, empty, or the text "null", which
                    // org.json's getString returns for a JSON null.
                    Date patient_birth_dttm = null;
                    if (patient.has("patient_birth_dttm") && !StringUtil.isEmpty(patient.getString("patient_birth_dttm"))
                            && !"null".equals(patient.getString("patient_birth_dttm"))){
                        patient_birth_dttm = DateUtil.convertStringToDate(patient.getString("patient_birth_dttm"));
                    }

                    String vgroup_id = vgroup.getString("vgroup_id");
                    String vgroup_id_type = vgroup.getString("vgroup_id_type");

                    // Optional document fields fall back to null when absent, while
                    // docset_comments and related_document_uid below fall back to an empty string.
                    String class_code;
                    if (d1.has("class_code")) {
                        class_code = d1.getString("class_code");
                    } else {
                        class_code = null;
                    }

                    String language_code;
                    if (d1.has("language_code")) {
                        language_code = d1.getString("language_code");
                    } else {
                        language_code = null;
                    }

                    String document_status;
                    if (d1.has("document_status")) {
                        document_status = d1.getString("document_status");
                    } else {
                        document_status = null;
                    }

                    String type_code;
                    if (d1.has("type_code")) {
                        type_code = d1.getString("type_code");
                    } else {
                        type_code = null;
                    }

                    String mime_type;
                    if (d1.has("mime_type")) {
                        mime_type = d1.getString("mime_type");
                    } else {
                        mime_type = null;
                    }

                    String docset_comments;
                    if (docset.has("docset_comments")) {
                        docset_comments = docset.getString("docset_comments");
                    } else {
                        docset_comments = "";
                    }

                    // created_dttm must be present on both the docset and the document, or this
                    // docset is abandoned through the outer catch.
                    Date createdDttmDocset = DateUtil.convertStringToDate(docset.getString("created_dttm"));
                    Date createdDttmDocument = DateUtil.convertStringToDate(d1.getString("created_dttm"));

                    String relatedDocumentUid;
                    if(d1.has("related_document_uid")) {
                        relatedDocumentUid = d1.getString("related_document_uid");
                    } else {
                        relatedDocumentUid = "";
                    }

                    /* Copies captured by the callback below. */
                     final Long document_key1 = document_key;
                     final String document_uid1 = document_uid;
                     final Long local_vgroup_key1 = local_vgroup_key;

                    // Marked sending just before the upload; only the callback marks the document
                    // sent, and only on 200 or 201.
                    this.getDb().setDocumentSyncSending(document_uid, local_vgroup_key);
                    // A new latch for each document makes the documents go up strictly one after
                    // another on this thread.
                    final CountDownLatch latch = new CountDownLatch(1);
                    MyRequestAsyncTask.Callback mhdCallback = new MyRequestAsyncTask.Callback() {

                        @Override
                        public void onCompleted(List<JSONObject> docs, int status_code) {
                            Log.d(TAG, "MHD Sender Result: " + status_code);
                            if (status_code == 201 || status_code == 200) {
                                documentSuccess.add(document_uid1);
                                MySyncManager.this.getDb().setDocumentSyncSent(document_uid1, local_vgroup_key1);
                                setLastOnlineDttm();
                            } else {
                                Log.e(TAG, "Error sending document via MHD, document_uid: " + document_uid1);
                            }
                            // decrement the counter of CountDownLatch
                            latch.countDown();
                        }
                    };

                    // MyMHDSender passes this callback and the session access token into
                    // MHDSender.sendDocument; the 0 is the regionCode argument. The await after it
                    // returns false on a two-minute timeout, and the loop moves on, so the
                    // document counts only if its callback has already run.
                    try {
                        new MyMHDSender(docset_key, docset_uid, document_key, document_uid, mhdCallback)
                                .sendDocument(file, docset_title, docset_class_uid,
                                        docset_uid, document_uid, source_uid,
                                        patient_id_value, patient_name, patient_sex, patient_birth_dttm,
                                        vgroup_id, vgroup_id_type, 0, class_code, document_status,
                                        language_code, type_code, mime_type, docset_comments,
                                        createdDttmDocset, createdDttmDocument, relatedDocumentUid
                                );

                        //wait until counter is 0, at most two minutes
                        latch.await(2, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        // Reached only on interruption; a timeout does not throw.
                        e.printStackTrace();
                        Log.e(TAG, "TIMEOUT local document_key: " + document_key1);
                    }
                }

                // ">=" means a docset with no unsynched documents (0 >= 0) is marked sent at once.
                // A skipped missing file leaves the count short: for example, 3 documents with one
                // file missing give 2 successes, so the docset gets sending error.
                if (documentSuccess.size() >= documents.length()) {
                    this.getDb().setDocsetSyncStatusSent(docset.getString("docset_uid"), local_vgroup_key);
                    docsetSuccess.add(docset.getString("docset_uid"));
                } else {
                    this.getDb().setDocsetSyncStatusSendingError(docset.getString("docset_uid"), local_vgroup_key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The delay before the next push is 10 ms when at least one docset fully succeeded and
        // 60000 ms when none did, including when every docset threw. For example, 3 of 3 or 2 of 3
        // sent gives 10 ms, while 0 of 3 gives 60000 ms.
        long delay = 0;
        if (docsetSuccess.size() >= docsets.length() && docsets.length() > 0) {
            delay = 10;
        } else if (docsetSuccess.size() > 0 && docsetSuccess.size() < docsets.length()) {
            delay = 10;
        } else {
            delay = 60000L;
        }
        if (isSyncOn() && relay) {
            cmdPushDocsets(delay);
        }
    }

    /**
     * Requests one page of patients for this local vgroup, ordered by updated_dttm and starting
     * from the stored cursor. An AfterFetchPatients thread handles the reply and posts the next
     * fetch. If the vgroup row is missing or its remote key is negative, no request is made and
     * nothing is posted from here.
     */
    public void fetchPatientsFromCloud(int fetch_size, final long local_vgroup_key) {
        Log.d(TAG, "[Patient Receive] Start of fetchPatientsFromCloud. fetch size: "
                + fetch_size + " local_vgroup_key: " + local_vgroup_key);

        final int fetchSize = fetch_size;
        final MyRequestAsyncTask.Callback callback = new MyRequestAsyncTask.Callback() {

            @Override
            public void onCompleted(List<JSONObject> rs, int status_code) {
                new AfterFetchPatients(fetchSize, local_vgroup_key, status_code, rs).start();
            }

        };

        try {
            JSONObject vgroupLocal = this.getDb().getVgroupLocal(local_vgroup_key);
            // A remote key of 0 passes this test (>= 0), whereas the docset fetch requires a key
            // above 0.
            if(vgroupLocal != null && vgroupLocal.has("remote_vgroup_key") && vgroupLocal.getLong("remote_vgroup_key") >= 0) {
                Log.d(TAG, "[Patient Receive] **vgroup_name: " + vgroupLocal.getString("vgroup_name"));
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("local_vgroup_key", vgroupLocal.getString("vgroup_key")));
                params.add(new BasicNameValuePair("vgroup_key", vgroupLocal.getString("remote_vgroup_key")));
                params.add(new BasicNameValuePair("order", "updated_dttm"));
                // The cursor comes from getLastSyncDateTimePatient, already 1 ms past the stored
                // value, and is sent followed by a comma.
                params.add(new BasicNameValuePair("updated_dttm", this.getLastSyncDateTimePatient(local_vgroup_key) + ","));
                params.add(new BasicNameValuePair("version_code", String.valueOf(37)));
                // Always page 1: the page number never advances, so progress comes only from the
                // updated_dttm cursor moving forward.
                HttpGet httpGet = new HttpGet(ServerEndpoint.PATIENT_URL + "/page/1/per/" + fetchSize + ".json?" + URLEncodedUtils.format(params, "utf-8"));
                new MyRequestAsyncTask(callback, mSession.getAccessToken()).execute(httpGet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches a single patient by patient_id_value and saves the first result; the
     * abnormal-patient repair uses it. Unlike the page fetch, it moves no cursor and posts no
     * further command.
     */
    public void fetchPatientsFromCloud(String patient_id, final long local_vgroup_key) {
        Log.d(TAG, "[Patient Receive] Start of fetchPatientsFromCloud. patient_id: "
                + patient_id + " local_vgroup_key: " + local_vgroup_key);

        MyRequestAsyncTask.Callback callback = new MyRequestAsyncTask.Callback() {

            @Override
            public void onCompleted(List<JSONObject> rs, int status_code) {
                // Any failure while saving, including an absent field, is caught here and only
                // logged.
                try {
                    if ((status_code == 200 || status_code == 201)) {
                        if (rs != null && rs.size() > 0) {
                            JSONObject patient = rs.get(0);
                            MySyncManager.this.getDb().createOrUpdatePatientFromCloud(
                                    StringUtil.nullConvert(patient.getString("patient_id_value")),
                                    StringUtil.nullConvert(patient.getString("patient_name")),
                                    StringUtil.nullConvert(patient.getString("patient_sex")),
                                    StringUtil.nullConvert(patient.getString("patient_photo")),
                                    StringUtil.nullConvert(patient.getString("patient_birth_dttm")),
                                    StringUtil.nullConvert(patient.getString("patient_address")),
                                    StringUtil.nullConvert(patient.getString("patient_phone")),
                                    StringUtil.nullConvert(patient.getString("patient_guardian")),
                                    StringUtil.nullConvert(patient.getString("created_dttm")),
                                    patient.getLong("patient_key"), local_vgroup_key);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            JSONObject vgroupLocal = this.getDb().getVgroupLocal(local_vgroup_key);
            if(vgroupLocal != null && vgroupLocal.has("remote_vgroup_key") && vgroupLocal.getLong("remote_vgroup_key") >= 0) {
                Log.d(TAG, "[Patient Receive] **vgroup_name: " + vgroupLocal.getString("vgroup_name"));
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("local_vgroup_key", vgroupLocal.getString("vgroup_key")));
                params.add(new BasicNameValuePair("vgroup_key", vgroupLocal.getString("remote_vgroup_key")));
                params.add(new BasicNameValuePair("order", "updated_dttm"));
                params.add(new BasicNameValuePair("patient_id_value",patient_id));
                params.add(new BasicNameValuePair("version_code", String.valueOf(37)));
                HttpGet httpGet = new HttpGet(ServerEndpoint.PATIENT_URL + ".json?" + URLEncodedUtils.format(params, "utf-8"));
                new MyRequestAsyncTask(callback, mSession.getAccessToken()).execute(httpGet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one fetched page and posts the next fetch for the same vgroup. It waits 10 ms when the
     * number saved reaches the page size and the strategy interval otherwise. For example, with
     * fetchSize 50, 50 saved patients means more may be waiting, while 49, or 50 received with one
     * failing to save, pauses for the interval.
     */
    class AfterFetchPatients extends Thread {
        long local_vgroup_key;
        int fetchSize, statusCode;
        List<JSONObject> objects;

        public AfterFetchPatients(int fetchSize, long localVgroupKey, int statusCode, List<JSONObject> objects){
            this.local_vgroup_key = localVgroupKey;
            this.fetchSize = fetchSize;
            this.statusCode = statusCode;
            this.objects = objects;
        }

        @Override
        public void run() {
            long begin = new java.util.Date().getTime();
            int patientCount = 0;
            List<Long> syncedPatientKeys = new ArrayList<Long>();
            boolean saveFailed = false;
            // Only 200 counts as success here; any other code, even 201, skips saving and retries
            // after the interval.
            if (statusCode == 200) {
                setLastOnlineDttm();
                for (JSONObject patient : objects) {
                    try {
                        long local_patient_key = MySyncManager.this.getDb().createOrUpdatePatientFromCloud(
                                StringUtil.nullConvert(patient.getString("patient_id_value")),
                                StringUtil.nullConvert(patient.getString("patient_name")),
                                StringUtil.nullConvert(patient.getString("patient_sex")),
                                StringUtil.nullConvert(patient.getString("patient_photo")),
                                StringUtil.nullConvert(patient.getString("patient_birth_dttm")),
                                StringUtil.nullConvert(patient.getString("patient_address")),
                                StringUtil.nullConvert(patient.getString("patient_phone")),
                                StringUtil.nullConvert(patient.getString("patient_guardian")),
                                StringUtil.nullConvert(patient.getString("created_dttm")),
                                patient.getLong("patient_key"), local_vgroup_key);
                        // createOrUpdatePatientFromCloud returns a local key above 0 when the save
                        // worked.
                        if (local_patient_key > 0) {
                            syncedPatientKeys.add(local_patient_key);
                            // Patients are saved in response order, so the marker ends at the last
                            // patient saved before the first one that fails. A patient that fails
                            // to save stops the marker for the rest of the page.
                            if (!saveFailed) {
                                MySyncManager.this.setLastSyncDateTimePatient(local_vgroup_key,
                                        patient.getString("updated_dttm"));
                            }
                            ++patientCount;
                        } else {
                            saveFailed = true;
                            Log.e(TAG, "Could not save patient." + patient.toString());
                        }
                    } catch (JSONException e) {
                        // A JSON error counts as a failed save, so the cursor stops advancing at
                        // that point as well.
                        saveFailed = true;
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "[Patient Receive] Received: " + objects.size() + " Saved: " + patientCount + " vgroup_key: " + local_vgroup_key);
                // Called even when nothing was saved, with an empty list.
                if (mSyncManagerCallback != null) {
                    mSyncManagerCallback.onSyncPatient(syncedPatientKeys);
                }
                // keep receiving if there is more patients to backup
                long delay = mSyncStrategy.getIntervalMS();
                if (patientCount >= fetchSize) {
                    Log.d(TAG, "[Patient Receive] keep receiving patients. local_vgroup_key" + local_vgroup_key);
                    cmdFetchPatients(10L, local_vgroup_key);
                } else {
                    Log.d(TAG, "[Patient Receive] no more patients to receive. local_vgroup_key" + local_vgroup_key);
                    cmdFetchPatients(delay, local_vgroup_key);
                }
            } else {
                long delay = mSyncStrategy.getIntervalMS();
                Log.e(TAG, "[Patient Receive] Receiving patients from cloud failed. Error code: " + statusCode + ", local_vgroup_key" + local_vgroup_key);

                cmdFetchPatients(delay, local_vgroup_key);
            }
            long end = new java.util.Date().getTime();
            Log.d(TAG, "[Patient Receive] fetchPatientsFromCloud. elapsed: " + (end - begin));
        }
    }

    /**
     * Requests one page of docsets for the vgroup's remote key, ascending by updated_dttm from the
     * stored cursor and limited to the class UIDs in MyKey.M_TERESA_DOCSET_CLASS_UIDS.
     * AfterFetchDocsets saves them and posts the next fetch. A missing vgroup or a remote key of 0
     * or less reports onSyncFailed and posts nothing, so fetching for that vgroup waits for
     * another cmdFetchDocsets.
     */
    public void fetchDocsetsFromCloud(final int fetch_size, final Long local_vgroup_key) {
        Log.d(TAG, "Starting of fetchDocsetsFromCloud. fetch size: " + fetch_size + " local_vgroup_key: " + local_vgroup_key);

        final int fetchSize = fetch_size;
            MyRequestAsyncTask.Callback requestCallback = new MyRequestAsyncTask.Callback() {
            @Override
            public void onCompleted(List<JSONObject> rs, int status_code) {
                new AfterFetchDocsets(fetchSize, local_vgroup_key, status_code, rs).start();
            }

        };

        JSONObject vgroupLocal = this.getDb().getVgroupLocal(local_vgroup_key);
        String vgroup_id_local = "";
        try {
            if(vgroupLocal != null && vgroupLocal.has("remote_vgroup_key") && vgroupLocal.getLong("remote_vgroup_key") > 0) {
                vgroup_id_local = vgroupLocal.getString("vgroup_id");

                long vgroup_key_remote = vgroupLocal.getLong("remote_vgroup_key");
                // Reading vgroup_name here sends a vgroup row without that key down the
                // JSONException path, to onSyncFailed, before any request is made.
                vgroupLocal.getString("vgroup_name");

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("order", "updated_dttm asc"));
                params.add(new BasicNameValuePair("vgroup_key", String.valueOf(vgroup_key_remote)));
                // Uses the same cursor-plus-1-ms and trailing-comma form as the patient fetch.
                params.add(new BasicNameValuePair("updated_dttm", this.getLastSyncDateTimeDocset(local_vgroup_key) + ","));
                params.add(new BasicNameValuePair("version_code", String.valueOf(37)));
                params.add(new BasicNameValuePair("docset_class_uids", TextUtils.join(",", MyKey.M_TERESA_DOCSET_CLASS_UIDS)));

                HttpGet httpGet = new HttpGet(ServerEndpoint.DOCSET_URL + "/page/1/per/" + fetchSize + ".json?" + URLEncodedUtils.format(params, "utf-8"));
                new MyRequestAsyncTask(requestCallback, mSession.getAccessToken()).execute(httpGet);
            } else {
                Log.d(TAG, "remote vgroup key does not exist. ");
                if (mSyncManagerCallback != null) {
                    mSyncManagerCallback.onSyncFailed("Vgroup", vgroup_id_local, "remote vgroup key does not exist. ");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (mSyncManagerCallback != null) {
                mSyncManagerCallback.onSyncFailed("Vgroup", vgroup_id_local, "Json Exception: " + vgroupLocal.toString());
            }
        }
    }

    /**
     * Saves one fetched docset page. Its finally block always posts the next fetch, so even an
     * unchecked exception does not end the loop. The delay is 10 ms for a full page, 60000 ms for
     * a short page, and 300000 ms after a reply other than 200 or 201. For example, with fetchSize
     * 20, 20 docsets gives 10 ms and 7 gives 60000 ms.
     */
    class AfterFetchDocsets extends Thread {
        int fetchSize;
        long local_vgroup_key;
        int statusCode;
        List<JSONObject> remoteDocsets;

        AfterFetchDocsets(int fetchSize, long local_vgroup_key, int statusCode, List<JSONObject> remoteDocsets){
            this.fetchSize = fetchSize;
            this.local_vgroup_key = local_vgroup_key;
            this.statusCode = statusCode;
            this.remoteDocsets = remoteDocsets;
        }

        @Override
        public void run() {
            long delay = 60000L;
            long begin = new java.util.Date().getTime();
            Log.d(TAG, "onCompleted. vgroup_key: " + local_vgroup_key);

            try {
                if (statusCode == 200 || statusCode == 201) {
                    // All docsets are stored first. Then each one's sync status is recomputed and
                    // the cursor set to its updated_dttm, entry by entry, so after an ascending
                    // page the cursor holds the last entry's time. Unlike the patient fetch, a
                    // failure on one entry does not stop the cursor for later entries.
                    getDb().createDocsetDocumentsFromCloud(remoteDocsets, mSyncManagerCallback);

                    for (JSONObject rd : remoteDocsets) {
                        try {
                            getDb().determineDocsetSyncStatus(rd.getString("docset_uid"), local_vgroup_key);

                            Log.i(TAG, String.format("timestamp: local_vgroup_key: %d, vgroup_name: %s, updated_dttm: %s", local_vgroup_key, rd.getString("vgroup_name"), rd.getString("updated_dttm")));

                            setLastSyncDateTimeDocset(local_vgroup_key, rd.getString("updated_dttm"));
                        } catch (JSONException e) {
                            Log.e(TAG, "json exception --- ");
                            e.printStackTrace();
                        }
                    }
                    setLastOnlineDttm();

                    // With no listener, a short page keeps the default 60000 ms, because only a
                    // full page lowers the delay to 10 ms.
                    if(mSyncManagerCallback != null && remoteDocsets.size() < fetchSize) {
                        mSyncManagerCallback.onNoMoreDocsetsToFetch(local_vgroup_key);
                        delay = 60000L;
                    } else if(remoteDocsets.size() >= fetchSize) {
                        delay = 10L;
                    }
                } else {
                    /* Increase the delay if there are errors. */
                    delay = 300000L;
                    Log.e(TAG, "[Docset Receive] Receiving docsets from cloud failed. Error code: "
                            + statusCode + ", local_vgroup_key" + local_vgroup_key);
                }
            } finally {
                cmdFetchDocsets(delay, local_vgroup_key);
            }

            long end = new java.util.Date().getTime();
            Log.d(TAG, "fetchDocsetsFromCloud. elapsed: " + (end - begin));
        }
    }

    /**
     * Fetches one docset by UID and, on a new thread, saves it without a listener and recomputes
     * its sync status; it posts no follow-up command. The abnormal-docset repair uses it for
     * docsets that need to be received again.
     */
    public void fetchDocsetFromCloudByDocsetUid(final String docset_uid, long local_vgroup_key){
        final long vGroupKey = local_vgroup_key;
        MyRequestAsyncTask.Callback requestCallback = new MyRequestAsyncTask.Callback() {
            @Override
            public void onCompleted(final List<JSONObject> rs, final int status_code) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (status_code == 200 || status_code == 201) {
                            getDb().createDocsetDocumentsFromCloud(rs, null);
                            getDb().determineDocsetSyncStatus(docset_uid, vGroupKey);
                            setLastOnlineDttm();
                        } else {
                            Log.e(TAG, String.format("Error: docset_uid: %s, status_code: %d", docset_uid, status_code));
                        }

                    }
                }).start();

            }

        };
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("version_code", String.valueOf(37)));
        params.add(new BasicNameValuePair("docset_uid", docset_uid));
        HttpGet httpGet = new HttpGet(ServerEndpoint.DOCSET_URL + ".json?" + URLEncodedUtils.format(params, "utf-8"));
        new MyRequestAsyncTask(requestCallback, mSession.getAccessToken()).execute(httpGet);
    }

    /**
     * The flag is stored first, so handler threads checking isSyncOn see the new value, and then
     * queued commands are cleared. Turning sync on starts each loop only when its counter is 0, so
     * repeated calls do not double the loops. Turning it off only lowers the counters; a running
     * loop ends when its next command runs, finds sync off and posts nothing more.
     */
    public void setSyncOnOff(boolean on_off) {
        // commit() writes synchronously, so the flag is saved before any command is cleared or
        // posted.
        getPref().edit().putBoolean("PREF_IS_SYNC_ENABLED", on_off).commit();

        if(on_off == true) {
            // Clearing first drops delayed commands left over from an earlier loop before new ones
            // are posted.
            emptyCommands();

            if(mSyncCounterDocsets < 1) {
                mSyncCounterDocsets++;
                startDocsetSync();
            } else {
                Log.e(TAG, "setSyncOnOff: Cannot start DocsetSync because counter is " + mSyncCounterDocsets);
            }

            if (mSyncCounterPatients < 1) {
                mSyncCounterPatients++;
                startPatientSync();
            } else {
                Log.e(TAG, "setSyncOnOff: Cannot start PatientSyc because counter is " + mSyncCounterPatients);
            }
        } else {
            emptyCommands();
            if(mSyncCounterDocsets > 0) {
                mSyncCounterDocsets--;
            }

            if(mSyncCounterPatients > 0) {
                mSyncCounterPatients--;
            }
        }

    }

    /**
     * Removes only commands still queued on each thread. A command already in handleMessage, or a
     * request in flight, keeps going and may post again.
     */
    public void emptyCommands() {
        Log.d(TAG, "emptyCommands: ");

        // SystemClock.currentThreadTimeMillis counts this thread's running time, not wall-clock
        // time, so the logged figure leaves out any time spent waiting.
        long start = SystemClock.currentThreadTimeMillis();
        if (mCommandPushDocsetsThread != null) {
            mCommandPushDocsetsThread.mHandler.removeMessages(COMMAND_PUSH_DOCSET);
        }

        if (mCommandPushPatientsThread != null) {
            mCommandPushPatientsThread.mHandler.removeMessages(COMMAND_PUSH_PATIENT);
        }


        for(Long vgroup_key : mCommandFetchDocsetsThreadSet.keySet()) {
            Log.d(TAG, "emptyCommands: vgroup_key: " + vgroup_key);
            mCommandFetchDocsetsThreadSet.get(vgroup_key).mHandler.removeMessages(COMMAND_FETCH_DOCSET);
        }

        for(Long vgroup_key : mCommandFetchPatientsThreadSet.keySet()) {
            Log.d(TAG, "emptyCommands: vgroup_key: " + vgroup_key);
            mCommandFetchPatientsThreadSet.get(vgroup_key).mHandler.removeMessages(COMMAND_FETCH_PATIENT);
        }
        long end = SystemClock.currentThreadTimeMillis();

        Log.d(TAG, "emptyCommands(ms): " + (end - start));
    }


    /**
     * Defaults to true when the flag has never been written, so sync is on until
     * setSyncOnOff(false) is called.
     */
    public boolean isSyncOn() {
        return getPref().getBoolean("PREF_IS_SYNC_ENABLED", true);
    }

    /**
     * Resets both cursors for every vgroup key the session holds now, so later fetches start again
     * from the beginning; it posts no command itself.
     */
    public void syncStartOver() {
        for(long vgroup_key : mSession.getMyVgroupKeys()) {
            this.resetLastSyncDateTime(vgroup_key);
        }

    }

    /**
     * The value stored is a bare date, while the getters' default includes a time and zone; both
     * pass through DateUtil.addMilliseconds when read.
     */
    public void resetLastSyncDateTime(long vgroup_key) {
        setLastSyncDateTimeDocset(vgroup_key, "1970-01-01");
        setLastSyncDateTimePatient(vgroup_key, "1970-01-01");
    }

    /**
     * The preference key is the prefix followed by the vgroup key; for example, vgroup key 7 is
     * stored under "pref_last_sync_time_patient7".
     */
    private void setLastSyncDateTimePatient(long vgroup_key, String dateTime) {
        getPref().edit().putString("pref_last_sync_time_patient" + vgroup_key, dateTime).commit();
    }

    private void setLastSyncDateTimeDocset(long vgroup_key, String dateTime) {
        getPref().edit().putString("pref_last_sync_time_docset" + vgroup_key, dateTime).commit();
    }

    /**
     * Returns the stored cursor plus 1 ms through DateUtil.addMilliseconds, so the value sent is
     * strictly later than the last saved patient's time. With nothing stored, it uses the default
     * string plus 1 ms.
     */
    public String getLastSyncDateTimePatient(long vgroup_key) {
        String retString = DateUtil.addMilliseconds(getPref().getString("pref_last_sync_time_patient"+ vgroup_key, "1970-01-01T00:00:00.000+0000"), 1);
        Log.d(TAG, "[PatientSync] Last sync datetime for patient: " + retString);
        return retString;
    }

    /**
     * Docset counterpart of getLastSyncDateTimePatient, read from the "pref_last_sync_time_docset"
     * key for the vgroup.
     */
    public String getLastSyncDateTimeDocset(long vgroup_key) {
        String retString = DateUtil.addMilliseconds(getPref().getString("pref_last_sync_time_docset"+ vgroup_key, "1970-01-01T00:00:00.000+0000"), 1);
        Log.d(TAG, "[DocsetSync] Last sync datetime for docset: " + retString);
        return retString;
    }

    public Date getLastOnlineDttm() {
        Date _dttm = DateUtil.convertStringToDate(getPref().getString("PREF_LAST_ONLINE_DTTM", "1970-01-01T00:00:00.000+0900"));

        return _dttm;
    }

    /**
     * Stamped with DateUtil.getTodayUTC on the success paths of getMe, both pushes, each document
     * upload, both page fetches and the single-docset fetch.
     */
    public void setLastOnlineDttm() {
        getPref().edit().putString("PREF_LAST_ONLINE_DTTM", DateUtil.getTodayUTC()).commit();
    }


    /**
     * Returns the last online time minus the given sync time, in milliseconds. For example, online
     * at T+5000 ms and synced at T gives 5000. If any step throws, the exception is only printed
     * and 0 is returned.
     */
    public long getSyncAgeMilli(String last_sync_dttm) {
        long ms = 0;
        try {
            Date onlineDttm = getLastOnlineDttm();
            Date syncDttm = DateUtil.convertStringToDate(last_sync_dttm);

            long t1 = syncDttm.getTime();
            long t2 = onlineDttm.getTime();
            ms = t2 - t1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ms;
    }

    /**
     * All flags and cursors live in the private "pref_sync" preferences, fetched afresh on each
     * call.
     */
    private SharedPreferences getPref() {
        return mContext.getSharedPreferences("pref_sync", Context.MODE_PRIVATE);
    }

    /**
     * Repairs the docsets that DBManager.getAbnormalDocsets returns, according to sync_status.
     * Status -2 or 4 is fetched again by UID, status -1 or 3 is pushed on its own with relay false
     * so that no loop starts, and any other status is skipped. A missing status is read as 0.
     * Pushes run on this timer's thread and block it for up to two minutes per document.
     */
    public void handleAbnormalDocsetDocument(long min_age_milli) {
        Log.d(TAG, "[handle abnormal docsets] Start.");

        int sendingCount = 0, receivingCount = 0;
        // get abnormal docsets
        JSONArray abnormal_docsets = this.getDb().getAbnormalDocsets();
        for (int i = 0; i < abnormal_docsets.length(); i++) {
            try {
                JSONObject docset = abnormal_docsets.getJSONObject(i);
                int currentSyncStatus = 0;
                if(abnormal_docsets.getJSONObject(i).has("sync_status")) {
                    currentSyncStatus = docset.getInt("sync_status");
                }

                JSONArray array = new JSONArray();
                getSyncAgeMilli(docset.getString("sync_dttm"));

                switch(currentSyncStatus) {
                    case -2:
                    case 4:
                        receivingCount++;
                        Log.d(TAG, "[handle abnormal docsets] Receiving UID: " + docset.getString("docset_uid"));
                        fetchDocsetFromCloudByDocsetUid(docset.getString("docset_uid"), docset.getLong("vgroup_key"));
                        break;
                    case -1:
                    case 3:
                        sendingCount++;
                        Log.d(TAG, "[handle abnormal docsets] Sending UID: " + docset.getString("docset_uid"));
                        array.put(docset);
                        pushDocsetsToCloud(array, false);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "[handle abnormal docsets] Could not handle docset.", e);
            }

        }
        Log.d(TAG, String.format("[handle abnormal docsets] sending %d, receiving: %d", sendingCount, receivingCount));
        Log.d(TAG, "[handle abnormal docsets] End.");

    }

    /**
     * Repairs the patients from DBManager.getAbnormalPatients. Temporary ones (is_temporary 1) and
     * status -2 are fetched again by patient_id_value, while -1 and 3 are pushed alone without
     * relay and then fetched again. The vgroup id and id type are added to the JSON first, and a
     * patient whose local vgroup row is missing is skipped.
     */
    public void handleAbnormalPatients() {
        Log.d(TAG, "[handle abnormal patients] Start.");
        // get abnormal patients
        JSONArray abnormal_patients = this.getDb().getAbnormalPatients();
        for(int i = 0 ; i < abnormal_patients.length() ; i++) {
            try {
                JSONObject o = abnormal_patients.getJSONObject(i);
                int is_temporary = o.getInt("is_temporary");
                String patient_id_value = o.getString("patient_id_value");
                long local_vgroup_key = o.getLong("vgroup_key");

                JSONObject vgroup = this.getDb().getVgroupLocal(local_vgroup_key);
                if (vgroup == null) {
                    Log.w(TAG, "[handle abnormal patients] No local vgroup: " + local_vgroup_key);
                    continue;
                }
                o.put("vgroup_id", vgroup.getString("vgroup_id"));
                o.put("vgroup_id_type", vgroup.getString("vgroup_id_type"));

                if(is_temporary == 1) {
                    fetchPatientsFromCloud(patient_id_value, local_vgroup_key);
                } else {
                    int status = o.getInt("sync_status");
                    switch(status) {
                        case -2:
                            fetchPatientsFromCloud(patient_id_value, local_vgroup_key);
                            break;
                        case -1:
                        case 3:
                            JSONArray onePatientArray = new JSONArray();
                            onePatientArray.put(o);
                            pushPatientsToCloudByDemon(onePatientArray, false);
                            // The fetch is requested right after the push request is started, not
                            // after it completes, because both requests are asynchronous.
                            fetchPatientsFromCloud(patient_id_value, o.getLong("vgroup_key"));
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "[handle abnormal patients] End.");
    }

    /**
     * Blocks the caller for up to about four seconds. It calls meUrl, then xdsRootForPing, waiting
     * at most 2 seconds for each, and returns true only when both answer 200 or 201. An expired
     * token returns false without sending any request.
     */
    public boolean isSystemOnline(String meUrl, String xdsRootForPing) throws InterruptedException {
        if(mSession.isTokenExpired()) {
            Log.d(TAG, "[isSystemOnline] Token is expired.");
            return false;
        }

        CountDownLatch lockMe = new CountDownLatch(1);
        // The result goes through a list so the callback can report it; a reply that arrives after
        // the 2-second wait is ignored for this check and counts as offline.
        final List<Boolean> resultMe = new ArrayList<>();
        HttpGet getMe = new HttpGet(meUrl);
        new MyRequestAsyncTask(new MyRequestAsyncTask.Callback() {
                @Override
                public void onCompleted(List<JSONObject> rs, int status_code) {
                    if(status_code == 200 || status_code == 201) {
                        resultMe.add(true);
                    }
                    lockMe.countDown();
                }
        }, mSession.getAccessToken()).execute(getMe);

        lockMe.await(2, TimeUnit.SECONDS);

        if(resultMe.size() == 1 && resultMe.get(0) == true) {
            Log.d(TAG, "[isSystemOnline] me valid.");
        } else {
            Log.d(TAG, "[isSystemOnline] me not valid.");
            return false;
        }

        CountDownLatch lockXDS = new CountDownLatch(1);
        final List<Boolean> resultXDS = new ArrayList<>();
        HttpGet getXDS = new HttpGet(xdsRootForPing);
        new MyRequestAsyncTask(new MyRequestAsyncTask.Callback() {
            @Override
            public void onCompleted(List<JSONObject> rs, int status_code) {
                if(status_code == 200 || status_code == 201) {
                    resultXDS.add(true);
                }
                lockXDS.countDown();
            }
        }, mSession.getAccessToken()).execute(getXDS);

        lockXDS.await(2, TimeUnit.SECONDS);

        if(resultXDS.size() == 1 && resultXDS.get(0) == true) {
            Log.d(TAG, "[isSystemOnline] xds valid.");
            return true;
        } else {
            Log.d(TAG, "[isSystemOnline] xds not valid.");
            return false;
        }

    }

    /**
     * Fetches counts from ServerEndpoint.COUNT_OBJECTS and merges them into the four maps, taken
     * from the patients, docsets, special_patients and special_docsets objects, with string keys
     * parsed to Long and values to Integer. Counts for a vgroup absent from a reply stay as they
     * were. The latch is counted down in finally, whether the reply was used, empty or failed to
     * parse.
     */
    public void refreshRemoteDocsetPatientCount(CountDownLatch latch) {
        HttpGet httpGet = new HttpGet(ServerEndpoint.COUNT_OBJECTS);
        httpGet.addHeader("Accept", "application/json");

        new MyRequestAsyncTask(new MyRequestAsyncTask.Callback() {

                    @Override
                    public void onCompleted(List<JSONObject> rs, int status_code) {
                        try {
                            JSONObject object;

                            // An empty reply changes nothing. If one of the four objects is
                            // absent, getJSONObject throws, and the maps after it keep their old
                            // values this round.
                            if (rs.size() > 0) {
                                object = rs.get(0);
                                JSONObject patientCount = object.getJSONObject("patients");

                                Iterator<String> iteratorPatient = patientCount.keys();
                                while(iteratorPatient.hasNext()) {
                                    String key = iteratorPatient.next();
                                    String value = patientCount.getString(key);
                                    mRemoteGeneralPatientCount.put(Long.parseLong(key), Integer.parseInt(value));
                                }

                                JSONObject docsetCount = object.getJSONObject("docsets");

                                Iterator<String> iteratorDocset = docsetCount.keys();
                                while(iteratorDocset.hasNext()) {
                                    String key = iteratorDocset.next();
                                    String value = docsetCount.getString(key);
                                    mRemoteGeneralDocsetCount.put(Long.parseLong(key), Integer.parseInt(value));
                                }

                                JSONObject specialPatientCount = object.getJSONObject("special_patients");

                                Iterator<String> iteratorSP = specialPatientCount.keys();
                                while (iteratorSP.hasNext()) {
                                    String key = iteratorSP.next();
                                    String value = specialPatientCount.getString(key);
                                    mRemoteSpecialPatientCount.put(Long.parseLong(key), Integer.parseInt(value));
                                }

                                JSONObject specialDocsetCount = object.getJSONObject("special_docsets");

                                Iterator<String> iteratorSD = specialDocsetCount.keys();
                                while (iteratorSD.hasNext()) {
                                    String key = iteratorSD.next();
                                    String value = specialDocsetCount.getString(key);
                                    mRemoteSpecialDocsetCount.put(Long.parseLong(key), Integer.parseInt(value));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onCompleted: JSONException");
                        } finally {
                            latch.countDown();
                        }
                    }


                }, mSession.getAccessToken()).execute(httpGet);
    }


    /**
     * Returns the live map, not a copy, so later refreshes change what the caller sees.
     */
    public HashMap<Long, Integer> getDashboardDataRemoteGeneralPatientCount(){
        return this.mRemoteGeneralPatientCount;
    }

    public HashMap<Long, Integer> getDashboardDataRemoteSpecialPatientCount(){
        return this.mRemoteSpecialPatientCount;
    }

    /**
     * Maps the local vgroup key to its remote key through the session, then looks up the count. It
     * returns "-" when either lookup has no entry; for example, local 3 mapped to remote 12 with
     * no count stored for 12 gives "-".
     */
    public String getRemoteGeneralPatientCountByLocalVgroupKey(Long local_vgroup_key) {
        String returnString = "";
        if(mSession.getmMyRemoteVgroupKeys() != null && mSession.getmMyRemoteVgroupKeys().containsKey(local_vgroup_key)) {
            long remote_vgroup_key = mSession.getmMyRemoteVgroupKeys().get(local_vgroup_key);

            if (mRemoteGeneralPatientCount.containsKey(remote_vgroup_key)) {
                returnString = mRemoteGeneralPatientCount.get(remote_vgroup_key).toString();
            } else {
                returnString = "-";
            }
        } else {
            returnString = "-";
        }

        return returnString;
    }

    /**
     * Same lookup as getRemoteGeneralPatientCountByLocalVgroupKey, over the special patient
     * counts.
     */
    public String getRemoteSpecialPatientCountByLocalVgroupKey(Long local_vgroup_key) {
        String returnString = "";
        if(mSession.getmMyRemoteVgroupKeys() != null && mSession.getmMyRemoteVgroupKeys().containsKey(local_vgroup_key)) {
            long remote_vgroup_key = mSession.getmMyRemoteVgroupKeys().get(local_vgroup_key);

            if (mRemoteSpecialPatientCount.containsKey(remote_vgroup_key)) {
                returnString = mRemoteSpecialPatientCount.get(remote_vgroup_key).toString();
            } else {
                returnString = "-";
            }
        } else {
            returnString = "-";
        }

        return returnString;
    }


    /**
     * Live map of general docset counts by remote vgroup key.
     */
    public HashMap<Long, Integer> getDashboardDataRemoteGeneralDocsetCount() {
        return mRemoteGeneralDocsetCount;
    }


    /**
     * Live map of special docset counts by remote vgroup key.
     */
    public HashMap<Long, Integer> getDashboardDataRemoteSpecialDocsetCount() {
        return mRemoteSpecialDocsetCount;
    }
    /**
     * Same lookup as getRemoteGeneralPatientCountByLocalVgroupKey, over the general docset counts.
     */
    public String getRemoteGeneralDocsetCountByLocalVgroupKey(Long local_vgroup_key) {
        String returnString = "";
        if(mSession.getmMyRemoteVgroupKeys() != null && mSession.getmMyRemoteVgroupKeys().containsKey(local_vgroup_key)) {
            long remote_vgroup_key = mSession.getmMyRemoteVgroupKeys().get(local_vgroup_key);

            if (mRemoteGeneralDocsetCount.containsKey(remote_vgroup_key)) {
                returnString = mRemoteGeneralDocsetCount.get(remote_vgroup_key).toString();
            } else {
                returnString = "-";
            }
        } else {
            returnString = "-";
        }

        return returnString;
    }

    /**
     * Same lookup again, over the special docset counts.
     */
    public String getRemoteSpecialDocsetCountByLocalVgroupKey(Long local_vgroup_key) {
        String returnString = "";
        if(mSession.getmMyRemoteVgroupKeys() != null && mSession.getmMyRemoteVgroupKeys().containsKey(local_vgroup_key)) {
            long remote_vgroup_key = mSession.getmMyRemoteVgroupKeys().get(local_vgroup_key);

            if (mRemoteSpecialDocsetCount.containsKey(remote_vgroup_key)) {
                returnString = mRemoteSpecialDocsetCount.get(remote_vgroup_key).toString();
            } else {
                returnString = "-";
            }
        } else {
            returnString = "-";
        }

        return returnString;
    }

    /**
     * Holds the completion callback given at construction and passes it, together with the session
     * access token, into the base sendDocument, so each upload reports back to the latch that
     * pushDocsetsToCloud waits on.
     */
    class MyMHDSender extends MHDSender {
        private Long mDocsetKey;
        private Long mDocumentKey;
        private String mDocsetUid;
        private String mDocumentUid;

        MyRequestAsyncTask.Callback mMHDCallback;
        public MyMHDSender(Long docset_key, String docset_uid, Long document_key, String document_uid, MyRequestAsyncTask.Callback callback) {

            mDocsetKey = docset_key;
            mDocumentKey = document_key;
            mDocsetUid = docset_uid;
            mDocumentUid = document_uid;

            mMHDCallback = callback;
        }

        public void sendDocument(
                File document,
                String docsetTitle,
                String docsetClassUid,
                String docsetUid,
                String documentUid,
                String sourceUid,
                String patientIdValue,
                String patientName,
                String patientSex,
                Date patientBirth,
                String groupId,
                String groupIdType,
                int regionCode,
                String classCode,
                String documentsStatus,
                String languageCode,
                String typeCode,
                String mime_type,
                String docset_comments,
                Date createdDttmDocset,
                Date createdDttmDocument,
                String related_document_uid

        ) {

            if(document == null || document.exists() == false) {
                // file does not exist
                Log.e(TAG, "Document does not exist: " + document.getAbsolutePath());
            }
            
            // The callback goes between regionCode and classCode, and the token goes last, in the
            // base method's argument order.
            super.sendDocument(document,
                    docsetTitle,
                    docsetClassUid,
                    docsetUid,
                    documentUid,
                    sourceUid,
                    patientIdValue,
                    patientName,
                    patientSex,
                    patientBirth,
                    groupId,
                    groupIdType,
                    regionCode,
                    mMHDCallback,
                    classCode,
                    documentsStatus,
                    languageCode,
                    typeCode,
                    mime_type,
                    docset_comments,
                    createdDttmDocset,
                    createdDttmDocument,
                    related_document_uid,
                    mSession.getAccessToken());
        }
    }

    /**
     * Data structures for synchronizing commands of sending and receiving.
     */
    class MyHandlerThread extends HandlerThread {
        /**
         * Built on this thread in onLooperPrepared; it stays null until then, which is why init
         * calls awaitHandler.
         */
        Handler mHandler;
        /**
         * Shared by every queued message: each post overwrites it, and handleMessage sleeps for
         * the value current when it runs. For example, posting with 60000 and then 10 before the
         * first message runs makes both commands sleep 10 ms.
         */
        long mDelay = 0;

        /**
         * Held for the whole of each handleMessage call.
         */
        ReentrantLock mLock = new ReentrantLock();

        /**
         * Counted down once, after mHandler is assigned.
         */
        private final CountDownLatch mReady = new CountDownLatch(1);

        /**
         * On interruption it restores the thread's interrupt flag and returns, possibly before
         * mHandler is set.
         */
        private void awaitHandler() {
            try {
                mReady.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public MyHandlerThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // Checks sync on entry, sleeps for mDelay inside the handler, which holds up every
            // later message on this thread, checks sync again, and then runs the fetch or push
            // named by msg.what. So a command queued before sync was turned off is dropped when it
            // runs.
            mHandler = new Handler(getLooper()) {

                @Override
                public void handleMessage(Message msg) {

                    /* Obtain lock immediately to seize pending messages. */
                    mLock.lock();

                    // Returning here posts nothing, so this loop ends until a new command is
                    // posted, for example by setSyncOnOff(true).
                    if(!isSyncOn()) {
                        mLock.unlock();
                        return;
                    }

                    try {
                        Log.d(TAG, String.format("[Handler Thread] Applying Delay for Command: %d, Delay: %d", msg.what, mDelay));
                        TimeUnit.MILLISECONDS.sleep(mDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, String.format("[Handler Thread] After applying Delay for Command: %d, Delay: %d", msg.what, mDelay));
                    JSONArray docsets = null;
                    JSONArray patients = null;
                    long local_vgroup_key = -1;

                    switch (msg.what) {
                        case COMMAND_FETCH_DOCSET: {
                            Log.d(TAG, "[Handler Thread] COMMAND_FETCH_DOCSET");

                            // The key is read from the Bundle set by the three-argument post; when
                            // it is absent, Bundle.getLong returns 0.
                            local_vgroup_key = msg.getData().getLong("local_vgroup_key");
                            if (isSyncOn()) {
                                int fetchSize = mSyncStrategy.getDocsetFetchSize(local_vgroup_key);
                                fetchDocsetsFromCloud(fetchSize, local_vgroup_key);
                            } else {
                                Log.d(TAG, "[Handler Thread] Sync is off. Command " + msg.what + " will be discarded. local_vgroup_key: " + local_vgroup_key);
                            }
                            break;
                        }
                        case COMMAND_PUSH_DOCSET: {
                            Log.d(TAG, "[Handler Thread] COMMAND_PUSH_DOCSET");
                            /* Ignore local_vgroup_key when sending docsets */
                            docsets = getDb().getDocsetsLocalUnsynched(mSyncStrategy.getDocsetPushSize());
                            if (isSyncOn()) {
                                pushDocsetsToCloud(docsets, true);
                            } else {
                                Log.d(TAG, "[Handler Thread] Sync is off. Command " + msg.what + " will be discarded.");
                            }

                            break;
                        }
                        case COMMAND_FETCH_PATIENT: {
                            Log.d(TAG, "[Handler Thread] COMMAND_FETCH_PATIENT");

                            local_vgroup_key = msg.getData().getLong("local_vgroup_key");
                            if (isSyncOn()) {
                                int fetchSizePatient = mSyncStrategy.getPatientFetchSize(local_vgroup_key);
                                fetchPatientsFromCloud(fetchSizePatient, local_vgroup_key);
                            } else {
                                Log.d(TAG, "[SyncHandler] Sync is off. Command " + msg.what + " will be discarded. local_vgroup_key: " + local_vgroup_key);
                            }
                            break;
                        }
                        case COMMAND_PUSH_PATIENT: {
                            Log.d(TAG, "[Handler Thread] COMMAND_PUSH_PATIENT");
                            /* Ignore local_vgroup_key when sending patients */
                            patients = getDb().getPatientsLocalCreatedUpdated(mSyncStrategy.getPatientPushSize());
                            if (isSyncOn()) {
                                pushPatientsToCloudByDemon(patients, true);
                            } else {
                                Log.d(TAG, "[Handler Thread] Sync is off. Command " + msg.what + " will be discarded.");
                            }

                            break;
                        }
                        default:
                            // Only the four command codes are handled; any other code throws on
                            // this thread.
                            throw new UnsupportedOperationException("No such a command: " + msg.what);
                    }
                    Log.d(TAG, String.format("Message local_vgroup_key: %d queue: %d", local_vgroup_key, mLock.getQueueLength()));

                    mLock.unlock();
                }
            };
            // Released only after mHandler is assigned, so once awaitHandler returns, post can
            // send messages.
            mReady.countDown();
        }

        /**
         * Sets the shared delay and queues the message with no Handler-level delay, so it reaches
         * handleMessage as soon as this thread is free.
         */
        public void post(int what, final long delay) {
            /* The delay is applied in handleMessage(Message msg). */
            mDelay = delay;

            // mHandler is set in onLooperPrepared on the new thread; init waits for it.
            if (mHandler != null) {
                mHandler.obtainMessage(what).sendToTarget();
            }
        }

        /**
         * Same as the two-argument post, but it also stores the vgroup key in the message Bundle
         * under "local_vgroup_key", the name handleMessage reads it back by.
         */
        public void post(int what, final long delay, long vgroup_key) {
            /* The delay is applied in handleMessage(Message msg). */
            mDelay = delay;

            if (mHandler != null) {
                Message m = mHandler.obtainMessage(what);
                Bundle b = new Bundle();
                b.putLong("local_vgroup_key", vgroup_key);
                m.setData(b);
                m.sendToTarget();
            }
        }
    }
}
