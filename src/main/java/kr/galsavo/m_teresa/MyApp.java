package kr.galsavo.m_teresa;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.io.File;

import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.db.MySerializer;

/**
 * The application: holds the one DBManager, MySyncManager and Session of the app.
 */
public class MyApp extends Application {
    private static final String TAG = "MyApp";

    public static boolean isTest = false;

    public static String[] permissionsRequired = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private DBManager mDb;
    private MySyncManager mSync;
    private Session mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        MyKey.changeRootPath(this);
    }

    public static void logHeap() {
        Runtime rt = Runtime.getRuntime();
        Log.d(TAG, "heap: used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB, max " + rt.maxMemory() / 1024 + " KB");
    }

    public synchronized DBManager getDb() {
        if (mDb == null)
            mDb = new DBManager(this);
        return mDb;
    }

    public synchronized MySyncManager getSync() {
        if (mSync == null)
            mSync = new MySyncManager(this, getDb(), null, getSession(null));
        return mSync;
    }

    public synchronized MySyncManager getSync(Activity activity) {
        MySyncManager sync = getSync();
        if (activity instanceof MainActivity)
            sync.setSyncManagerCallback(((MainActivity) activity).mSyncCallback);
        return sync;
    }

    /** The one Session, restored from Session.getSessionPath() when saved there. */
    public synchronized Session getSession(Activity activity) {
        if (mSession == null) {
            File file = new File(Session.getSessionPath());
            if (file.exists()) {
                try {
                    mSession = (Session) MySerializer.loadObject(file);
                } catch (Exception e) {
                    Log.e(TAG, "getSession: " + e.getMessage());
                }
            }
            if (mSession == null)
                mSession = new Session();
        }
        return mSession;
    }
}
