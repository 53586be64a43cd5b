/*
 * Wraps one writable SQLite database holding users, vgroups, vgroup memberships, patients, docsets
 * and documents, and gives the rest of the app query, insert and update methods that return JSON
 * objects, JSON arrays or raw cursors. Most lookups that depend on the user read the Session
 * passed to setSignedInSession, so that setter must run before the patient, docset and statistics
 * calls; until then they fall back to the key -13. Cloud data enters through
 * createOrUpdatePatientFromCloud and createDocsetDocumentsFromCloud. The second upserts the
 * vgroup, patient, docset and document rows, downloads each missing attachment on a worker thread
 * capped by a shared semaphore, and then derives the docset's sync status from its documents'
 * states. Patient rows move between states through nextPatientSyncStatus, while docset and
 * document rows use the DOCSET_SYNC_STATUS values set by the small setter methods.
 */
package kr.galsavo.m_teresa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kr.galsavo.m_teresa.MyApp;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.HttpRequestDownload;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.utils.DateUtil;
import kr.galsavo.m_teresa.utils.EncryptUtil;
import kr.galsavo.m_teresa.utils.FileUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single SQLiteDatabase opened in the constructor and shares it across every call. Most
 * writing methods wrap their statement in beginTransaction, setTransactionSuccessful and
 * endTransaction, so an exception thrown before the success mark rolls the write back.
 */
public class DBManager {
	private static String TAG = DBManager.class.getName();
	/**
	 * Passed to DBHelper as the schema version. createOrUpdateDocsetLocalFromCloud writes the
	 * documents_hash, documents_size and documents_count columns only when the opened database
	 * reports a version above 1.
	 */
	public static final int DB_VERSION = 2;
	/**
	 * Shared by every download thread that createDocumentLocalFromCloud starts, so at most five
	 * attachment downloads run at the same time for this manager; any further thread blocks in
	 * acquire until another download releases its permit.
	 */
	private final Semaphore mDownloadSemaphore = new Semaphore(5);
	// 레코드가 저장 된 (생성, 수정 등) 경우의 상태 (사용자 메시지 상태)
	public static final int PATIENT_SYNC_STATUS_CREATED = 0;
	/**
	 * Sync states stored in TPatient.sync_status. nextPatientSyncStatus defines which action moves
	 * a row from one state to the next, and the list and count queries below select rows by these
	 * values.
	 */
	public static final int PATIENT_SYNC_STATUS_UPDATED = 1;
	public static final int PATIENT_SYNC_STATUS_SYNCED = 2;
	public static final int PATIENT_SYNC_STATUS_SENDING_ERROR = -1;
	public static final int PATIENT_SYNC_STATUS_RECEIVING_ERROR = -2;
	/**
	 * While a patient is in SENT_LOCK, updatePatientLocal refuses local edits and returns -1
	 * without opening a transaction.
	 */
	public static final int PATIENT_SYNC_STATUS_SENT_LOCK = 3;
	/**
	 * From DELETE_LOCK, nextPatientSyncStatus accepts only ACTION_USER_POST_PUT and
	 * ACTION_DEMON_HTTP_DELETE; every other action throws NoSuchElementException.
	 */
	public static final int PATIENT_SYNC_STATUS_DELETE_LOCK = 4;
	public static final int PATIENT_SYNC_STATUS_DELETED = 5;

	// 전송 명령들 종류
	public static final int ACTION_USER_UPDATE = 10;
	/**
	 * User-driven actions, passed to nextPatientSyncStatus together with the patient's current
	 * state to obtain the next state.
	 */
	public static final int ACTION_USER_DELETE = 11;
	public static final int ACTION_USER_POST_PUT = 12;

	/**
	 * Background actions. ACTION_DEMON_UPDATE_OR_CREATE is tested before any state in
	 * nextPatientSyncStatus, so it yields SYNCED from every state, including states that would
	 * otherwise throw.
	 */
	public static final int ACTION_DEMON_UPDATE_OR_CREATE = 20;
	public static final int ACTION_DEMON_DELETE = 21;
	/**
	 * Accepted only from the SYNCED state, where it moves the patient back to UPDATED.
	 */
	public static final int ACTION_USER_SYNC = 22;

	/**
	 * HTTP actions: POST leads to SENT_LOCK from CREATED, UPDATED, SYNCED and SENT_LOCK; PUT only
	 * from UPDATED; DELETE only from DELETE_LOCK, which it turns into DELETED.
	 */
	public static final int ACTION_DEMON_HTTP_POST = 30;
	public static final int ACTION_DEMON_HTTP_PUT = 31;
	public static final int ACTION_DEMON_HTTP_DELETE = 32;

	// Docset sync 상태
	public static final int DOCSET_SYNC_STATUS_NONE = 0;
	/**
	 * Docset and document rows share these values. determineDocsetSyncStatus counts the document
	 * rows of a docset per value and derives the docset's own value from those counts.
	 */
	public static final int DOCSET_SYNC_STATUS_SENT = 1;
	public static final int DOCSET_SYNC_STATUS_RECEIVED = 2;
	public static final int DOCSET_SYNC_STATUS_SENDING = 3;
	public static final int DOCSET_SYNC_STATUS_RECEIVING = 4;
	/**
	 * createDocumentLocal sets a docset to UPDATED whenever a document is added, and
	 * getDocsetsLocalUnsynched selects UPDATED docsets for upload. determineDocsetSyncStatus does
	 * not count documents in this state.
	 */
	public static final int DOCSET_SYNC_STATUS_UPDATED = 5;

	/**
	 * The sending error value is selected again by getDocsetsLocalUnsynched and
	 * getDocumentsLocalUnsynched; both error values are listed by getAbnormalDocuments.
	 */
	public static final int DOCSET_SYNC_STATUS_SENDING_ERROR = -1;
	public static final int DOCSET_SYNC_STATUS_RECEIVING_ERROR = -2;

	/**
	 * The single writable connection opened in the constructor; every method in this class runs on
	 * it, including the download threads' status updates.
	 */
	private SQLiteDatabase db;
	/**
	 * Set from outside through setSignedInSession. While it is null, getSignInUserKey and
	 * getSignInVgroupKey return -13 and getSignInVgroupKeys returns the text "-13".
	 */
	private Session signedInSession;

	/**
	 * Chooses the test or the production database file from MyApp.isTest, lets DBHelper open it at
	 * DB_VERSION, and keeps the writable handle for the lifetime of this object; the open runs on
	 * the calling thread.
	 */
	public DBManager(Context context) {
		String dbFilePath;
		if(MyApp.isTest) {
			dbFilePath = MyKey.DB_TEST_FILE_PATH;
		} else {
			dbFilePath = MyKey.DB_FILE_PATH;
		}
		Log.d(TAG, "DB Version : " + DB_VERSION);
		DBHelper dbHelper = new DBHelper(context, dbFilePath, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}

    /**
     * Without a session the value -13 is returned and then bound straight into queries and stored
     * rows, for example as author_key by createDocsetLocal.
     */
    public long getSignInUserKey() {
        if (signedInSession != null) {
            return signedInSession.getSignInUserKey();
        }else
            return -13;
    }

    /**
     * Same fallback as getSignInUserKey, with a warning in the log. Nearly every per-vgroup query
     * and insert below binds this value, so a missing session silently scopes them to vgroup -13.
     */
    public long getSignInVgroupKey() {
        long vGroupKey = -13L;
        if (signedInSession != null) {
            vGroupKey = signedInSession.getvGroupKey();
        }else {
            Log.w(TAG, "getSignInVgroupKey: signedInSession is null");
        }
        return vGroupKey;
    }

    /**
     * Joins the session's vgroup keys with commas for direct use inside SQL IN (...) lists: keys 3
     * and 7 give "3,7". Without a session the text "-13" is returned; a session with an empty key
     * list gives an empty string.
     */
    public String getSignInVgroupKeys() {
        if (signedInSession != null) {
            return TextUtils.join(",", signedInSession.getMyVgroupKeys());
        }else
            return "-13";
    }

    /**
     * Must be called after sign-in and before any method that reads the signed-in user or vgroup,
     * because this class never builds a session on its own.
     */
    public void setSignedInSession(Session signedInSession) {
        this.signedInSession = signedInSession;
    }

    /**
     * 로그인 계정 정보를 읽어서 사용자의 아이디와 저장된 비밀번호의 해시값을 가져온다.
     * 사용자 이름이나 비밀번호가 잘못되었거나 디비상의 오류가 생길경우 바로 로그인 에러 메시지를 사용자에게 날려주도록 한다.
     *
     * @param id
     * @param pass
     * @return user_key, 사용자가 없으면 -2, 비밀번호가 틀리거나 오류인 경우 -1
     */
    public long signInLocal(String id, String pass)
	{
		Cursor cursor = null;
		try {
			cursor = db.query("TUser",
					new String[] { "user_key, email, password" },
					"email = ?", new String[] {id},
					null, null, null);

			// The projection is one string naming three columns; SQLite reads the comma-separated
			// text as three separate result columns, so getColumnIndex finds password and user_key
			// by name.
			if(cursor.getCount() == 0)
				return -2;
			cursor.moveToFirst();
			if(cursor.isAfterLast())
			{
				return -1;
			}
			String dbPass =
					cursor.getString(cursor.getColumnIndex("password"));

			// The plain password is hashed with the same EncryptUtil routine that
			// createUserIfNotExist and updateUserLocal use to store it, so only hashes are
			// compared. When several rows share the email, only the first row is checked.
			if(!dbPass.equals(EncryptUtil.generatePasswordHash(pass)))
				return -1;

			return cursor.getLong(cursor.getColumnIndex("user_key"));
		}
		catch(Exception e) {
			// Any failure during the lookup or the hashing is reported the same way as a wrong
			// password.
			e.printStackTrace();
			return -1;
		}
		finally{
			cursor.close();
		}
	}

	/**
	 * Returns the vgroup keys of every TVGroupUser row for the signed-in user, in query order.
	 * Without a session the lookup binds -13 as the user key.
	 */
	public ArrayList<Long> getMyLocalVgroupKeys() {
		Cursor c2 = db.query("TVGroupUser",
				new String[] { "vgroup_key" }, "user_key = ?",
				new String[] { String.valueOf(getSignInUserKey()) }, null, null, null);
		ArrayList<Long> myVgroupKeys = new ArrayList<>();
		while(c2.moveToNext()) {
			myVgroupKeys.add(c2.getLong(c2.getColumnIndex("vgroup_key")));
		}
		c2.close();
		return myVgroupKeys;
	}

	/**
	 * Same lookup for an explicit user key. Because the argument is a Long object, String.valueOf
	 * turns a null key into the text "null", which is then bound as the user key.
	 */
	public ArrayList<Long> getMyLocalVgroupKeys(Long user_key) {
		Cursor c2 = db.query("TVGroupUser",
				new String[] { "vgroup_key" }, "user_key = ?",
				new String[] { String.valueOf(user_key) }, null, null, null);
		ArrayList<Long> myVgroupKeys = new ArrayList<>();
		while(c2.moveToNext()) {
			myVgroupKeys.add(c2.getLong(c2.getColumnIndex("vgroup_key")));
		}
		c2.close();
		return myVgroupKeys;
	}
	
	/**
	 * 로그인 후 사용자가 속한 Vgroup 리스트를 vgroup_name 순으로 읽어 온다.
	 * @return
	 */
	public JSONArray getVgroupsLocal()
	{
		db.execSQL("PRAGMA foreign_keys = ON;");
		// The two tables are joined through the WHERE clause, so each vgroup appears once per
		// membership row of the signed-in user, and the result is sorted by vgroup name.
		String tables = "TVGroup g, TVGroupUser u";
		String columns[] = { "g.vgroup_key as vgroup_key",
				"g.vgroup_id as vgroup_id", "g.vgroup_id_type as vgroup_id_type", "g.vgroup_name as vgroup_name",
				"g.vgroup_type as vgroup_type", "g.created_dttm as created_dttm", "g.remote_vgroup_key" };
		String selection = "u.vgroup_key = g.vgroup_key AND u.user_key = ?";
		String selectionArgs[] = { String.valueOf(getSignInUserKey()) };
		String sortOrder = "g.vgroup_name asc";

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tables);

		Cursor c = qb.query(db, columns, selection, selectionArgs, null, null, sortOrder);

		JSONArray res = new JSONArray();

		while(c.moveToNext())
		{
			JSONObject gr = new JSONObject();

			try {
				// vgroup_key goes into the JSON as a number, while remote_vgroup_key and
				// created_dttm are stored as strings, so callers reading the remote key need
				// getLong's string conversion.
				gr.put("vgroup_key", c.getInt(c.getColumnIndex("vgroup_key")));
				gr.put("vgroup_id", c.getString(c.getColumnIndex("vgroup_id")));
				gr.put("vgroup_id_type", c.getString(c.getColumnIndex("vgroup_id_type")));
				gr.put("vgroup_name", c.getString(c.getColumnIndex("vgroup_name")));
				gr.put("vgroup_type", c.getString(c.getColumnIndex("vgroup_type")));
				gr.put("remote_vgroup_key", c.getString(c.getColumnIndex("remote_vgroup_key")));
				gr.put("created_dttm", c.getString(c.getColumnIndex("created_dttm")));
				// A row whose JSON building fails is skipped; the rows before and after it still
				// reach the array.
				res.put(gr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();

		return res;
	}
	
	
	/**
	 * Vgroup 한개를 Object 로 읽어 온다.
	 * @param vgroup_key_local
	 * @return 없는 경우 null.
	 */
	public JSONObject getVgroupLocal(Long vgroup_key_local)
	{
		db.execSQL("PRAGMA foreign_keys = ON;");
		String table = "TVGroup";
		String selection = "vgroup_key = ?";
		String selectionArgs[] = { String.valueOf(vgroup_key_local) };

		String[] columns = { "vgroup_key", "vgroup_id", "vgroup_id_type", "vgroup_name",
				"vgroup_type", "remote_vgroup_key", "created_dttm" };

		Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);

		// Only the first row of the cursor is read.
		if (c.getCount() > 0) {
			JSONObject object = new JSONObject();
			c.moveToFirst();
			for (String colName : columns) {
				try {
					// Every column is read with getString, so the keys come back as strings.
					// getRemoteVgroupKeyByLocalVgroupKey relies on JSONObject.getLong converting
					// them. A SQL NULL gives a null string, and JSONObject.put with a null value
					// removes the key, so null columns are missing from the object.
					object.put(colName, c.getString(c.getColumnIndex(colName)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c.close();
			return object;
		}

		c.close();
		return null;
	}


    /**
	 * Vgroup 한개를 읽어 온다.
	 * @param vgroup_id
	 * @return 없는 경우 null.
	 */
	public JSONObject getVgroupLocal(String vgroup_id, String vgroup_id_type)
	{
		String table = "TVGroup";
		String selection = "vgroup_id = ? AND vgroup_id_type = ?";
		String selectionArgs[] = { vgroup_id, vgroup_id_type };
		Cursor c = db.query(table, null, selection, selectionArgs, null, null, null);
        JSONObject vgroup = null;
		// When several rows share the id and id type, each pass builds a new object, so the last
		// row wins; null is returned only when nothing matches.
		while(c.moveToNext())
		{
			try {
                vgroup = new JSONObject();
				// Unlike the key-based overload, vgroup_key is stored here as a number, while
				// remote_vgroup_key stays a string.
				vgroup.put("vgroup_key", c.getLong(c.getColumnIndex("vgroup_key")));
				vgroup.put("vgroup_name", c.getString(c.getColumnIndex("vgroup_name")));
				vgroup.put("vgroup_type", c.getString(c.getColumnIndex("vgroup_type")));
				vgroup.put("vgroup_id_type", c.getString(c.getColumnIndex("vgroup_id_type")));
				vgroup.put("vgroup_id", c.getString(c.getColumnIndex("vgroup_id")));
				vgroup.put("remote_vgroup_key", c.getString(c.getColumnIndex("remote_vgroup_key")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return vgroup;
	}

    /**
     * Maps a cloud vgroup key to the local key. It returns -1 when no row matches and the last
     * match when several rows do; compare getLocalVgroupKeyByRemoteVgroupKey, which returns -42
     * and the first match.
     */
    public long getVgroupLocalByRemoteVgroupKey(long remote_vgroup_key)
    {
		String table = "TVGroup";
        String selection = "remote_vgroup_key = ?";
        String selectionArgs[] = { String.valueOf(remote_vgroup_key) };
        Cursor c = db.query(table, null, selection, selectionArgs, null, null, null);
        long local_vgroup_key = -1;
        while(c.moveToNext())
        {
            try {
                local_vgroup_key = c.getLong(c.getColumnIndex("vgroup_key"));
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }
        c.close();
        return local_vgroup_key;
    }
	
	/**
	 * 기기 ID 와 현재 시간으로 Vgroup ID 를 만든다.
	 * @return
	 */
	public String generateVgroupId()
	{
		String ret = "";
		try {
			// Time is counted from a fixed epoch parsed from a constant date, which keeps the
			// numeric suffix shorter than raw epoch milliseconds. If that parse fails, the method
			// returns the empty starting value.
			Date date = DateUtils.parseDate("2015-12-10", new String[] { "yyyy-MM-dd" });
			long begin = date.getTime();
			String deviceID = MySyncManager.getAndroidId();
			// Only the first four characters of the device ID are kept, in upper case.
			deviceID = deviceID.substring(0, 4).toUpperCase();
			// Elapsed milliseconds divided by 100 give a counter in tenths of a second. For a
			// device ID beginning with "a1b2" and 1234567890 ms since the epoch, the result is
			// "A1B2-12345678", because integer division drops the final digit.
			ret = deviceID + "-" + (System.currentTimeMillis() - begin) / 100L;
		} catch (DateParseException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 환자의 patient_id_value 를 만들어 준다. patient_id 를 모를 때만 사용하도록 한다. (unique 한) id 를 가지고 있다면 이 메소드를 사용 하지 않아야 한다.
	 * @return
	 */
	public String generatePatientIdValue() {
		try {
			Date date = DateUtils.parseDate("2015-12-10", new String[] { "yyyy-MM-dd" });
			long begin = date.getTime();
			String deviceID = MySyncManager.getAndroidId();
            // Uses a two-character device prefix and the tenths-of-a-second counter with no
            // separator. For prefix "a1" and 987654321 ms since the epoch, the candidate is
            // "A19876543"; the same device therefore produces a new value every 100 ms.
            String patient_id_value = deviceID.substring(0, 2).toUpperCase() + (System.currentTimeMillis() - begin) / 100L;
            // The candidate is checked against TPatient in the signed-in vgroup only. A count of
            // 0, or the -1 that checkPatientId returns when its query gives no row, accepts it.
            int count = checkPatientId(patient_id_value);
            if (count <= 0) {
                return patient_id_value;
            }else {
                // On a clash, the method waits 100 ms so the counter advances by at least one
                // step, then returns the newly computed value without running checkPatientId on it
                // again.
                TimeUnit.MILLISECONDS.sleep(100);
                return deviceID.substring(0, 2).toUpperCase() + (System.currentTimeMillis() - begin) / 100L;
            }
		} catch (DateParseException e) {
            Log.e(TAG, "generatePatientIdValue: DateParse Exception");
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached only after a parse failure or an interrupted sleep; callers then receive an
		// empty id.
		return "";
	}


    /**
     *
	 * Patient 식별자 존재 여부 확인한다.
	 * 식별자가 이미 존재하면 개수를 리턴한다.
	 * 식별자가 존재하지 않으면 0 리턴
	 * 쿼리 결과가 없으면 -1를 리턴한다.
	 * 식별자에 "@@" 가 들어 있으면 1 을 리턴한다.
     *
     * @param patient_id_value Patient 식별자
     * @return 존재하는 Patient id value : int
	 */
	public int checkPatientId(final String patient_id_value) {
		// The "@@" test runs before any query. Ids that begin with "@@" are the ones the dashboard
		// and list queries below separate from regular patients through LIKE '@@%'.
		if (patient_id_value.contains("@@")) {
			return 1;
		}
        int ret;

		db.execSQL("PRAGMA foreign_keys = ON;");

		final String table = "TPatient";
		final String selection = "vgroup_key = ? and patient_id_value = ?";
		// Uniqueness is checked only within the signed-in vgroup, so the same id value used in
		// another vgroup does not count here.
		final String selectionArgs[] = { String.valueOf(getSignInVgroupKey()), patient_id_value };
		final String[] select = {"count(*)"};

		// An aggregate count(*) without GROUP BY returns exactly one row, so ret normally holds
		// the count: two patients with this id in the vgroup give 2.
		Cursor c = db.query(table, select, selection, selectionArgs, null, null, null, null);
		if (c.moveToNext()) {
			ret = c.getInt(0);
			c.close();
		} else {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            ret = -1;
		}
		return ret;
	}

    /**
	 * 환자 Object 한개를 근거로 환자의 정보를 읽어 온다.
	 * @param patient_key
	 * @return 없는 경우 null.
	 */
	public JSONObject getPatientLocal(long patient_key)
	{
		final String[] columns = { "vgroup_key", "patient_key", "patient_id_value", "patient_name", "patient_photo",
				"patient_birth_dttm", "patient_sex", "patient_address", "patient_phone", "patient_guardian",
				"is_temporary", "sync_status", "sync_dttm", "created_dttm"};

		Cursor c = db.query("TPatient", columns, "patient_key = ?", new String[] { String.valueOf(patient_key) }, null, null, null, null);
		if(c.getCount() > 0)
		{
			JSONObject object = new JSONObject();
			c.moveToFirst();
			for(String colName : columns) {
					try {
						// c.getString returns null for SQL NULL, and JSONObject.put with a null
						// value removes the key, so null columns are absent from the returned
						// object instead of being present as JSON null.
						object.put(colName, c.getString(c.getColumnIndex(colName)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			c.close();
			return object;
		}
		else {
			c.close();
			return null;
		}
	}

	/**
	 * 환자 식별자와 vgroup_key 로 환자를 가져온다. JSONOBject 로 리턴한다.
	 * @param patient_id_value
	 * @return 없는 경우 null.
	 */
	public JSONObject getPatientLocal(String patient_id_value, long vgroup_key_local)
	{
		final String[] columns = { "vgroup_key", "patient_key", "patient_id_value", "patient_name", "patient_photo",
				"patient_birth_dttm", "patient_sex", "patient_address", "patient_phone", "patient_guardian",
				"is_temporary", "sync_status", "sync_dttm", "created_dttm"};

		Cursor c = db.query("TPatient", columns,
				"patient_id_value = ? AND vgroup_key = ?", new String[] { patient_id_value, String.valueOf(vgroup_key_local) }, null, null,
				null, null);
		try {
			if (c.getCount() > 0) {
				JSONObject object = new JSONObject();
				c.moveToFirst();
				for (String colName : columns) {
					try {
						object.put(colName, c.getString(c.getColumnIndex(colName)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The cursor is closed in the finally block on both the found path and the null
				// path.
				return object;
			}
			return null;
		}
		finally{
			c.close();
		}
	}


	/**
	 * 환자 정보를 지운다.
	 * @param patient_key
	 */
	public void  deletePatientLocal(long patient_key)
	{
		// Deletes by key inside a transaction. A failure is printed and the transaction is left
		// unmarked, so it rolls back. No row count is returned, so callers cannot tell whether a
		// row was removed.
		String where = "patient_key=?";
		String [] whereSelection = new String[] { String.valueOf(patient_key) };
		try {
			db.beginTransaction();
			db.delete("TPatient", where, whereSelection);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	
	/**
	 * 환자 정보를 하나 생성한다.
	 * 이 API 를 불러서 생성되는 환자는 sync_satus 가 0 으로 결정 되며 임시환자는 될 수 없다.
	 * @param patient_id_value
	 * @param patient_name
	 * @param patient_sex
	 * @param patient_photo
	 * @param patient_birth_dttm
	 * @param patient_address
	 * @param patient_phone
	 * @param patient_guardian
	 * @return
	 */
	public long createPatientLocal(String patient_id_value, String patient_name, String patient_sex, 
			String patient_photo, String patient_birth_dttm, String patient_address, String patient_phone,
			String patient_guardian)
	{
        // Starts at -1, so an exception also returns -1; db.insert itself returns -1 when SQLite
        // refuses the row.
        long patient_key = -1;
		try {
			ContentValues patient_values = new ContentValues();

			// The patient is always placed in the signed-in vgroup, or in vgroup -13 when no
			// session is set.
			patient_values.put("vgroup_key", getSignInVgroupKey());
			patient_values.put("patient_photo", patient_photo);
			patient_values.put("patient_name", patient_name);
			patient_values.put("patient_id_value", patient_id_value);
			patient_values.put("patient_sex", patient_sex);
			patient_values.put("patient_address", patient_address);
			patient_values.put("patient_phone", patient_phone);
			patient_values.put("patient_guardian", patient_guardian);
			patient_values.put("is_temporary", 0);
			patient_values.put("patient_birth_dttm", patient_birth_dttm);
			// New local patients start in CREATED, which getPatientsLocalCreatedUpdated later
			// selects for upload.
			patient_values.put("sync_status", PATIENT_SYNC_STATUS_CREATED);
			patient_values.put("created_dttm", DateUtil.getTodayUTC());

			db.beginTransaction();
			patient_key  = db.insert("TPatient", null, patient_values);

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return patient_key;
	}


	/**
	 * Used by docset sync for patients known only from a remote docset. An existing row with the
	 * same id in the vgroup is reused unchanged; otherwise a temporary row (is_temporary 1) is
	 * inserted without setting sync_status.
	 */
	private long createPatientLocalIfNotExist(long vgroup_key, String patient_id_value, String patient_name, String patient_sex, String patient_birth_dttm)
    {
        long patient_key = -1;
        JSONObject patient = getPatientLocal(patient_id_value, vgroup_key);
        if (patient == null) {
            try {
                ContentValues patient_values = new ContentValues();

                patient_values.put("vgroup_key", vgroup_key);
                patient_values.put("patient_name", patient_name);
                patient_values.put("patient_id_value", patient_id_value);
                // The literal text "null", which a JSON null can turn into, is treated as missing
                // just like an empty value, so the column is left unset instead of storing the
                // word.
                if (!"null".equals(patient_sex) && !StringUtil.isEmpty(patient_sex)) {
                    patient_values.put("patient_sex", patient_sex);
                }
                patient_values.put("is_temporary", 1);
                if (!"null".equals(patient_birth_dttm) && !StringUtil.isEmpty(patient_birth_dttm)) {
                    patient_values.put("patient_birth_dttm", patient_birth_dttm);
                }
                patient_values.put("created_dttm", DateUtil.getTodayUTC());

                db.beginTransaction();
                patient_key  = db.insert("TPatient", null, patient_values);

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            // The patient sync can save the same patient between the lookup and the insert, and
            // the unique index then refuses the insert. The patient saved there is used.
            if (patient_key < 0) {
                patient = getPatientLocal(patient_id_value, vgroup_key);
                patient_key = patient != null ? patient.optLong("patient_key", -1) : -1;
            }
        }else {
            try {
                // getPatientLocal stored patient_key as a string; getLong converts it back to a
                // number.
                patient_key = patient.getLong("patient_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return patient_key;
    }

    /*other Vgroup Special Etc*/
    public long createSpecialPatientLocalIfNotExist(long vgroup_key, String patient_id_value, String patient_name)
    {
        long patient_key = -1;
        JSONObject patient = getPatientLocal(patient_id_value, vgroup_key);
        if (patient == null) {
            try {
                ContentValues patient_values = new ContentValues();

                patient_values.put("vgroup_key", vgroup_key);
                patient_values.put("patient_id_value", patient_id_value);
                patient_values.put("patient_name", patient_name);
                patient_values.put("is_temporary", 0);
                patient_values.put("patient_sex", "O");
                patient_values.put("created_dttm", DateUtil.getTodayUTC());
                patient_values.put("sync_status", PATIENT_SYNC_STATUS_CREATED);

                db.beginTransaction();
                patient_key  = db.insert("TPatient", null, patient_values);

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }else {
            try {
                patient_key = patient.getLong("patient_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return patient_key;
    }
	
	/**
	 * 환자 정보를 하나 수정한다.
	 * sync_status 는 nextPatientSyncStatus 로 정해지며 임시환자는 될 수 없다. 임시환자는 클라우드에서 불러온 환자를 근거로만 생성된다.
	 * Undo 기능은 제공하지 않는다.
	 * @param patient_id_value
	 * @param patient_name
	 * @param patient_sex
	 * @param patient_photo
	 * @param patient_birth_dttm
	 * @param patient_address
	 * @param patient_phone
	 * @param patient_guardian
	 * @return 변경횟수. 변경횟수 -1이면 변경된 적이 없음. 보냄락 상태이면 변경하지 않는다.
	 */
	public int updatePatientLocal(long patient_key, String patient_id_value, String patient_name, String patient_sex,
			String patient_photo, String patient_birth_dttm, String patient_address, String patient_phone,
			String patient_guardian) {
		// -1 is the result both for a locked patient and for any failure. Because an unknown key
		// reads as state -1 and then throws below, an unknown key also ends at -1 rather than at a
		// row count of 0.
		int res = -1;
        // A missing patient reads as -1 here. nextPatientSyncStatus rejects that state with
        // NoSuchElementException, and the catch below turns it into a rolled-back update that
        // returns -1.
        int currentSyncStatus = getPatientSyncStatus(patient_key);
        if (currentSyncStatus == PATIENT_SYNC_STATUS_SENT_LOCK) {
            res = -1;
        }else {
            try {
                db.beginTransaction();
                // Computed inside the transaction, so an undefined transition, for example
                // DELETE_LOCK with ACTION_USER_UPDATE, throws before anything is written. From
                // SYNCED an edit moves the patient to UPDATED; CREATED and UPDATED keep their
                // state.
                final int nextSyncStatus = nextPatientSyncStatus(currentSyncStatus, ACTION_USER_UPDATE);
                ContentValues patient_values = new ContentValues();

                // The update also moves the patient into the signed-in vgroup and overwrites
                // created_dttm with the current time.
                patient_values.put("vgroup_key", getSignInVgroupKey());
                patient_values.put("patient_photo", patient_photo);
                patient_values.put("patient_name", patient_name);
                patient_values.put("patient_id_value", patient_id_value);
                patient_values.put("patient_sex", patient_sex);
                patient_values.put("patient_address", patient_address);
                patient_values.put("patient_phone", patient_phone);
                patient_values.put("patient_guardian", patient_guardian);
                patient_values.put("is_temporary", 0);
                patient_values.put("patient_birth_dttm", patient_birth_dttm);
                patient_values.put("sync_status", nextSyncStatus);
                patient_values.put("created_dttm", DateUtil.getTodayUTC());

                res = db.update("TPatient", patient_values, "patient_key = ?", new String[] { String.valueOf(patient_key) });

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
		return res;
	}
	
	/**
	 * 클라우드에서 읽어 온 환자들의 리스트를 로컬에 업데이트 하거나 생성한다.
	 * patient_id_value 가 없는 경우만 새로 생성하고 patient_id_value 가 있는 경우는 업데이트 한다.
	 * Undo 기능은 제공하지 않는다.
	 * 
	 * @param patient_id_value
	 * @param patient_name
	 * @param patient_sex
	 * @param patient_photo
	 * @param patient_birth_dttm
	 * @param patient_address
	 * @param patient_phone
	 * @param patient_guardian
	 * @return 수정된 환자 키. 실패한 경우는 -1. 클라우드에서 읽어 오면, sync 상태를 2로 만든다.
	 */
	public long createOrUpdatePatientFromCloud(String patient_id_value, String patient_name, String patient_sex,
			String patient_photo, String patient_birth_dttm, String patient_address, String patient_phone,
			String patient_guardian, String created_dttm, long patient_key_remote, long vgroup_key_local)
	{
		// Holds the inserted row id or the existing patient key. It stays -1 when the insert fails
		// and no row appears afterwards, or when the update path throws.
		long res = -1;

		// 로컬에서 이 환자가 이미 등록되었는가?

		JSONObject patientLocal = getPatientLocal(patient_id_value, vgroup_key_local);
		// Matching uses patient_id_value within the local vgroup, not the remote key, so a locally
		// created patient with the same id is merged with the cloud copy.
		if(patientLocal == null)
		{
			// 로컬에 등록된 환자가 없다. 추가해야 한다.
			try {
				ContentValues patient_values = new ContentValues();

				patient_values.put("vgroup_key", vgroup_key_local);
				patient_values.put("patient_photo", patient_photo);
				patient_values.put("patient_name", patient_name);
				patient_values.put("patient_id_value", patient_id_value);
				patient_values.put("patient_sex", patient_sex);
				patient_values.put("patient_address", patient_address);
				patient_values.put("patient_phone", patient_phone);
				patient_values.put("patient_guardian", patient_guardian);
				patient_values.put("is_temporary", 0);
				patient_values.put("patient_birth_dttm", patient_birth_dttm);
				// Cloud data overrides local data here: the row is stamped SYNCED with the current
				// sync time, and takes the server's created_dttm and remote patient key.
				int sync_status = PATIENT_SYNC_STATUS_SYNCED;
				patient_values.put("sync_status", sync_status);
				String strDate = DateUtil.getTodayUTC();
				patient_values.put("sync_dttm", strDate);
				patient_values.put("created_dttm", created_dttm);
				patient_values.put("remote_patient_key", patient_key_remote);

				db.beginTransaction();
				res  = db.insert("TPatient", null, patient_values);
				
				db.setTransactionSuccessful();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			// The docset sync can save this patient as temporary between the lookup and the
			// insert, and the unique index then refuses the insert. That row is updated instead.
			if (res < 0 && getPatientLocal(patient_id_value, vgroup_key_local) != null) {
				// The second call finds the row and takes the update branch, which never recurses,
				// so the recursion normally stops after one level.
				return createOrUpdatePatientFromCloud(patient_id_value, patient_name, patient_sex, patient_photo,
						patient_birth_dttm, patient_address, patient_phone, patient_guardian, created_dttm,
						patient_key_remote, vgroup_key_local);
			}
		}
		else
		{
			// 로컬에 등록된 환자가 있다. 업데이트 해야 한다.
			try {
				ContentValues patient_values = new ContentValues();

				patient_values.put("vgroup_key", vgroup_key_local);
				patient_values.put("patient_photo", patient_photo);
				patient_values.put("patient_name", patient_name);
				patient_values.put("patient_id_value", patient_id_value);
				patient_values.put("patient_sex", patient_sex);
				patient_values.put("patient_address", patient_address);
				patient_values.put("patient_phone", patient_phone);
				patient_values.put("patient_guardian", patient_guardian);
				// Clearing is_temporary turns a placeholder row created by docset sync into a
				// regular patient.
				patient_values.put("is_temporary", 0);
				patient_values.put("patient_birth_dttm", patient_birth_dttm);
				int sync_status = PATIENT_SYNC_STATUS_SYNCED;
				patient_values.put("sync_status", sync_status);
				String strDate = DateUtil.getTodayUTC();
				patient_values.put("sync_dttm", strDate);
				patient_values.put("created_dttm", created_dttm);
				patient_values.put("remote_patient_key", patient_key_remote);

				db.beginTransaction();
				// Every field is overwritten with the cloud values, and a local SENT_LOCK or
				// UPDATED state also becomes SYNCED.
				db.update("TPatient", patient_values, "patient_id_value = ? AND vgroup_key = ?",
						new String[] { patient_id_value, String.valueOf(vgroup_key_local) });
				
				db.setTransactionSuccessful();

				// The key comes from the lookup JSON, where it was stored as a string; the row
				// count returned by update is not checked.
				res = patientLocal.getLong("patient_key");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		
		return res;
	}

	
	/*이 메소드는 LOCK 을 걸지 않는다.*/
	/**
	 * 클라우드 전송이 완료 된 후 관련된 환자를 찾아서 sync 상태를 업데이트 한다. Lock 메소드는 아니다. 필요없을때만 쓰도록 하자.
	 * @param patient_id_value
     * @param vgroup_key
     * @param status
	 */
	public void setPatientSyncStatus(String patient_id_value, long vgroup_key, int status)
	{
		// Writes the given state directly without consulting nextPatientSyncStatus, so any value
		// is stored as passed. sync_dttm is refreshed only when the new state is SYNCED.
		try {
			ContentValues patient_values = new ContentValues();
			String strDate = DateUtil.getTodayUTC();
			patient_values.put("sync_status", status);
			// Writes the same vgroup key that the WHERE clause matches, so the row stays in its
			// vgroup.
			patient_values.put("vgroup_key", vgroup_key);
            if (status == PATIENT_SYNC_STATUS_SYNCED) {
                patient_values.put("sync_dttm", strDate);
            }

			db.beginTransaction();

			db.update("TPatient", patient_values, "patient_id_value = ? AND vgroup_key = ?",
                    new String[] { patient_id_value, String.valueOf(vgroup_key) });
			
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}


	/**
	 * Sync Status 만 읽어 온다.
	 * @return
	 */
	public int getPatientSyncStatus(String patient_id_value, long vgroup_key)
	{
		// For a missing row, moveToFirst returns false and getInt throws. The catch turns that
		// into -1, which equals PATIENT_SYNC_STATUS_SENDING_ERROR.
		final String[] columns = { "sync_status" };
		Cursor c = db.query("TPatient", columns, "patient_id_value = ? AND vgroup_key = ?",
                new String[] { patient_id_value, String.valueOf(vgroup_key) }, null, null, null, null);

        try {
            c.moveToFirst();
            final int status = c.getInt(c.getColumnIndex(columns[0]));
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
		
		return -1;
	}
	
	/**
	 * Sync Status 만 읽어 온다.
	 * @return
	 */
	private int getPatientSyncStatus(long patient_key)
	{
		// Private variant used by updatePatientLocal to pick the next state. A missing row gives
		// -1 in the same way as the public overload.
		final String[] columns = { "sync_status" };
		Cursor c = db.query("TPatient", columns, "patient_key = ?", new String[] { String.valueOf(patient_key) }, null, null, null, null);

        try {
            c.moveToFirst();
            final int status = c.getInt(c.getColumnIndex(columns[0]));
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            c.close();
        }
		
		return -1;
	}
	
	/**
	 * 현재 환자 sync 상태(pat_status)와 action 으로 다음 상태를 받아 온다.
	 * ACTION_DEMON_UPDATE_OR_CREATE 는 현재 상태와 상관없이 동기화됨 상태가 된다.
	 * 
	 * @param pat_status 현재 상태
	 * @param action 액션
	 * @return 다음 상태
	 * @throws NoSuchElementException 정의되지 않은 상태와 액션 조합인 경우
	 */
	public int nextPatientSyncStatus(int pat_status, int action) throws NoSuchElementException
	{
		int nextStatus = 0;

        if (action ==  ACTION_DEMON_UPDATE_OR_CREATE) {
            // 데몬이 가끔씩 환자의 sync_status를 업데이트 한다. 이때는 forcibly 셋하도록 한다.
            nextStatus = PATIENT_SYNC_STATUS_SYNCED;
            // Returning here skips every state check below, so this action is accepted from any
            // state, including unknown ones.
            return nextStatus;
        }

		// Each current state accepts only the actions listed in its switch, and anything else
		// throws. For example, SYNCED (2) with ACTION_USER_DELETE (11) gives DELETE_LOCK (4), and
		// DELETE_LOCK with ACTION_DEMON_HTTP_DELETE (32) then gives DELETED (5).
		if (pat_status == PATIENT_SYNC_STATUS_CREATED) {
			switch (action) {
			// From CREATED, an edit keeps CREATED and a delete goes straight to DELETED. UPDATED
			// and SYNCED pass through DELETE_LOCK instead.
			case ACTION_USER_UPDATE:
				nextStatus = PATIENT_SYNC_STATUS_CREATED;
				break;
			case ACTION_USER_DELETE:
				nextStatus = PATIENT_SYNC_STATUS_DELETED;
				break;
			case ACTION_USER_POST_PUT:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			case ACTION_DEMON_HTTP_POST:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			default:
				throw new NoSuchElementException("Status: " + pat_status + " Action: " + action
                        + " is not defined.");
			}
		} else if (pat_status == PATIENT_SYNC_STATUS_UPDATED) {
			switch (action) {
			case ACTION_USER_UPDATE:
				nextStatus = PATIENT_SYNC_STATUS_UPDATED;
				break;
			case ACTION_USER_DELETE:
				nextStatus = PATIENT_SYNC_STATUS_DELETE_LOCK;
				break;
			case ACTION_USER_POST_PUT:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
            case ACTION_DEMON_HTTP_PUT:
                nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
                break;
			case ACTION_DEMON_HTTP_POST:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			default:
				throw new NoSuchElementException("Status: " + pat_status + " Action: " + action
                        + " is not defined.");
			}
		} else if (pat_status == PATIENT_SYNC_STATUS_SYNCED) {
			switch (action) {
			case ACTION_USER_UPDATE:
				nextStatus = PATIENT_SYNC_STATUS_UPDATED;
				break;
			case ACTION_USER_DELETE:
				nextStatus = PATIENT_SYNC_STATUS_DELETE_LOCK;
				break;
			case ACTION_USER_POST_PUT:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			case ACTION_DEMON_DELETE:
				nextStatus = PATIENT_SYNC_STATUS_DELETED;
				break;
			case ACTION_DEMON_HTTP_POST:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			// ACTION_USER_SYNC is accepted only in this state, and it marks a synced patient as
			// UPDATED again.
			case ACTION_USER_SYNC:
                nextStatus = PATIENT_SYNC_STATUS_UPDATED;
                break;
			default:
				throw new NoSuchElementException("Status: " + pat_status + " Action: " + action
                        + " is not defined.");
			}
		} else if (pat_status == PATIENT_SYNC_STATUS_SENT_LOCK) {
			switch (action) {
			case ACTION_USER_POST_PUT:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
            case ACTION_DEMON_UPDATE_OR_CREATE:
                nextStatus = PATIENT_SYNC_STATUS_SYNCED;
                break;
			case ACTION_DEMON_HTTP_POST:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			default:
				throw new NoSuchElementException("Status: " + pat_status + " Action: " + action
                        + " is not defined.");
			}
		} else if (pat_status == PATIENT_SYNC_STATUS_DELETE_LOCK) {
			switch (action) {
			case ACTION_USER_POST_PUT:
				nextStatus = PATIENT_SYNC_STATUS_SENT_LOCK;
				break;
			case ACTION_DEMON_HTTP_DELETE:
				nextStatus = PATIENT_SYNC_STATUS_DELETED;
				break;
			default:
				throw new NoSuchElementException("Status: " + pat_status + " Action: " + action
                        + " is not defined.");
			}
		} else
			throw new NoSuchElementException("Status: " + pat_status + " Action: " + action);

		return nextStatus;
	}
	
	public void sendCommandPushPatient()
	{
		
	}
	
	/**
	 * 로그인된 vgroup 에 Answer DocSet 클래스로 docset 을 생성한다.
	 * @param patient_key
	 * @param docset_title
	 * @param docset_status
	 * @param docset_uid
	 * @param docset_comments
	 * @return inserted key
	 */
	public long createDocsetLocal(long patient_key, String docset_title, String docset_status, String docset_uid,
			String docset_comments)
	{
		// Uses the signed-in vgroup and the answer class code. The overload maps that code to its
		// class uid and display name.
		return createDocsetLocal(getSignInVgroupKey(), patient_key, docset_title, docset_status, docset_uid,
				docset_comments, "1.2.410.200055.140.3.1^^ISO");
	}

	/**
	 * Docset 을 만드는 로컬함수
	 * @param vgroup_key
	 * @param patient_key
	 * @param docset_title docset title.
	 * @param docset_status A - Active, D : 삭제됨. T : OS 측에서 처리됨.
	 * @param docset_uid Document Set OID
	 * @param docset_comments Docset comments
	 * @param class_code
     * @return inserted key
	 */
	public long createDocsetLocal(long vgroup_key, long patient_key, String docset_title, String docset_status, String docset_uid,
			String docset_comments, String class_code)
	{
        long res = -1;
		try {
			ContentValues docset_values = new ContentValues();

            // Each known class code sets docset_class_uid to the same code without its "^^ISO"
            // suffix, plus a display name. A code outside the six listed leaves both columns
            // unset.
            if ("1.2.410.200055.140.3.1^^ISO".equals(class_code)) {
                docset_values.put("docset_class_uid", "1.2.410.200055.140.3.1");
                docset_values.put("docset_class_name", "SmartNurse Answer DocSet");
            }

            if ("1.2.410.200055.140.3.10^^ISO".equals(class_code)) {
                docset_values.put("docset_class_uid", "1.2.410.200055.140.3.10");
                docset_values.put("docset_class_name", "SmartNurse Answer Form");
            }

            if ("1.2.410.200055.140.3.12^^ISO".equals(class_code)) {
                docset_values.put("docset_class_uid", "1.2.410.200055.140.3.12");
                docset_values.put("docset_class_name", "SmartNurse Time Series");
            }

            if ("1.2.410.200055.140.3.3^^ISO".equals(class_code)) {
                docset_values.put("docset_class_uid", "1.2.410.200055.140.3.3");
                docset_values.put("docset_class_name", "SmartNurse Outreach Document");
            }

            if ("1.2.410.200055.140.3.20^^ISO".equals(class_code)) {
                docset_values.put("docset_class_uid", "1.2.410.200055.140.3.20");
                docset_values.put("docset_class_name", "SmartNurse Outreach Form");
            }

            if ("1.2.410.200055.140.3.22^^ISO".equals(class_code)) {
                docset_values.put("docset_class_uid", "1.2.410.200055.140.3.22");
                docset_values.put("docset_class_name", "SmartNurse Outreach Time Series");
            }

			// The class type is always "ISO", and author_key is the signed-in user whatever vgroup
			// was passed.
			docset_values.put("docset_class_type", "ISO");
            docset_values.put("author_key", getSignInUserKey());
            docset_values.put("vgroup_key", vgroup_key);
			docset_values.put("patient_key", patient_key);
			docset_values.put("docset_uid", docset_uid);
			docset_values.put("docset_title", docset_title);
			docset_values.put("docset_status", docset_status);
            String now = DateUtil.getTodayUTC();
			docset_values.put("created_dttm", now);
			docset_values.put("updated_dttm", now);
			// New local docsets start at NONE with zero documents. createDocumentLocal then raises
			// documents_count and moves the docset to UPDATED.
			docset_values.put("sync_status", DOCSET_SYNC_STATUS_NONE);
			docset_values.put("docset_comments", docset_comments);
            docset_values.put("documents_count", 0);
			
			db.execSQL("PRAGMA foreign_keys = ON;");
			
			db.beginTransaction();
			res  = db.insert("TDocSet", null, docset_values);
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		return res;
	}
	
	
	/**
	 * remote 에서 docset 시트를 읽어와서 로컬에 저장한다. 다큐먼트 파일을 제외하고, 인덱스파일의 기록만을 남긴다.
	 * @param local_vgroup_key 참조할 Local Vgroup key 를 받는다.
	 * @param local_patient_key 참조할 Local Patient key 를 받는다.
     * @param remoteDocset remote docset json
     * @param local_docset_key local docset key (pass -1 to generate one)
	 * @return local_docset_key
	 */
	public long createOrUpdateDocsetLocalFromCloud(long local_vgroup_key, long local_patient_key, JSONObject remoteDocset, long local_docset_key)
	{
        long res = -1;
        final boolean isInsert;
        // A negative key, such as the -42 that getDocsetKey returns for an unknown uid, selects
        // the insert path.
        if (local_docset_key < 0) {isInsert = true;} else {isInsert = false;}

        db.execSQL("PRAGMA foreign_keys = ON;");
        // The transaction opens before the JSON is read, so a missing field raises JSONException,
        // skips setTransactionSuccessful and rolls back, and the method returns -1.
        db.beginTransaction();

        try {
			ContentValues docset_values = new ContentValues();

            docset_values.put("docset_class_uid", remoteDocset.getString("docset_class_uid"));
            docset_values.put("docset_class_type", remoteDocset.getString("docset_class_type"));
            docset_values.put("docset_class_name", remoteDocset.getString("docset_class_name"));
			docset_values.put("vgroup_key", local_vgroup_key);
			docset_values.put("patient_key", local_patient_key);
			docset_values.put("docset_uid", remoteDocset.getString("docset_uid"));
			docset_values.put("docset_title", remoteDocset.getString("docset_title"));
            docset_values.put("docset_status", remoteDocset.getString("docset_status"));
            if (isInsert) {
                // created_dttm is written only for new rows, so an update keeps the original
                // creation time.
                docset_values.put("created_dttm", remoteDocset.getString("created_dttm"));
            }
            docset_values.put("updated_dttm", remoteDocset.getString("updated_dttm"));
            docset_values.put("submit_dttm", remoteDocset.getString("submit_dttm"));
			// The docset is marked RECEIVING while its documents are processed.
			// createDocsetDocumentsFromCloud later replaces this through
			// determineDocsetSyncStatus.
			docset_values.put("sync_status", DOCSET_SYNC_STATUS_RECEIVING);
			docset_values.put("docset_comments", StringUtil.nullConvert(remoteDocset.getString("docset_comments")));
            // getVersion reads SQLite's user_version. On a database reporting 1 or less, the three
            // document summary columns are not written.
            if (db.getVersion() > 1) {
                docset_values.put("documents_hash", remoteDocset.getString("documents_hash"));
                docset_values.put("documents_size", remoteDocset.getString("documents_size"));
                docset_values.put("documents_count", remoteDocset.getString("documents_count"));
            }
			
            if (local_docset_key < 0) {
                res  = db.insert("TDocSet", null, docset_values);
                db.setTransactionSuccessful();
            }else {
                db.update("TDocSet", docset_values, "docset_key = ?", new String[] { String.valueOf(local_docset_key) });
                db.setTransactionSuccessful();
                // The row count from update is not checked, so the passed key is returned even
                // when no row matched.
                res = local_docset_key;
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
        finally {
			db.endTransaction();
		}
        return res;
	}
	
	/**
	 * docset uid 와 local vgroup key 로 로컬 docset 을 조회 한다.
	 * @param docset_uid
	 * @return 없는 경우 null.
	 */
    public JSONObject getDocsetLocal(final String docset_uid, final long local_vgroup_key) {
        // Inserts in this class name TDocSet and this query names TDocset; SQLite matches table
        // names regardless of case, so both refer to the same table.
        String docs_key = "docset_key";
        String[] columns = new String[]{docs_key, "vgroup_key", "patient_key", "docset_uid", "docset_class_uid", "docset_class_type", "docset_class_name", "docset_status", "docset_title", "docset_comments",
                "submit_dttm", "author_key", "sync_status", "sync_dttm", "created_dttm", "updated_dttm", "documents_hash", "documents_size", "documents_count"};
        String selection = "docset_uid = ? AND vgroup_key = ?";
        String[] selectionArgs = new String[] { docset_uid, String.valueOf(local_vgroup_key) };
        JSONObject o = new JSONObject();
        Cursor c = db.query("TDocset", columns, selection, selectionArgs, null, null, null);
        // With several rows, each pass overwrites the same keys, so the last row wins. With no
        // rows the object stays empty, and the docset_key check below returns null.
        while (c.moveToNext()) {
            for (String col : columns) {
                try {
                    o.put(col, StringUtil.nullConvert(c.getString(c.getColumnIndex(col))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        if (!o.has(docs_key)) {
            return null;
        }
        return o;
    }

    /**
	 * docset uid 로 로컬 docset 을 조회 한다.
	 * @param docset_uid
	 * @return 없는 경우 null.
	 */
    public JSONObject getDocsetLocal(final String docset_uid) {
        // Same as the vgroup-scoped lookup, but the uid is matched across every vgroup, so a uid
        // present in two vgroups returns whichever row the cursor reads last.
        String docs_key = "docset_key";
        String vgHistory = "vgroup_key";
        String pKey = "patient_key";
        String docuid = "docset_uid";
        String docClass = "docset_class_uid";
        String docType = "docset_class_type";
        String docName = "docset_class_name";
        String docStatus = "docset_status";
        String docTitle = "docset_title";
        String comments = "docset_comments";
        String submit = "submit_dttm";
        String author = "author_key";
        String sync = "sync_status";
        String syncdttm = "sync_dttm";
        String createdDttm = "created_dttm";
        String upDttm = "updated_dttm";
        String docsHash = "documents_hash";
        String docSize = "documents_size";
        String docCount = "documents_count";
        String table = "TDocset";
        String[] columns = new String[]{docs_key, vgHistory, pKey, docuid, docClass, docType, docName, docStatus,
                docTitle, comments, submit, author, sync, syncdttm, createdDttm, upDttm, docsHash, docSize ,docCount};
        String selection = "docset_uid = ?";
        String[] selectionArgs = new String[] { docset_uid };
        JSONObject o = new JSONObject();
        Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            for (String col : columns) {
                try {
                    o.put(col, StringUtil.nullConvert(c.getString(c.getColumnIndex(col))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        if (!o.has(docs_key)) {
            return null;
        }
        return o;
    }


    /**
     * docset key 로 로컬 docset 을 조회 한다.
     * @param docsetKey
     * @return 없는 경우 null.
     */
    public JSONObject getDocsetLocal(final long docsetKey) {
        // getDocumentsCount reads documents_count from this JSON to compute the next count when a
        // document is added.
        String docs_key = "docset_key";
        String vgHistory = "vgroup_key";
        String pKey = "patient_key";
        String docuid = "docset_uid";
        String docClass = "docset_class_uid";
        String docType = "docset_class_type";
        String docName = "docset_class_name";
        String docStatus = "docset_status";
        String docTitle = "docset_title";
        String comments = "docset_comments";
        String submit = "submit_dttm";
        String author = "author_key";
        String sync = "sync_status";
        String syncdttm = "sync_dttm";
        String createdDttm = "created_dttm";
        String upDttm = "updated_dttm";
        String docsHash = "documents_hash";
        String docSize = "documents_size";
        String docCount = "documents_count";
        String table = "TDocset";
        String[] columns = new String[]{docs_key, vgHistory, pKey, docuid, docClass, docType, docName, docStatus, docTitle,
                comments, submit, author, sync, syncdttm, createdDttm, upDttm, docsHash, docSize, docCount};
        String selection = "docset_key = ?";
        String[] selectionArgs = new String[] { String.valueOf(docsetKey) };
        JSONObject o = new JSONObject();
        Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            for (String col : columns) {
                // The submit time is only logged when present; it is still stored below like every
                // other column.
                if (col.equals(submit)) {
                    String submit_dttm = c.getString(c.getColumnIndex(col));
                    if (submit_dttm != null) {
                        Log.d(TAG, "getDocsetLocal: " + submit_dttm);
                    }
                }
                try {
                    o.put(col, StringUtil.nullConvert(c.getString(c.getColumnIndex(col))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        if (!o.has(docs_key)) {
            return null;
        }
        return o;
    }

    /**
     * 로컬 docset 의 sync status 를 읽어 온다.
     * @param docset_uid the docset uid
     * @param local_vgroup_key
     *
     * @return sync status
     */
    public int getDocsetSyncStatus(String docset_uid, long local_vgroup_key) {
        // longForQuery reads the first column of the first row and throws SQLiteDoneException when
        // nothing matches. That case and any other failure return -42, which is outside every
        // DOCSET_SYNC_STATUS value.
        String query = "SELECT sync_status FROM TDocset WHERE docset_uid = ? AND vgroup_key = ?";
        int sync_status;

        try {
            sync_status = (int)DatabaseUtils.longForQuery(db, query, new String[]{docset_uid, String.valueOf(local_vgroup_key)});
        } catch (Exception e) {
            e.printStackTrace();
            sync_status = -42;
        }
        return sync_status;
    }

    /**
     *
     * @param docset_uid the docset uid
     * @param local_vgroup_key
     * @return docset key
     */
    public long getDocsetKey(String docset_uid, long local_vgroup_key) {
        // Only SQLiteDoneException, the no-row case, is caught. createDocsetDocumentsFromCloud
        // relies on the resulting -42 being negative so that a new docset is inserted.
        String query = "SELECT docset_key FROM TDocset WHERE docset_uid = ? AND vgroup_key = ?";
        long docset_key;

        try {
            docset_key = DatabaseUtils.longForQuery(db, query, new String[]{docset_uid, String.valueOf(local_vgroup_key)});
        } catch (SQLiteDoneException e) {
            e.printStackTrace();
            docset_key = -42L;
        }
        return docset_key;
    }


    /**
     * Get the docset uid from TDocset by docset key
     * @param docset_key
     * @return
     */
    public String getDocsetUid(long docset_key) {
        // Any failure, including an unknown key, yields the text "non-existing" instead of null.
        String query = "SELECT docset_uid FROM TDocset WHERE docset_key = ?";
        String docset_uid;

        try {
            docset_uid = DatabaseUtils.stringForQuery(db, query, new String[]{String.valueOf(docset_key)});
        } catch (Exception e) {
            docset_uid = "non-existing";
        }
        return docset_uid;
    }

	
	/**
	 * 현재 Vgroup이 있는지 확인 후 없으면 만들어 준다. 
	 * 만약 있다면 VgroupKey 를 리턴해 준다.
	 * 만약 remote_vgroup_key 가 정해져 있다면 update 한다.
	 * 
     * @param vgroup_name Vgroup 의 이름
     * @param vgroup_type Vgroup TYPE
     * @param vgroup_id Vgroup 식별자
     * @param vgroup_id_type Vgroup 식별자 타입 (OID 등)
	 * @return 만들어 진 vgroup key
	 */
	public long createVgroupIfNotExistsOrUpdate(String vgroup_name, String vgroup_type, String vgroup_id, String vgroup_id_type,
			long vgroup_key_remote)
	{
		long vgroup_key;
		/* Vgroup 이 존재하는지 읽어보자 */
		Cursor c = db.query("TVgroup", new String[] { "vgroup_key" }, "vgroup_id = ? AND vgroup_id_type = ?",
                new String[] { vgroup_id, vgroup_id_type}, null, null, null);
		// Matching uses vgroup_id and vgroup_id_type. An existing row keeps its key and
		// created_dttm; only its name, its type and, when the remote key is positive,
		// remote_vgroup_key are refreshed.
		if(c != null && c.getCount() > 0 && c.getColumnCount() > 0)
		{
            try {
                c.moveToFirst();
                vgroup_key = c.getLong(c.getColumnIndex("vgroup_key"));
                // Update 하자.
				String selection = "vgroup_key=?";
				String []whereSelection = new String[] { String.valueOf(vgroup_key) };
				try {
					ContentValues v = new ContentValues();
					v.put("vgroup_name", vgroup_name);
					v.put("vgroup_type", vgroup_type);
                    // 쓰인 적이 한번이라도 있으면(즉 확실하게 있으면) 그냥 쓰도록 한다.
					if(vgroup_key_remote > 0)
						v.put("remote_vgroup_key", vgroup_key_remote);

					db.beginTransaction();
					db.update("TVgroup", v, selection, whereSelection);
					db.setTransactionSuccessful();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
            }catch (CursorIndexOutOfBoundsException e) {
                vgroup_key = -1;
            } finally {
                c.close();
            }
		}
		else
		{
			c.close();
			try {
				ContentValues vgroup = new ContentValues();
				vgroup.put("vgroup_id", vgroup_id);
                vgroup.put("vgroup_id_type", vgroup_id_type);
				vgroup.put("vgroup_name", vgroup_name);
				vgroup.put("vgroup_type", vgroup_type);
				vgroup.put("created_dttm", DateUtil.getTodayUTC());
				if(vgroup_key_remote > 0)
					vgroup.put("remote_vgroup_key", vgroup_key_remote);

				db.beginTransaction();
				// db.insert returns -1 when SQLite refuses the row, and that value survives the
				// int cast. A new vgroup gets a fresh local key; a positive remote key is stored
				// with it so that getLocalVgroupKeyByRemoteVgroupKey can map back.
				vgroup_key = (int) db.insert("TVgroup", null, vgroup);
				db.setTransactionSuccessful();

			} catch (Exception e) {
				e.printStackTrace();
                vgroup_key = -1;
			} finally {
				db.endTransaction();
			}
		}
		
		return vgroup_key;
	}
	
	/**
	 * Vgoup User 에 현재 로그인 사용자를 추가한다.
	 * 중복되는 경우는 아무일도 하지 않는다.
     *
     * @param vgroup_key the vgroup key
     * @param user_key the user key
	 */
	public long createVgroupUserIfNotExists(long vgroup_key, long user_key)
	{	
		// Returns -1 when the membership already exists, otherwise the new row id. There is no
		// catch, so an exception thrown inside reaches the caller after endTransaction rolls back.
		String[] select = { "*" };
		String selection = "vgroup_key = ? AND user_key = ?";
		String[] condition = new String [] {String.valueOf(vgroup_key), String.valueOf(user_key)};
		Cursor c = db.query("TVgroupUser", select, selection, condition, null, null, null);
		
		int ret = -1;
		int count = c.getCount();
		c.close();
		if(count == 0)
		{
			try {
				// 여기서는 Guest 유저와 is_default 는 필요 없다. 나중에 필요해지면 셋팅하도록 하자.
				ContentValues vgroupuser_values = new ContentValues();
				vgroupuser_values.put("vgroup_key", vgroup_key);
				vgroupuser_values.put("user_key", user_key);
				// ContentValues keeps false as a Boolean, which the Android binding stores in
				// SQLite as 0.
				vgroupuser_values.put("is_default", false);
				db.beginTransaction();
				ret = (int)db.insert("TVGroupUser", null, vgroupuser_values);
				db.setTransactionSuccessful();

			} finally {
                db.endTransaction();
			}
		}

		return ret;
	}

    /**
     * 사용자가 더이상 소속되지 않는 vgroup_key를 사용자의 user_key와 매칭되는 TVgroupUser 로부터 삭제한다.
     *
     * @param vgroup_keys  사용자가 아직 소속된 vgroup keys
     * @param signInUserKey the sign in user key
     */
    public void deleteVgroupUserNotInVgroups(Long [] vgroup_keys, long signInUserKey)
	{
        // One placeholder per kept key, plus a final one for the user. For keys {3, 7} and user 5,
        // the clause is "vgroup_key NOT IN (?,?) AND user_key = ?" with the arguments "3", "7",
        // "5".
        String [] questionMarks = new String[vgroup_keys.length];
        String [] args = new String[vgroup_keys.length + 1];
        for (int i = 0; i < vgroup_keys.length; i ++) {
            questionMarks[i] = "?";
            args[i] = String.valueOf(vgroup_keys[i]);
        }

        // With an empty array the clause becomes NOT IN (). SQLite accepts an empty list and
        // treats NOT IN () as true, so every membership of the user is removed.
        String whereClause = String.format("vgroup_key NOT IN (%s) AND user_key = ?", TextUtils.join(",", questionMarks));
        args[args.length - 1] = String.valueOf(signInUserKey);

		try {
			db.beginTransaction();
			db.delete("TVgroupUser", whereClause, args);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 사용자가 없으면 만들어 준다. 리턴값은 user_key 를 리턴한다.
	 * 
	 * @param userName
	 * @param email
	 * @param password
	 * @return user_key
	 */
	public long createUserIfNotExist(String userName, String email, String password)
	{
		// An existing email returns its key without comparing the given password. Only a new user
		// has the password stored, hashed with EncryptUtil.
		long user_key;
	    /* User 이 존재하는지 읽어보자 */
	    Cursor c = db.query("TUser", new String[] { "user_key" }, "email = ?", new String[] { email }, null, null, null);
	    if(c.getCount() > 0 && c.getColumnCount() > 0)
	    {
			try {
				c.moveToFirst();
				user_key = c.getLong(c.getColumnIndex("user_key"));
			} catch (CursorIndexOutOfBoundsException e) {
				user_key = -1;
			}
			finally {
				c.close();
			}
	    }
	    else
	    {
			try {
				db.beginTransaction();
				
				ContentValues user = new ContentValues();
				user.put("user_name", userName);
				user.put("email", email);
				user.put("password", EncryptUtil.generatePasswordHash(password));
		        user.put("created_dttm", DateUtil.getTodayUTC());
				user_key = db.insert("TUser", null, user);
				
				db.setTransactionSuccessful();

			} finally {
			    // The cursor is closed here because the insert branch does not close it before
			    // inserting.
			    c.close();
				db.endTransaction();
			}
		}
		
		return user_key;
	}


    /**
     * Get user from local database by user key.
     *
     * @param user_key the user key
     * @return the user local
     */
    public JSONObject getUserLocal(long user_key)
	{
		// The returned object includes the stored password hash. Columns that are NULL are absent,
		// because JSONObject.put with null removes the key.
		final String[] columns = { "user_key", "user_name", "email", "password", "created_dttm"};
		final String selection = "user_key=?";
		final String[] selectionArgs = { String.valueOf(user_key) };

		Cursor c = db.query("TUser", columns, selection, selectionArgs, null, null, null);
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			JSONObject object = new JSONObject();
			for (String colName : columns) {
				try {
					object.put(colName, c.getString(c.getColumnIndex(colName)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c.close();
			return object;
		}
		else {
			c.close();
			return null;
		}
	}


    /**
	 * User 계정 정보를 받아 온다.
     *
     * @param email the user email
     * @return the user local
     */
    public JSONObject getUserLocal(String email)
	{
		// Returns the first row for the email, or null when there is none. password holds the
		// stored hash, not the plain text.
		final String[] columns = { "user_key", "user_name", "email", "password", "created_dttm"};
		final String selection = "email=?";
		final String[] selectionArgs = { email };

		Cursor c = db.query("TUser", columns, selection, selectionArgs, null, null, null);
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			JSONObject object = new JSONObject();
			for (String colName : columns) {
				try {
					object.put(colName, c.getString(c.getColumnIndex(colName)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c.close();
			return object;
		}
		else {
			c.close();
			return null;
		}
	}


    /**
     * Update the user name and password of a user on the local database.
     *
     * @param user_key the user key
     * @param user_name the user name
     * @param password the password
     * @return the number of updated rows
     */
    public int updateUserLocal(long user_key, String user_name, String password)
	{
        // The new password is hashed before it is stored. The returned count is 0 when the key
        // matches no user, and exceptions propagate because there is no catch.
        final int key;
        final String selection = "user_key=?";
        final String[] selectionArgs = { String.valueOf(user_key) };

		ContentValues v = new ContentValues();
		try {
			v.put("user_name", user_name);
			v.put("password", EncryptUtil.generatePasswordHash(password));

			/** Begin Transaction */
			db.beginTransaction();
			key = db.update("TUser", v, selection, selectionArgs);

			/** Transaction success */
			db.setTransactionSuccessful();

		} finally {
			/** end transaction */
			db.endTransaction();
		}

		return key;
	}


	/**
	 * Nothing is returned and failures are only printed, so callers cannot tell a failed delete
	 * from a delete that removed a row.
	 */
	public void deleteUser(long user_key) {
		final String selection = "user_key=?";
		final String[] selectionArgs = { String.valueOf(user_key) };

		try {
			/** Begin Transaction */
			db.beginTransaction();

			db.delete("TUser", selection, selectionArgs);

			/** Transaction success */
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/** end transaction */
			db.endTransaction();
		}
	}

    /**
     * Delete a user on the database by its email.
     *
     * @param email the email
     */
	public void deleteUser(String email) {
		// Removes every TUser row with this email; failures are printed and rolled back like the
		// key-based delete.
		final String selection = "email=?";
		final String[] selectionArgs = { email };

		try {
			/* Begin Transaction */
			db.beginTransaction();

			db.delete("TUser", selection, selectionArgs);

			/* Transaction success */
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/* end transaction */
			db.endTransaction();
		}
	}


	/**
	 * Create document local.
	 *
	 * @param patient_key the patient key
	 * @param docset_key the docset key
     * @param document_uid doc uid
	 * @param class_code one of (answer-form,docset,time-series)
	 * @param document_status A - active, D: 삭제됨, T 다른 시스템에서 처리됨
	 * @param document_title 문서 이름
	 * @param service_start_dttm the service start dttm
	 * @param service_stop_dttm the service stop dttm
	 * @param language_code the language code
	 * @param mime_type MIME 타입 : text/xml, image/jpg
	 * @param location_path 다큐먼트 파일 경로
	 * @param size 다큐먼트 파일 사이즈
     * @param related_uid Document uid of related document
     * @param relation_type Type of relation to the related document
     * @param signInUserEmail Author id will be set using the sign in user's email
     * @param signInUserName Author name will be set using the sign in user name
     *
	 * @return inserted key
	 */
    public long createDocumentLocal(long patient_key, long docset_key, String document_uid, String class_code, String document_status,
			String document_title, String service_start_dttm, String service_stop_dttm, String language_code,
			String type_code, String mime_type, String location_path, long size, String related_uid,
			String relation_type, String signInUserEmail, String signInUserName)
	{
        // Delegates with the signed-in vgroup key; without a session that key is -13.
        return createDocumentLocal(getSignInVgroupKey(), patient_key, docset_key, document_uid, class_code, document_status,
                document_title, service_start_dttm, service_stop_dttm, language_code, type_code, mime_type, location_path, size,
                related_uid, relation_type, signInUserEmail, signInUserName);
	}

    /**
     * Inserts one document and, in the same transaction, raises its docset's documents_count by
     * one and marks the docset UPDATED with a fresh updated_dttm. A replacing document
     * (relation_type RPLC) first marks every document of the docset with the same class_code as
     * deleted (D).
     */
    public long createDocumentLocal(long vgroup_key, long patient_key, long docset_key, String document_uid, String class_code,
            String document_status, String document_title, String service_start_dttm, String service_stop_dttm,
            String language_code, String type_code, String mime_type, String location_path, long size, String related_uid,
            String relation_type, String signInUserEmail, String signInUserName)
    {
        long res = -1;
        db.execSQL("PRAGMA foreign_keys = ON;");
        try {
            db.beginTransaction();
            ContentValues newDocumentValues = new ContentValues();
            // The relation fields are written only when both related_uid and relation_type are
            // non-empty. Any relation type other than RPLC is recorded without touching earlier
            // documents.
            if (!StringUtil.isEmpty(related_uid) && !StringUtil.isEmpty(relation_type)) {
                ContentValues prevDocumentValues = new ContentValues();

                if(relation_type.equals("RPLC"))
                {
                    // 같은 문서 타입의 문서는 삭제 상태로 변경한다.
                    prevDocumentValues.put("document_status", "D");
                }

                String where = "docset_key= ? AND class_code = ?";
                String[] args = {String.valueOf(docset_key), class_code};

                // Only RPLC puts a value into prevDocumentValues, so every other relation type
                // skips this update.
                if (prevDocumentValues.size() > 0) {
                    db.update("TDocument", prevDocumentValues, where, args);
                }

                newDocumentValues.put("related_document_uid", related_uid);
                newDocumentValues.put("relation_type", relation_type);
            }

            newDocumentValues.put("document_title", document_title);
            // class_code, language_code and type_code are stored only for text/xml documents, with
            // "^^ISO" appended to type_code. Other MIME types leave these three columns unset.
            if(mime_type.equals("text/xml"))
            {
                // text/xml 문서인 경우만 입력해 준다.
                newDocumentValues.put("class_code", class_code);
                newDocumentValues.put("language_code", language_code);
                newDocumentValues.put("type_code", type_code + "^^ISO");
            }
            newDocumentValues.put("vgroup_key", vgroup_key);
            // FIXME: User ID 에 키가 들어가게 해야 하는 것 아닌가?
            newDocumentValues.put("author_id", signInUserEmail + "^^^HealthEngine&IRM");
            // author_name comes from the caller, while author_id combines the sign-in email with a
            // fixed suffix.
            newDocumentValues.put("author_name", signInUserName);
            newDocumentValues.put("patient_key", patient_key);
            newDocumentValues.put("docset_key", docset_key);
            newDocumentValues.put("document_uid", document_uid);
            newDocumentValues.put("document_status", document_status);
            newDocumentValues.put("service_start_dttm", service_start_dttm);
            newDocumentValues.put("service_stop_dttm", service_stop_dttm);
            newDocumentValues.put("mime_type", mime_type);
            // Local documents use "." as location_root; documents from the cloud keep the server's
            // root instead.
            newDocumentValues.put("location_root", ".");
            newDocumentValues.put("location_path", location_path);
            newDocumentValues.put("document_size", size);
            String now = DateUtil.getTodayUTC();
            newDocumentValues.put("created_dttm", now);
            newDocumentValues.put("sync_status", DOCSET_SYNC_STATUS_NONE);

            // Record.
            res = db.insert("TDocument", null, newDocumentValues);

            // docset 도 업데이트
            ContentValues docsetContent = new ContentValues();
            // documents_count is kept as a running total read from the docset row rather than
            // counted from TDocument: a docset holding 2 becomes 3.
            int documentCount = getDocumentsCount(docset_key);
            docsetContent.put("documents_count", documentCount + 1);
            docsetContent.put("updated_dttm", now);
            docsetContent.put("sync_status", DBManager.DOCSET_SYNC_STATUS_UPDATED);
            db.update("TDocset", docsetContent,"docset_key = " + docset_key, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return res;
    }

    /**
     * Converts the string documents_count from getDocsetLocal into an int. A missing or
     * non-numeric value throws JSONException and leaves 0.
     */
    private int getDocumentsCount(long docset_key) {
        JSONObject docset = getDocsetLocal(docset_key);
        int documentCount = 0;
        try {
            documentCount = docset.getInt("documents_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return documentCount;
    }

    /**
     * Records one remote document locally and fetches its attachment, blocking the caller until
     * the download thread finishes. A row is inserted only if no row with this uid exists in the
     * vgroup, and the file is downloaded only if a file of the remote size is not already in
     * place. The outcome is stored as the document's sync status and reported through the callback
     * together with the document key.
     */
    public long createDocumentLocalFromCloud(long local_vgroup_key, long patient_key_local, long docset_key_local,
                                             String docset_uid, final JSONObject remoteDocument, final MySyncManager.SyncManagerCallback syncManagerCallback) {
        long document_key_local = -1;

        // Checked before any writes, so a document already recorded in this vgroup keeps its row
        // and only its local key is looked up below.
        final boolean existDocumentKey = existDocumentRecord(remoteDocument, local_vgroup_key);
        try {
            ContentValues document_values = new ContentValues();

            document_values.put("vgroup_key", local_vgroup_key);
            document_values.put("author_id", StringUtil.nullConvert(remoteDocument.getString("author_id")));
            document_values.put("author_name", remoteDocument.getString("author_name"));
            document_values.put("patient_key", patient_key_local);
            document_values.put("docset_key", docset_key_local);
            document_values.put("document_uid", remoteDocument.getString("document_uid"));
            document_values.put("document_status", remoteDocument.getString("document_status"));
            document_values.put("service_start_dttm", remoteDocument.getString("service_start_dttm"));
            document_values.put("service_stop_dttm", remoteDocument.getString("service_stop_dttm"));
            document_values.put("mime_type", remoteDocument.getString("mime_type"));
            document_values.put("document_size", remoteDocument.getLong("document_size"));
            document_values.put("document_title", remoteDocument.getString("document_title"));
            // The code columns pass through StringUtil.convertCode before they are stored. The
            // local create path instead stores class_code as given and appends "^^ISO" to
            // type_code.
            document_values.put("class_code", StringUtil.convertCode(remoteDocument.getString("class_code")));
            document_values.put("language_code", remoteDocument.getString("language_code"));
            document_values.put("type_code", StringUtil.convertCode(remoteDocument.getString("type_code")));
            document_values.put("document_comments", StringUtil.nullConvert(remoteDocument.getString("document_comments")));
            document_values.put("format_code", StringUtil.convertCode(remoteDocument.getString("format_code")));
            document_values.put("h_f_type_code", StringUtil.convertCode(remoteDocument.getString("h_f_type_code")));
            document_values.put("practice_code", StringUtil.convertCode(remoteDocument.getString("practice_code")));
            document_values.put("document_hash", remoteDocument.getString("document_hash"));
            document_values.put("created_dttm", remoteDocument.getString("created_dttm"));

            final String s3_public_read_only_url = remoteDocument.getString("s3_public_read_only_url");

            // The target file is derived from the remote document and the local docset key.
            // existDocument resolves the file through FileUtil.getAbsolutePathFromRemoteDocument,
            // so the two must name the same file for a finished download to be recognised.
            final String documentFileName = FileUtil.getFileNameFromRemoteDocument(remoteDocument);
            final File documentDirectory = FileUtil.getDirectoryFromRemoteDocument(docset_key_local);
            final File attachment = new File(documentDirectory, documentFileName);
            final String location_path = FileUtil.getLocationPath(attachment);
            document_values.put("location_root", remoteDocument.getString("location_root"));
            document_values.put("location_path", location_path);

            // An existing row is not updated with the new remote values. Only its key is looked
            // up, which gives -42 if that lookup fails.
            if (!existDocumentKey) {
                db.beginTransaction();
                document_key_local = db.insert("TDocument", null, document_values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }else {
                document_key_local = getLocalDocumentKey(remoteDocument.getString("document_uid"), local_vgroup_key);
            }

            // Kept in a one-element array so that the anonymous Runnable can read it through a
            // final reference.
            final long [] document_size = {remoteDocument.getLong("document_size")};

            final String document_uid = remoteDocument.getString("document_uid");
            final List<Long> document_keys = new ArrayList<>();
            document_keys.add(document_key_local);
            // A file already present with the remote size skips both the download and the
            // callback.
            if (existDocument(remoteDocument, docset_key_local, "(2)")) {
                setDocumentSyncReceived(document_uid, local_vgroup_key);
            } else {
                // The row is marked RECEIVING before the download starts, so
                // determineDocsetSyncStatus reports the docset as receiving while the download
                // runs.
                if (document_key_local > 0) {
                    setDocumentSyncReceiving(remoteDocument.getString("document_uid"), local_vgroup_key);
                }

                // The latch makes this method wait for its worker thread, so one caller processes
                // documents one after another, while the semaphore limits concurrent downloads
                // across callers to five.
                final CountDownLatch latch = new CountDownLatch(1);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocks while five other downloads hold permits.
                            mDownloadSemaphore.acquire();
                            Log.v(TAG, "Start downloading " + attachment.getAbsolutePath());
                            HttpRequestDownload downLoadFile = new HttpRequestDownload();
                            downLoadFile.download(s3_public_read_only_url, attachment);
                            System.gc();
                            // The permit is released only on this normal path. If acquire is
                            // interrupted, no permit was taken, so none is given back.
                            mDownloadSemaphore.release();
                            Log.v(TAG, "Download lock released. Available permits: " + mDownloadSemaphore.availablePermits() + ", Queue length: " + mDownloadSemaphore.getQueueLength());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // A size mismatch here is only logged; the existDocument check below
                            // decides whether the download counts as a success.
                            if (attachment.exists()) {
                                long size = attachment.length();
                                if (size != document_size[0]) {
                                    Log.e(TAG, "still downloading?");
                                }
                            }
                            //Document Recv Callback
                            if (existDocument(remoteDocument, docset_key_local, "(3)")) {
                                // Success requires the file to exist with exactly the remote size;
                                // the document then becomes RECEIVED and onSyncDocument receives
                                // the one-element key list.
                                setDocumentSyncReceived(document_uid, local_vgroup_key);
                                if (syncManagerCallback != null) {
                                    syncManagerCallback.onSyncDocument(document_keys);
                                }
                            } else {
                                // Otherwise the document becomes RECEIVING_ERROR, and
                                // onSyncDocumentFailed receives the same key list.
                                setDocumentReceivingFailed(document_uid, local_vgroup_key);
                                if (syncManagerCallback != null) {
                                    syncManagerCallback.onSyncDocumentFailed(document_keys);
                                }
                            }
                            // Counting down inside finally releases the waiting caller even when
                            // the body above throws.
                            latch.countDown();
                        }
                    }
                }).start();
                // If the waiting thread is interrupted, the InterruptedException catch below logs
                // the interruption and returns the key while the worker keeps running.
                latch.await();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            Log.e(TAG, "Downloading file timed out.");
            e1.printStackTrace();
        }
        return document_key_local;
    }


    /**
     * Get the local document key for a given document uid.
     *
     * @param document_uid the document uid
     * @return local document key on success
     */
    public long getLocalDocumentKey(String document_uid, long local_vgroup_key) {
        // Returns -42 when no row matches the uid in the vgroup, or when the query fails.
        String query = "SELECT document_key FROM TDocument WHERE document_uid = ? AND vgroup_key = ?";
        long document_key;
        try {
            document_key = DatabaseUtils.longForQuery(db, query, new String[]{document_uid, String.valueOf(local_vgroup_key)});
        } catch (Exception e) {
            e.printStackTrace();
            document_key = -42;
        }
        return document_key;
    }

    /**
     * Get local patients that are created or updated and not temporary.
     *
     * @param limit the limit
     * @return the unsynced patients
     */
    public JSONArray getPatientsLocalCreatedUpdated(int limit) {
        String p_sync_dttm = "sync_dttm";
        String p_vgroup_id = "p.vgroup_key";
        final String[] select = { "patient_key", "patient_id_value", "patient_name", "patient_photo", "patient_birth_dttm",
                "patient_sex", "patient_address", "patient_phone", "patient_guardian", "is_temporary", "sync_status", p_sync_dttm,
                p_vgroup_id, "vgroup_id", "vgroup_id_type"};
        final String[] columns = new String[]{"patient_key", "patient_id_value", "patient_name", "patient_photo", "patient_birth_dttm",
                "patient_sex", "patient_address", "patient_phone", "patient_guardian", "is_temporary", "sync_status", "sync_dttm", "vgroup_key",
                "vgroup_id", "vgroup_id_type"};
        // Selects CREATED, UPDATED or unset states and excludes temporary patients, which in this
        // class only createPatientLocalIfNotExist creates.
        String selection = "(sync_status = ? OR sync_status = ? OR sync_status IS NULL) AND is_temporary <> 1";
        // The signed-in vgroup keys are pasted into the IN list. Without a session this becomes IN
        // (-13); with an empty key list the vgroup filter is left out entirely.
        if (getSignInVgroupKeys().length() > 0) {
            selection += " AND " + p_vgroup_id + " IN ";
            selection += "(";
            selection += getSignInVgroupKeys();
            selection += ")";
        }
		// The bind values "0" and "1" fill the two sync_status placeholders, that is CREATED and
		// UPDATED.
		String[] sort = new String[] { "0", "1" };
		String sortOrder = "p.created_dttm asc";
        JSONArray array = new JSONArray();
        // The join adds each patient's vgroup_id and vgroup_id_type. The projection's p.vgroup_key
        // comes back under the name vgroup_key, which is why the columns array differs from the
        // select array.
        String table = "TPatient p INNER JOIN TVgroup v ON p.vgroup_key = v.vgroup_key";
        // Rows are capped at limit, oldest created first.
        Cursor c = db.query(table, select, selection, sort, null, null, sortOrder, String.valueOf(limit));
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (String col : columns) {
                try {
                    o.put(col, c.getString(c.getColumnIndex(col)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            array.put(o);
        }
        c.close();
        return array;
    }


	/**
	 * Get unsynched local docsets as JSONArray
     *
	 * @param limit Maximum number to return
	 * @return JSONArray containing unsyched local docsets. Empty if no docsets found.
	 */
	public JSONArray getDocsetsLocalUnsynched(int limit) {
		final String[] columns = { "docset_key", "vgroup_key", "patient_key", "docset_uid", "docset_class_uid", "docset_class_type",
                "docset_class_name", "docset_status", "docset_title", "docset_comments",
                "submit_dttm", "author_key", "sync_status", "sync_dttm", "created_dttm"};
        // Bind values 0, 5 and -1 select NONE, UPDATED and SENDING_ERROR docsets of the signed-in
        // vgroups, oldest first, up to limit rows. SENDING, RECEIVING and RECEIVED docsets are
        // left out.
        String selection = "sync_status IN (?, ?, ?) AND vgroup_key IN (" + getSignInVgroupKeys() + ")";
        String[] sort = new String[] { String.valueOf(0), String.valueOf(5), String.valueOf(-1) };
		String sortOrder = "created_dttm asc";
        JSONArray array = new JSONArray();
        Cursor c = db.query("TDocset", columns, selection, sort, null, null, sortOrder, String.valueOf(limit));
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (String col : columns) {
                try {
                    o.put(col, c.getString(c.getColumnIndex(col)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            array.put(o);
        }
        c.close();
        return array;
	}

    /**
     * Get unsynched local documents as JSONArray
     *
     * @param docset_key the docset key
     * @return JSONArray containing unsyched local documents. Empty if no documents found.
     */
    public JSONArray getDocumentsLocalUnsynched(long docset_key) {

        // Several code columns appear twice in this list; the second pass simply writes the same
        // JSON key again with the same value.
        final String[] columns = { "document_key", "vgroup_key", "patient_key", "docset_key", "document_uid", "document_status", "document_title",
                "document_comments", "author_id", "author_name", "class_code", "format_code",
                "h_f_type_code", "language_code", "practice_code", "type_code",
                "service_start_dttm", "service_stop_dttm", "mime_type",
                "location_root", "location_path", "document_size", "document_hash", "created_dttm",
                "class_code", "format_code", "language_code", "practice_code", "type_code",
                "sync_dttm", "sync_status", "related_document_uid", "relation_type"};

        // Bind values 0, -1 and 3 select NONE, SENDING_ERROR and SENDING documents of one docset,
        // with no row limit and no vgroup filter.
        String selection = "sync_status IN (?,?,?) AND docset_key = ?";
        String[] sort = new String[] { String.valueOf(0), String.valueOf(-1), String.valueOf(3), String.valueOf(docset_key) };

        JSONArray array = new JSONArray();
        Cursor c = db.query("TDocument", columns, selection, sort, null, null, null);
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (String col : columns) {
                try {
                    o.put(col, c.getString(c.getColumnIndex(col)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            array.put(o);
        }
        c.close();
        return array;
    }


    /**
     * Get documents local as JSONArray
     *
     * @param docset_key the docset key
     * @return JSONArray containing local documents of the docset. Empty if no documents found.
     */
    public JSONArray getDocumentsLocal(long docset_key) {

        final String[] columns = { "document_key", "vgroup_key", "patient_key", "docset_key", "document_uid", "document_status", "document_title",
                "document_comments", "author_id", "author_name", "class_code", "format_code",
                "h_f_type_code", "language_code", "practice_code", "type_code",
                "service_start_dttm", "service_stop_dttm", "mime_type",
                "location_root", "location_path", "document_size", "document_hash", "created_dttm",
                "class_code", "format_code", "language_code", "practice_code", "type_code",
                "sync_dttm", "sync_status", "related_document_uid", "relation_type"};

        // Returns every document of the docset, whatever its status or vgroup, in query order.
        String selection = "docset_key = ?";
        String[] sort = new String[] { String.valueOf(docset_key) };

        JSONArray array = new JSONArray();
        Cursor c = db.query("TDocument", columns, selection, sort, null, null, null);
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (String col : columns) {
                try {
                    o.put(col, c.getString(c.getColumnIndex(col)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            array.put(o);
        }
        c.close();
        return array;
    }


    /**
     * Determine the sync status of a docset and update accordingly.
     *
     * @param docset_uid the docset uid
     * @param local_vgroup_key Vgroup key of the docset to find
     * @return true if sent, received, sending error or receiving error
     */
    public boolean determineDocsetSyncStatus(String docset_uid, long local_vgroup_key) {
        // The docset is read by uid and vgroup. vgroup_key is used only in the log line, while
        // docset_key scopes both counts below; both start at -1 if they cannot be read.
        JSONObject docset = getDocsetLocal(docset_uid, local_vgroup_key);
        long vgroup_key_local = -1;
        long docset_key = -1;
        try {
            vgroup_key_local = docset.getLong("vgroup_key");
            docset_key = docset.getLong("docset_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Count documents for all sync status
        long documentCount = countDocumentByDocsetKey(docset_key);
        long documentSyncStatusSending = 0;
        long documentSyncStatusReceiving = 0;
        long documentSyncStatusSendingError = 0;
        long documentSyncStatusReceivingError = 0;
        long documentSyncStatusNone = 0;
        long documentSyncStatusSent = 0;
        long documentSyncStatusReceived = 0;
        // One grouped query gives the number of documents in each state. States without documents
        // keep 0, and UPDATED (5) or unknown values are not tallied in any counter.
        String query = "SELECT sync_status, COUNT(1) as c FROM tdocument WHERE docset_key = ? GROUP BY sync_status";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(docset_key)});
        while (c.moveToNext()) {
            final int sync_status = c.getInt(c.getColumnIndex("sync_status"));
            final int count = c.getInt(c.getColumnIndex("c"));
            switch (sync_status) {
                case DOCSET_SYNC_STATUS_RECEIVING:
                    documentSyncStatusReceiving = count;
                    break;
                case DOCSET_SYNC_STATUS_RECEIVING_ERROR:
                    documentSyncStatusReceivingError = count;
                    break;
                case DOCSET_SYNC_STATUS_SENDING:
                    documentSyncStatusSending = count;
                    break;
                case DOCSET_SYNC_STATUS_SENDING_ERROR:
                    documentSyncStatusSendingError = count;
                    break;
                case DOCSET_SYNC_STATUS_SENT:
                    documentSyncStatusSent = count;
                    break;
                case DOCSET_SYNC_STATUS_RECEIVED:
                    documentSyncStatusReceived = count;
                    break;
                case DOCSET_SYNC_STATUS_NONE:
                    documentSyncStatusNone = count;
                    break;
                default:
                    break;
            }
        }
        c.close();
        Log.d(TAG, String.format("SyncStatus Docset Uid %s - Vgroup Key Local: %d - Sent: %d, Received: %d, None: %d, Sending: %d, Receiving: %d, Sending Error: %d, Receiving Error: %d", docset_uid, vgroup_key_local,
                documentSyncStatusSent, documentSyncStatusReceived, documentSyncStatusNone, documentSyncStatusSending, documentSyncStatusReceiving, documentSyncStatusSendingError, documentSyncStatusReceivingError));
        int sync_status = DOCSET_SYNC_STATUS_NONE;
        // Priority order: any SENDING, then SENDING_ERROR, RECEIVING and RECEIVING_ERROR, then all
        // documents received, then any SENT. For example, 3 documents with 2 RECEIVED and 1 SENT
        // give SENT, and 3 RECEIVED out of 3 give RECEIVED. A docset with no documents also
        // becomes RECEIVED, since 0 equals 0.
        if (documentSyncStatusSending > 0) {
            sync_status = DOCSET_SYNC_STATUS_SENDING;
        } else if (documentSyncStatusSendingError > 0) {
            sync_status = DOCSET_SYNC_STATUS_SENDING_ERROR;
        } else if (documentSyncStatusReceiving > 0) {
            sync_status = DOCSET_SYNC_STATUS_RECEIVING;
        } else if (documentSyncStatusReceivingError > 0) {
            sync_status = DOCSET_SYNC_STATUS_RECEIVING_ERROR;
        } else if (documentSyncStatusReceived == documentCount) {
            sync_status = DOCSET_SYNC_STATUS_RECEIVED;
        } else if (documentSyncStatusSent > 0) {
            sync_status = DOCSET_SYNC_STATUS_SENT;
        } else {
            // Reached when the documents are only NONE or UPDATED, or a mix with RECEIVED that is
            // not complete and has no SENT; the docset is then left at NONE.
            Log.d(TAG, "bug?");
        }
        // The result is written to every TDocset row with this uid, not only the row in
        // local_vgroup_key. The boolean then reports true only for SENT, RECEIVED and the two
        // error states.
        setDosetSyncStatus(docset_uid, sync_status);
        // Return if ready to update
        if (sync_status == DOCSET_SYNC_STATUS_SENT
                || sync_status == DOCSET_SYNC_STATUS_RECEIVED
                || sync_status == DOCSET_SYNC_STATUS_SENDING_ERROR
                || sync_status == DOCSET_SYNC_STATUS_RECEIVING_ERROR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Count documents by docset key.
     *
     * @param docset_key the docset key
     * @return the document count
     */
    public long countDocumentByDocsetKey(long docset_key) {
        // count(*) always returns one row, so longForQuery gives 0 for an empty docset instead of
        // throwing.
        String query = "SELECT COUNT(*) FROM TDocument WHERE docset_key = ?";
        return DatabaseUtils.longForQuery(db, query, new String[]{String.valueOf(docset_key)});
    }

    /**
     * Matches by uid alone and stamps sync_dttm with the current time; setDocsetSyncStatus further
     * below also matches the vgroup.
     */
    private void setDosetSyncStatus(String docset_uid, int syncStatus) {
        ContentValues values = new ContentValues();
        String now = DateUtil.getTodayUTC();
        values.put("sync_dttm", now);
        values.put("sync_status", syncStatus);
        // Prepare arguments
        String where = "docset_uid = ?";
        String[] args = new String[]{docset_uid};
        // Execute update
        try {
            db.beginTransaction();
            db.update("TDocset", values, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * <p> Set document sync status to sent. </p>
     *
     * <p></p>
     * <p> meaning : the document is sent to cloud server. </p>
     *
     * @param document_uid document uid
     * @param local_vgroup_key Vgroup key of the document to find
     */
    public void setDocumentSyncSent(String document_uid, long local_vgroup_key) {
        setDocumentSyncStatus(document_uid, local_vgroup_key, DOCSET_SYNC_STATUS_SENT);
    }

    /**
     * <p> Set document sync status to received. </p>
     *
     * @param document_uid the document uid
     * @param local_vgroup_key Vgroup key of the document to find
     */
    public void setDocumentSyncReceived(String document_uid, long local_vgroup_key) {
        // Called after a verified download, or when a file of the remote size is already present.
        Log.d(TAG, "setDocumentSyncReceived: " + document_uid);
        setDocumentSyncStatus(document_uid, local_vgroup_key, DOCSET_SYNC_STATUS_RECEIVED);
    }


    /**
     * <p> Set document sync status to sending. </p>
     *
     * @param document_uid the document uid
     * @param local_vgroup_key Vgroup key of the document to find
     */
    public void setDocumentSyncSending(String document_uid, long local_vgroup_key) {
        setDocumentSyncStatus(document_uid, local_vgroup_key, DOCSET_SYNC_STATUS_SENDING);
    }

    /**
     * <p> Set document sync status to receiving. </p>
     *
     * @param document_uid the document uid
     * @param local_vgroup_key Vgroup key of the document to find
     */
    public void setDocumentSyncReceiving(String document_uid, long local_vgroup_key) {
        setDocumentSyncStatus(document_uid, local_vgroup_key, DOCSET_SYNC_STATUS_RECEIVING);
    }

    /**
     * <p> Set document sync status to sending_error. </p>
     *
     * @param document_uid the document uid
     * @param local_vgroup_key Vgroup key of the document to find
     */
    public void setDocumentSendingFailed(String document_uid, long local_vgroup_key) {
        setDocumentSyncStatus(document_uid, local_vgroup_key, DOCSET_SYNC_STATUS_SENDING_ERROR);
    }

    /**
     * <p> Set document sync status to receiving_error. </p>
     *
     * @param document_uid the document uid
     * @param local_vgroup_key Vgroup key of the document to find
     */
    public void setDocumentReceivingFailed(String document_uid, long local_vgroup_key) {
        setDocumentSyncStatus(document_uid, local_vgroup_key, DOCSET_SYNC_STATUS_RECEIVING_ERROR);
    }

    /**
     * Every document state setter ends here. Each change stamps sync_dttm with the current time,
     * whether the state is a success or an error, and no transition rule is checked. Exceptions
     * propagate after endTransaction because there is no catch.
     */
    private void setDocumentSyncStatus(String document_uid, long local_vgroup_key, int syncStatus) {
        ContentValues values = new ContentValues();
        String now = DateUtil.getTodayUTC();
        values.put("sync_dttm", now);
        values.put("sync_status", syncStatus);
        // Prepare arguments
        String where = "document_uid = ? AND vgroup_key = ?";
        String[] args = new String[]{document_uid, String.valueOf(local_vgroup_key)};
        // Execute update
        try {
            db.beginTransaction();
            db.update("TDocument", values, where, args);
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }


	/**
	 * Patient_id_value 가 있는 환자를 synched 로 변경한다.
     *
	 * @param patient_id_value patient id value. (발행하지 않은 경우 새로 생성되어야 한다.)
	 * @param vgroup_id_type Vgroup 식별자 타입
     * @param vgroup_id Vgroup 식별자
	 * @return 수정된 row 갯수를 반환한다.
	 */
	public int setPatientSynched(String patient_id_value, String vgroup_id, String vgroup_id_type) {
		String where = "patient_id_value = ? AND vgroup_id = ? AND vgroup_id_type = ?";
		String[] args = new String[] { patient_id_value, vgroup_id, vgroup_id_type };
		ContentValues values = new ContentValues();
		// The CREATED constant is used only for its value 0, which clears is_temporary; the row
		// also becomes SYNCED with the current sync time.
		values.put("is_temporary", PATIENT_SYNC_STATUS_CREATED);
		values.put("sync_status", PATIENT_SYNC_STATUS_SYNCED);
		values.put("sync_dttm", DateUtil.getTodayUTC());
        int res;

		// There is no catch: an SQL error reaches the caller after rollback. The return value is
		// the number of updated rows.
		try {
			db.beginTransaction();

			res = db.update("TPatient", values, where, args);

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
        return res;
	}

    /**
     * 메시지를 전송에 성공하면 식별자를 발행하고 synched 상태로 만든다.
     *
	 * @param patient_id_value patient id value. (발행하지 않은 경우 새로 생성되어야 한다.)
	 * @param local_vgroup_key the patient local vgroup key
	 * @return 수정한 row 갯수를 반환한다.
	 */
	public int setPatientSynched(String patient_id_value, long local_vgroup_key) {
		// Turns a temporary patient into a regular one and marks it SYNCED with the current sync
		// time, bypassing nextPatientSyncStatus.
		String where = "patient_id_value = ? AND vgroup_key = ?";
		String[] args = new String[] { patient_id_value, String.valueOf(local_vgroup_key) };
		ContentValues values = new ContentValues();
		values.put("is_temporary", PATIENT_SYNC_STATUS_CREATED);
		values.put("sync_status", PATIENT_SYNC_STATUS_SYNCED);
		values.put("sync_dttm", DateUtil.getTodayUTC());
        int res;

		try {
			db.beginTransaction();

			res = db.update("TPatient", values, where, args);

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
        return res;
	}


    /**
     * Determine whether the local file of a remote document exists with the remote size.
     *
     * @param remoteDocument the remote document
     * @param local_docset_key
     * @param message this will print out to the console
     * @return true if the local file exists and its size matches the remote document size
     */
    private boolean existDocument(JSONObject remoteDocument, long local_docset_key, String message) {
        // Fields missing from the JSON keep null and 0, so with a remote size of 0 an existing
        // empty file counts as present.
        String document_uid = null;
        String document_hash = null;
        long document_size = 0;
        try {
            document_uid = remoteDocument.getString("document_uid");
            document_hash = remoteDocument.getString("document_hash");
            document_size = remoteDocument.getLong("document_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String selection = "document_uid = ?";
        String[] selectionArgs = new String[] { document_uid };
        Cursor c = db.query("TDocument", null, selection, selectionArgs, null, null, null);
        c.getCount();
        c.close();

        boolean exist;

        // Presence is decided by the local file alone: it must exist and its length must equal
        // document_size. document_hash is only printed, never compared.
        File file = FileUtil.getAbsolutePathFromRemoteDocument(remoteDocument, local_docset_key);
        if (!file.exists()) {
            Log.e(TAG, "[existDocuments] Local File does not exist: " + document_uid + message);
            exist = false;
        } else {
            long length = file.length();
            if (length != document_size) {
                Log.e(TAG, "[existDocuments] File exists but hash does not match. " + document_hash);
                Log.e(TAG, String.format("[existDocuments] local document size: %d, remote document size: %d", file.length(), document_size));
            }
            // Example: a remote size of 2048 and a 2048-byte file give true, while a partly
            // written 1000-byte file gives false.
            exist = length == document_size;
        }
        return exist;

    }


    /**
     * Determine document is exist or not
     *
     * @param remoteDocument the remote document
     * @param local_vgroup_key
     * @return if the document record of a given remoteDocument is exist or not
     */
    private boolean existDocumentRecord(JSONObject remoteDocument, long local_vgroup_key) {
        // A row counts as existing only within the same local vgroup; a document with this uid in
        // another vgroup is ignored.
        String document_uid = null;
        try {
            document_uid = remoteDocument.getString("document_uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String selection = "document_uid = ? AND vgroup_key = ?";
        String[] selectionArgs = new String[] { document_uid, String.valueOf(local_vgroup_key) };
        Cursor c = db.query("TDocument", null, selection, selectionArgs, null, null, null);
        int count = c.getCount();
        c.close();

        return count > 0;
    }


    /**
     * Determine docset is exist or not
     *
     * @param docset_uid
     * @param local_vgroup_key
     * @return if the docset record of a given docset_uid is exist or not
     */
    private boolean existDocsetRecord(String docset_uid, long local_vgroup_key) {
        // Counts the docset rows with this uid in the given vgroup; any count above zero means the
        // docset exists.
        String selection = "docset_uid = ? AND vgroup_key = ?";
        String[] selectionArgs = new String[] { docset_uid, String.valueOf(local_vgroup_key) };
        Cursor c = db.query("TDocset", null, selection, selectionArgs, null, null, null);
        boolean exist = c.getCount() > 0;
        c.close();
        return exist;
    }



    /**
     * Create docsets documents local from cloud.
     *
     * @param docsets the docsets
     */
    public void createDocsetDocumentsFromCloud(List<JSONObject> docsets, MySyncManager.SyncManagerCallback syncManagerCallback) {
		// Each remote docset is handled on its own. A JSONException logs and moves on to the next
		// docset, leaving in place whatever the earlier steps already wrote.
		for (JSONObject remoteDocset : docsets) {
			try {
				// Create or find a local vgroup
				JSONObject vgroupRemote = remoteDocset.getJSONObject("vgroup");
				// The remote vgroup is matched by id and id type, created if missing, and given
				// its remote key; the returned local key scopes every later lookup for this
				// docset.
				long local_vgroup_key = createVgroupIfNotExistsOrUpdate(
						vgroupRemote.getString("vgroup_name"),
                        vgroupRemote.getString("vgroup_type"),
						vgroupRemote.getString("vgroup_id"),
						vgroupRemote.getString("vgroup_id_type"),
						vgroupRemote.getLong("vgroup_key"));
                // Create local patient
                JSONObject patientRemote = remoteDocset.getJSONObject("patient");
                // The patient may be created as a temporary placeholder with only id, name, sex
                // and birth date; createOrUpdatePatientFromCloud can later fill it and clear its
                // temporary flag. Docsets whose vgroup or patient key is not positive are skipped
                // without a log entry.
                final long patient_key_local = createPatientLocalIfNotExist(local_vgroup_key,
                        patientRemote.getString("patient_id_value"),
                        patientRemote.getString("patient_name"),
                        patientRemote.getString("patient_sex"),
                        patientRemote.getString("patient_birth_dttm"));
                // Create docset local.
				if (local_vgroup_key > 0	&& patient_key_local > 0) {

                    String docset_uid = remoteDocset.getString("docset_uid");
                    // The -42 returned for an unknown uid steers
                    // createOrUpdateDocsetLocalFromCloud to an insert; any other key updates that
                    // row.
                    long local_docset_key = getDocsetKey(docset_uid, local_vgroup_key);

					local_docset_key = createOrUpdateDocsetLocalFromCloud(local_vgroup_key, patient_key_local, remoteDocset, local_docset_key);
					
					// Java assert statements run only when assertions are enabled, which the
					// Android runtime does not do by default.
					assert local_docset_key > 0;

                    // Mark the docset as receiving.
                    setDocsetSyncStatusReceiving(docset_uid, local_vgroup_key);

                    // Create local documents.
                    JSONArray documents = remoteDocset.getJSONArray("documents");
                    // Documents are processed one at a time, because createDocumentLocalFromCloud
                    // waits for its download thread before returning.
                    for (int i = 0; i < documents.length(); i ++) {
                        JSONObject remoteDocument = documents.getJSONObject(i);

                        // A file already present with the remote size is only marked received; its
                        // row is neither created nor updated here.
                        if (existDocument(remoteDocument, local_docset_key, "(1)")) {
                            setDocumentSyncReceived(remoteDocument.getString("document_uid"), local_vgroup_key);
                        }else {
                            createDocumentLocalFromCloud(local_vgroup_key, patient_key_local,
                                    local_docset_key, remoteDocset.getString("docset_uid"), remoteDocument, syncManagerCallback);
                            remoteDocument.getString("document_uid");
                        }

                        // Only the deleted status D is copied onto an existing document's row;
                        // other remote status changes are not applied by this loop.
                        if ("D".equals(remoteDocument.getString("document_status"))) {
                            //Document status update
                            updateDocumentStatus(remoteDocument.getString("document_uid"), local_vgroup_key, remoteDocument.getString("document_status"));
                        }
					}
                    // update the Docset sync status according to documents
                    determineDocsetSyncStatus(docset_uid, local_vgroup_key);
				}
			} catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error on docset sync");
			}
		}
	}

    /**
     * Update local docset submit dttm
     */
    @Deprecated
    public void updateLocalDocsetSubmitDttm(long local_docset_key, String submit_dttm) {
        // Overwrites only submit_dttm. There is no catch, so failures propagate after the
        // rollback.
        try {
            ContentValues values = new ContentValues();
            values.put("submit_dttm", submit_dttm);
            db.beginTransaction();

            db.update("TDocset", values, "docset_key = ?",
                    new String[] { String.valueOf(local_docset_key) });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Update the document status at a given local vgroup.
     *
     * @param document_uid the document uid
     * @param local_vgroup_key Vgroup key of the document to find
     * @param status the status
     */
    private void updateDocumentStatus(String document_uid, long local_vgroup_key, String status) {
        // Changes only document_status; sync_status and sync_dttm are left unchanged.
        try {
            ContentValues values = new ContentValues();
            values.put("document_status", status);
            db.beginTransaction();

            db.update("TDocument", values, "document_uid = ? AND vgroup_key = ?",
                      new String[] { document_uid, String.valueOf(local_vgroup_key) });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * <p> Set docset sync status to sent. </p>
     *
     * <p></p>
     * <p> meaning : the docset in local device already sent to the cloud server. </p>
     *
     * @param docset_uid docset uid
     * @param local_vgroup_key Vgroup key of the docset
     */
    public void setDocsetSyncStatusSent(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_SENT);
    }

    /**
     * <p> Set docset sync status to received. </p>
     *
     * @param docset_uid the document uid
     * @param local_vgroup_key Vgroup key of the docset to find
     */
    public void setDocsetSyncStatusReceived(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_RECEIVED);
    }


    /**
     * <p> Set docset sync status to sending. </p>
     *
     * @param docset_uid the document uid
     * @param local_vgroup_key Vgroup key of the docset to find
     */
    public void setDocsetSyncStatusSending(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_SENDING);
    }

    /**
     * <p> Set docset sync status to receiving. </p>
     *
     * @param docset_uid the document uid
     * @param local_vgroup_key Vgroup key of the docset to find
     */
    public void setDocsetSyncStatusReceiving(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_RECEIVING);
    }

    /**
     * <p> Set docset sync status to updated. </p>
     *
     * @param docset_uid the document uid
     * @param local_vgroup_key Vgroup key of the docset to find
     */
    public void setDocsetSyncStatusUpdated(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_UPDATED);
    }

    /**
     * <p> Set docset sync status to sending_error. </p>
     *
     * @param docset_uid the document uid
     * @param local_vgroup_key Vgroup key of the docset to find
     */
    public void setDocsetSyncStatusSendingError(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_SENDING_ERROR);
    }

    /**
     * <p> Set docset sync status to receiving_error. </p>
     *
     * @param docset_uid the document uid
     * @param local_vgroup_key Vgroup key of the docset to find
     */
    public void setDocsetSyncStatusReceivingError(String docset_uid, long local_vgroup_key) {
        setDocsetSyncStatus(docset_uid, local_vgroup_key, DOCSET_SYNC_STATUS_RECEIVING_ERROR);
    }

    /**
     * Shared by all docset state setters. It matches uid and vgroup together, stamps sync_dttm on
     * every call and checks no transition rules.
     */
    private void setDocsetSyncStatus(String docset_uid, long local_vgroup_key, int syncStatus) {
        ContentValues values = new ContentValues();
        String now = DateUtil.getTodayUTC();
        values.put("sync_dttm", now);
        values.put("sync_status", syncStatus);
        // Prepare arguments
        String where = "docset_uid = ? AND vgroup_key = ?";
        String[] args = new String[]{docset_uid, String.valueOf(local_vgroup_key)};
        // Execute update
        try {
            db.beginTransaction();
            db.update("TDocset", values, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	public void updateDocumentLocal(long docsetKey, String document_status, String service_end_dttm) {
		db.execSQL("PRAGMA foreign_keys = ON;");
		ContentValues values = new ContentValues();
		values.put("document_status", document_status);
		String where = "docset_key = ?";
		String args[] = { String.valueOf(docsetKey) };
		
		// When service_end_dttm is empty, that empty value is written and the update is limited to
		// answer-class documents; otherwise only document_status changes, for every document of
		// the docset.
		if(StringUtil.isEmpty(service_end_dttm)) {
			values.put("service_end_dttm", service_end_dttm);
			where += " AND class_code = '1.2.410.200055.140.3.1^^ISO'";
		}
		
		// beginTransaction is placed before the try, so the finally block runs endTransaction only
		// after a transaction exists.
		db.beginTransaction();
		try {
			db.update("TDocument", values, where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public Cursor getExportDocumentList(JSONObject search)
	{
		db.execSQL("PRAGMA foreign_keys = ON;");
		String columns[] = {
                // Patient: 
				"p.patient_id_value as patient_id_value", 
				"p.patient_name as patient_name", 
				"p.patient_sex as patient_sex",
	            "p.patient_birth_dttm as patient_birth_dttm", 
	            "p.patient_address as patient_address",
	            "p.patient_phone as patient_phone", 
	            "p.patient_guardian as patient_guardian",
	            // Document:
	            "d.document_key as document_key", 
	            "d.vgroup_key as vgroup_key", 
	            "d.patient_key as patient_key",
	            "d.docset_key as docset_key",
	            "d.document_uid as document_uid", 
	            "d.document_status as document_status", 
	            "d.document_title as document_title",
	            "d.document_comments as document_comments", 
	            "d.author_id as author_id",
	            "d.author_name as author_name", 
	            "d.class_code as class_code", 
	            "d.format_code as format_code",
	            "d.h_f_type_code as h_f_type_code", 
	            "d.language_code as language_code",
	            "d.practice_code as practice_code", 
	            "d.type_code as type_code",
	            "d.service_start_dttm as service_start_dttm", 
	            "d.service_stop_dttm as service_stop_dttm",
	            "d.mime_type as mime_type", 
	            "d.location_root as location_root", 
	            "d.location_path as location_path", 
	            "d.document_size as document_size", 
	            "d.document_hash as document_hash", 
	            "d.created_dttm as created_dttm" };
		String table = "TDocument d, TPatient p";
		// Fixed filters: the signed-in vgroup, five sync states bound below in this order (0, 2,
		// 3, -1, 1), and document status A or T. The patient join runs through the WHERE clause.
		String where = "d.vgroup_key = ? AND d.patient_key = p.patient_key AND d.sync_status IN (?, ?, ?, ?, ?) AND d.document_status IN (?,?)";
		
		ArrayList<String> searchList = new ArrayList<String>();
		
		searchList.add(String.valueOf(getSignInVgroupKey()));
		searchList.add(String.valueOf(PATIENT_SYNC_STATUS_CREATED));												// 0
		searchList.add(String.valueOf(PATIENT_SYNC_STATUS_SYNCED));											// 2
		searchList.add(String.valueOf(PATIENT_SYNC_STATUS_SENT_LOCK));
		searchList.add(String.valueOf(PATIENT_SYNC_STATUS_SENDING_ERROR));
		searchList.add(String.valueOf(PATIENT_SYNC_STATUS_UPDATED));											// 1
		searchList.add("A");
		searchList.add("T");

		// Search keys add filters in iteration order, and each placeholder's value is appended to
		// searchList at the same moment, which keeps the bind order aligned with the clause.
		Iterator<?> keys = search.keys();
		while(keys.hasNext())
		{
			try {
				// Get the loop key
				String key = keys.next().toString();

				// from and to pass through SQLite's date(), which reduces the value to a
				// YYYY-MM-DD string before the text comparison with created_dttm.
				if(key.equals("from")) {
					
					where += " AND d.created_dttm"
							+ ">= date(?)";
					
					searchList.add(search.getString(key));
				} else if(key.equals("to")) {

					where += " AND d.created_dttm"
							+ "<= date(?)";
					
					searchList.add(search.getString(key));					
				} else if(key.equals("type_code")) {
					// type_code must be a Java ArrayList stored inside the JSONObject, not a
					// JSONArray. Each value is quoted with sqlEscapeString and written inline, so
					// it adds no bind value.
					ArrayList<String> values = (ArrayList<String>) search.get(key);
					ArrayList<String> escapedValues = new ArrayList<>();
					for (String value : values) {
						escapedValues.add(DatabaseUtils.sqlEscapeString(value));
					}
					where += " AND d." + key + " IN ("
							+ TextUtils.join(",", escapedValues)
							+ ")";
				} else {
					// Any other key becomes an equality filter: on the patient table if its name
					// contains "patient", otherwise on the document table, with the key text used
					// as the column name.
					if(key.contains("patient"))
						where += " AND p." +  key + " = ?";
					else
						where += " AND d." +  key + " = ?";
					searchList.add(search.getString(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(TAG, "Data Export Where : " + where + " , Search Key : " + searchList);
		
		// The caller owns the returned cursor and must close it.
		Cursor c = db.query(table, columns, where, searchList.toArray(new String[searchList.size()]), null, null, null);
		
		return c;
	}
	
	/**
	 * Lists the documents of one docset in the signed-in vgroup, newest first. With xmlOnly, only
	 * documents with status A or T of the answer class are returned, or of the outreach class when
	 * isOutreach is set.
	 */
	public JSONArray getDocumentListLocal(long docset_key, boolean xmlOnly, boolean isOutreach)
	{
		final String[] columns = {"document_key", "vgroup_key", "patient_key", "docset_key", "document_uid", "document_status", "document_title",
                                  "document_comments", "author_id", "author_name", "class_code", "format_code",
                                  "h_f_type_code", "language_code", "practice_code", "type_code",
                                  "service_start_dttm", "service_stop_dttm", "mime_type",
                                  "location_root", "location_path", "document_size", "document_hash", "created_dttm",
                                  "sync_dttm", "sync_status", "related_document_uid", "relation_type"};

		String where = "vgroup_key = ? AND docset_key = ? ";
		String args[] = { String.valueOf(getSignInVgroupKey()), String.valueOf(docset_key) };
		String sortOrder = "created_dttm DESC";

		if(xmlOnly)
		{
			where += " AND class_code="
					+ "'" + (isOutreach ?
                                "1.2.410.200055.140.3.3^^ISO" :
                                "1.2.410.200055.140.3.1^^ISO")
                        + "'"
					+ " AND document_status IN (?,?)";
			// The argument array is rebuilt because xmlOnly adds two placeholders for the status
			// values.
			args = new String[]{
					String.valueOf(getSignInVgroupKey()),
					String.valueOf(docset_key),
					"A",
					"T"};
		}
		
		Cursor c = db.query("TDocument", columns, where, args, null, null, sortOrder);
		
		JSONArray documentList = new JSONArray();
		while(c.moveToNext())
		{
			JSONObject document = new JSONObject();
			for (String colName : columns) {
				try {
					document.put(colName, c.getString(c.getColumnIndex(colName)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			documentList.put(document);
		}
		c.close();
		return documentList;
	}

	/**
	 * Sets only docset_status; sync_status and the timestamps are not touched, so this change
	 * alone does not mark the docset for upload.
	 */
	public void updateLocalDocsetStatus(long docsetKey, String docset_status) {
        try {
            db.beginTransaction();
            db.execSQL("PRAGMA foreign_keys = ON;");
            ContentValues values = new ContentValues();
            values.put("docset_status", docset_status);
            String selection = "docset_key = ?";
            String args[] = {String.valueOf(docsetKey)};
            db.update("TDocset", values, selection, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
	}

	/**
	 * Removes the document rows of the docset only; attachment files and the docset's
	 * documents_count are not touched here.
	 */
	public void deleteDocumentLocal(long docsetKey) {
        try {
            db.beginTransaction();
            db.execSQL("PRAGMA foreign_keys = ON;");
            String whereClause = "docset_key = ?";
            String args[] = {String.valueOf(docsetKey)};
            db.delete("TDocument", whereClause, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
	}

	/**
	 * With today set, counts the distinct patients of the signed-in vgroup that have at least one
	 * docset created since the start of the current UTC day (SQLite's date('now') is UTC),
	 * excluding ids that begin with @@.
	 */
	public int getVgroupTodayVisitorsCount(boolean today) {
		db.execSQL("PRAGMA foreign_keys = ON;");
		String table = "TPatient p, TDocset d";
		
		String [] columns = {
			"DISTINCT p.patient_key"
		};
		String where = null;
		String []whereArgs = null;
		// With today false, no WHERE clause is applied, so the two tables are cross-joined and
		// every patient key is counted once, provided at least one docset row exists.
		if(today) {
			where = "p.patient_key = d.patient_key AND p.vgroup_key = ? AND p.patient_id_value NOT LIKE  '@@%' AND d.created_dttm >= date('now')";
			whereArgs = new String[] {String.valueOf(getSignInVgroupKey())};
		}
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		Cursor c = qb.query(db, columns, where, whereArgs, null, null, null, null);
		// getCount runs the query and gives the number of distinct patient keys.
		int count = c.getCount();

		c.close();
		return count;
	}

    /**
     * For each signed-in vgroup, counts SYNCED patients whose name does not begin with @@. A
     * vgroup with no such patient is absent from the map rather than mapped to 0.
     */
    public HashMap<Long, Integer> getDashboardDataLocalGeneralSyncedPatientCount()
    {
        HashMap<Long, Integer> result = new HashMap<>();
        // One projection string holds two expressions, which SQLite reads as two result columns.
        String [] cols = {"vgroup_key, COUNT(patient_key) AS patient_count" };
        String whereClause = "vgroup_key IN (" + getSignInVgroupKeys() + ") "
                + " AND sync_status IN (" + String.valueOf(PATIENT_SYNC_STATUS_SYNCED) +  ") "
                + " AND patient_name NOT LIKE '@@%' ";
        String [] whereArgs = new String[]{};
        String groupBy = "vgroup_key";
        Cursor c = db.query("TPatient", cols, whereClause, whereArgs, groupBy, null, null);
        while (c.moveToNext()) {
            Long vgroup_key = c.getLong(c.getColumnIndex("vgroup_key"));
            Integer patientCount = c.getInt(c.getColumnIndex("patient_count"));
            result.put(vgroup_key, patientCount);
        }
        c.close();
        return result;
    }

    /**
     * The complement of the general count: SYNCED patients whose name does begin with @@.
     */
    public HashMap<Long, Integer> getDashboardDataSpecialSyncedPatientCount() {
        HashMap<Long, Integer> result = new HashMap<>();
        String [] cols = {"vgroup_key, COUNT(patient_key) AS patient_count" };
        String whereClause = "vgroup_key IN (" + getSignInVgroupKeys() + ") "
                + " AND sync_status IN (" + String.valueOf(PATIENT_SYNC_STATUS_SYNCED) +  ") "
                + " AND patient_name LIKE '@@%' ";
        String [] whereArgs = new String[]{};
        String groupBy = "vgroup_key";
        Cursor c = db.query("TPatient", cols, whereClause, whereArgs, groupBy, null, null);
        while (c.moveToNext()) {
            Long vgroup_key = c.getLong(c.getColumnIndex("vgroup_key"));
            Integer patientCount = c.getInt(c.getColumnIndex("patient_count"));
            result.put(vgroup_key, patientCount);
        }
        c.close();
        return result;
    }

    /**
     * Counts docsets with sync_status 2, the value shared by PATIENT_SYNC_STATUS_SYNCED and
     * DOCSET_SYNC_STATUS_RECEIVED, per vgroup, for patients whose id does not begin with @@.
     */
    public HashMap<Long, Integer> getDashboardDataLocalGeneralSyncedDocsetCount() {
        HashMap<Long, Integer> result = new HashMap<>();
        String [] cols = {"ds.vgroup_key AS vgroup_key, COUNT(ds.docset_key) AS docset_count" };
        String whereClause = "ds.patient_key == p.patient_key AND ds.vgroup_key IN (" + getSignInVgroupKeys() + ")"
                + " AND ds.sync_status IN (" + String.valueOf(PATIENT_SYNC_STATUS_SYNCED) +  ")"
                + " AND p.patient_id_value NOT LIKE '@@%'";
        String [] whereArgs = null;
        String groupBy = "ds.vgroup_key";
        Cursor c = db.query("TDocset ds, TPatient p", cols, whereClause, whereArgs, groupBy, null, null);
        while (c.moveToNext()) {
            Long vgroup_key = c.getLong(c.getColumnIndex("vgroup_key"));
            Integer docsetCount = c.getInt(c.getColumnIndex("docset_count"));
            result.put(vgroup_key, docsetCount);
        }
        c.close();
        return result;
    }

    /**
     * Same count for patients whose id begins with @@.
     */
    public HashMap<Long, Integer> getDashboardDataLocalSpecialSyncedDocsetCount() {
        HashMap<Long, Integer> result = new HashMap<>();
        String [] cols = {"ds.vgroup_key AS vgroup_key, COUNT(ds.docset_key) AS docset_count" };
        String whereClause = "ds.patient_key == p.patient_key AND ds.vgroup_key IN (" + getSignInVgroupKeys() + ") "
                + " AND ds.sync_status IN (" + String.valueOf(PATIENT_SYNC_STATUS_SYNCED)  + ") "
                + " AND p.patient_id_value LIKE '@@%'";
        String [] whereArgs = null;
        String groupBy = "ds.vgroup_key";
        Cursor c = db.query("TDocset ds, TPatient p", cols, whereClause, whereArgs, groupBy, null, null);
        while (c.moveToNext()) {
            Long vgroup_key = c.getLong(c.getColumnIndex("vgroup_key"));
            Integer docsetCount = c.getInt(c.getColumnIndex("docset_count"));
            result.put(vgroup_key, docsetCount);
        }
        c.close();
        return result;
    }

	/**
	 * count(*) always returns one row, so longForQuery gives 0 for an empty vgroup instead of
	 * throwing.
	 */
	public long countGeneralPatientLocal() {
		String query = "SELECT COUNT(*) FROM TPatient  WHERE vgroup_key = ? AND patient_id_value NOT LIKE  '@@%'";
		return DatabaseUtils.longForQuery(db, query, new String[] { String.valueOf(getSignInVgroupKey()) });
	}

	/**
	 * Like countGeneralPatientLocal, but only patients in SYNCED state are counted.
	 */
	public long countSyncedPatientLocal() {
		String query = " SELECT COUNT(*) FROM TPatient  WHERE vgroup_key = ? AND patient_id_value NOT LIKE '@@%' AND sync_status = ?";
		return DatabaseUtils.longForQuery(db, query, new String[] { String.valueOf(getSignInVgroupKey()), String.valueOf(PATIENT_SYNC_STATUS_SYNCED) });
	}

	/**
	 * Counts docsets that belong to the signed-in vgroup's patients whose id does not begin with
	 * @@, matched through the patient's vgroup.
	 */
	public long countGeneralDocsetLocal() {
		String query =
				"SELECT COUNT(*) FROM TDocset d, TPatient p WHERE p.patient_key = d.patient_key"
						+ " AND p.vgroup_key"
						+ " = ? AND p.patient_id_value NOT LIKE  '@@%'";
		return DatabaseUtils.longForQuery(db, query, new String[] { String.valueOf(getSignInVgroupKey()) });
	}

	/**
	 * Docsets in NONE or RECEIVED count as synced here, so locally created docsets that were never
	 * uploaded are included.
	 */
	public long countSyncedDocsetLocal() {
		String query =
				"SELECT COUNT(*) FROM TDocset d, TPatient p"
						+ " WHERE p.patient_key = d.patient_key"
						+ " AND p.vgroup_key = ? "
						+ " AND p.patient_id_value NOT LIKE  '@@%'"
						+ " AND d.sync_status IN (?,?)";
		return DatabaseUtils.longForQuery(db, query,
                new String[] { String.valueOf(getSignInVgroupKey()), String.valueOf(DOCSET_SYNC_STATUS_NONE), String.valueOf(DOCSET_SYNC_STATUS_RECEIVED) });
	}

	/**
	 * Groups the signed-in vgroup's docsets by title, with a count for each, in alphabetical
	 * order. Only NONE, RECEIVED, SENDING, SENT, SENDING_ERROR and UPDATED docsets are counted, so
	 * RECEIVING and RECEIVING_ERROR are left out.
	 */
	public JSONArray getDocsetTitles(long patient_key) {
		db.execSQL("PRAGMA foreign_keys = ON;");
		
		Cursor c = null;
		
		// A patient_key of 0 or less covers all patients in the vgroup.
		if(patient_key > 0) {
			String sql = "SELECT docset_title, count(*) as count"
					+ " FROM TDocset"
					+ " WHERE vgroup_key = ?"
					+ " AND sync_status IN (?,?,?,?,?,?)"
					+ " AND patient_key = ?"
					+ " GROUP BY docset_title"
					+ " ORDER BY docset_title asc ";

                    c = db.rawQuery(
                            sql,
                            new String[] { String.valueOf(getSignInVgroupKey()),
                                    String.valueOf(DOCSET_SYNC_STATUS_NONE),
                                    String.valueOf(DOCSET_SYNC_STATUS_RECEIVED),
                                    String.valueOf(DOCSET_SYNC_STATUS_SENDING),
                                    String.valueOf(DOCSET_SYNC_STATUS_SENT),
                                    String.valueOf(DOCSET_SYNC_STATUS_SENDING_ERROR),
                                    String.valueOf(DOCSET_SYNC_STATUS_UPDATED),
                                    String.valueOf(patient_key)
                            }
                    );
		} else {
			String sql = "SELECT docset_title, count(*) as count"
					+ " FROM TDocset"
					+ " WHERE vgroup_key = ?"
					+ " AND sync_status IN (?,?,?,?,?,?)"
					+ " GROUP BY docset_title"
					+ " ORDER BY docset_title asc ";

                    c = db.rawQuery(
                            sql,
                            new String[] { String.valueOf(getSignInVgroupKey()),
                                    String.valueOf(DOCSET_SYNC_STATUS_NONE),
                                    String.valueOf(DOCSET_SYNC_STATUS_RECEIVED),
                                    String.valueOf(DOCSET_SYNC_STATUS_SENDING),
                                    String.valueOf(DOCSET_SYNC_STATUS_SENT),
                                    String.valueOf(DOCSET_SYNC_STATUS_SENDING_ERROR),
                                    String.valueOf(DOCSET_SYNC_STATUS_UPDATED)
                            }
                    );
		}
		
		JSONArray jsonArray = new JSONArray();
		while(c.moveToNext()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("docset_title", c.getString(c.getColumnIndex("docset_title")));
				obj.put("count", c.getInt(c.getColumnIndex("count")));
				jsonArray.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		c.close();
		return jsonArray;
	}

	/**
	 * Returns one row per distinct type_code among answer-class documents. The title and path
	 * columns are taken from one row of each group, because SQLite allows bare columns next to
	 * GROUP BY.
	 */
	public Cursor getDocumentTypeList(JSONObject search)
	{
		db.execSQL("PRAGMA foreign_keys = ON;");
		
		String sql = "SELECT d.type_code, d.document_title , ds.docset_title, d.location_path"
				+ " FROM TDocument d, TDocset ds"
				+ " WHERE d.docset_key = ds.docset_key"
				+ " AND d.class_code = '1.2.410.200055.140.3.1^^ISO'"
				+ " AND d.vgroup_key = ?"
				+ " AND d.type_code IS NOT NULL"
				+ " GROUP BY d.type_code"
				+ " ORDER BY ds.docset_title";

        // A GROUPS array in search replaces the signed-in vgroup filter: an empty array means all
        // vgroups, otherwise its values are joined with commas into an IN list and no bind values
        // are passed.
        if (search != null && search.has("GROUPS")) {
            try {
                JSONArray vgroups = search.getJSONArray("GROUPS");
                sql = "SELECT d.type_code, d.document_title , ds.docset_title, d.location_path"
                        + " FROM TDocument d, TDocset ds";

                String where;

                if (vgroups.length() == 0) {
                    where = " WHERE d.docset_key = ds.docset_key"
                            + " AND d.class_code = '1.2.410.200055.140.3.1^^ISO'"
                            + " AND d.type_code IS NOT NULL"
                            + " GROUP BY d.type_code"
                            + " ORDER BY ds.docset_title";
                } else {
                    String selectedVgroups = vgroups.join(",");

                    where = " WHERE d.docset_key = ds.docset_key"
                            + " AND d.class_code = '1.2.410.200055.140.3.1^^ISO'"
                            + " AND d.vgroup_key IN (" + selectedVgroups + ")"
                            + " AND d.type_code IS NOT NULL"
                            + " GROUP BY d.type_code"
                            + " ORDER BY ds.docset_title";
                }

                return db.rawQuery(sql + where, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		// Without GROUPS, or if reading it fails, the signed-in vgroup key is bound.
		return db.rawQuery(
				sql,
				new String[]{String.valueOf(getSignInVgroupKey())}
		);
	}
	/**
	 * 로컬 Docset List 검색/출력해주는 함수
	 *
	 * @param search
	 * @param sort
	 * @param limit
     * @param isOutreach True if outreach, false otherwise
	 * @return
	 */
	public Cursor getDocsetListLocal(JSONObject search, String[] sort, int limit, boolean isOutreach)
	{
		db.execSQL("PRAGMA foreign_keys = ON;");
        final String table = "TPatient p, TDocset d";
        final String[] columns = { "d.ROWID as _id", "d.docset_key as docset_key", "d.vgroup_key as vgroup_key",
                "d.patient_key as patient_key", "p.patient_id_value as patient_id_value",
                "p.patient_name as patient_name", "p.patient_birth_dttm as patient_birth_dttm",
                "p.patient_phone as patient_phone", "p.patient_address as patient_address",
                "p.patient_sex as patient_sex", "d.docset_uid as docset_uid",
		"d.docset_class_uid as docset_class_uid",
		"d.docset_class_type as docset_class_type",
		"d.docset_class_name as docset_class_name",
                "d.docset_status as docset_status", "d.docset_title as docset_title",
                "d.docset_comments as docset_comments", "d.submit_dttm as submit_dttm",
                "d.author_key as author_key", "d.sync_status as sync_status",
                "d.sync_dttm as sync_dttm", "d.created_dttm as created_dttm"};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		
		// sort holds a column and a direction. Columns whose name contains "patient" are qualified
		// with p., all others with d.: {"patient_name", "asc"} gives "p.patient_name asc". An
		// empty sort[0] leaves the order unset.
		String sortOrder = null;
		if(!StringUtil.isEmpty(sort[0])) {
			if(sort[0].contains("patient")) {
				sortOrder = "p." + sort[0];
			} else {
				sortOrder = "d." + sort[0];
			}
			sortOrder += " " + sort[1];
		}
		
		// 검색조건
        String where = "d.patient_key = p.patient_key AND d.vgroup_key = ? AND d.sync_status IN (?,?,?,?,?,?) ";
		ArrayList<String> searchKeyword = new ArrayList<>();
		ArrayList<String> addWhere = new ArrayList<>();
		
		// Seven values for the seven placeholders above, in the same order: the vgroup, then
		// CREATED, SYNCED, SENT_LOCK, UPDATED, SENDING_ERROR and DELETED. These patient constants
		// are compared with the docset's sync_status column.
		searchKeyword.add(String.valueOf(getSignInVgroupKey()));
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_CREATED));												// 0
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_SYNCED));											// 2
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_SENT_LOCK));											// 3
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_UPDATED));										// 1
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_SENDING_ERROR));								// -1
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_DELETED));

		// Outreach lists only docsets of the patient whose id is exactly @@outreach; the other
		// lists exclude every id that begins with @@.
		if (isOutreach) {
			where += "AND p.patient_id_value = ?";
			searchKeyword.add("@@outreach");
		} else {
			where += "AND p.patient_id_value NOT LIKE '@@%'";
		}


		Iterator<?> keys = search.keys();
		while(keys.hasNext())
		{
			try {
				// Get the loop key
				String key = keys.next().toString();
				// Every value is converted to text with toString, so numbers and strings are
				// handled alike.
				String value = search.get(key).toString();
				
				if(key.contains("patient")) {
					// patient_key, docset_title and created_dttm are written into the clause
					// directly and add no bind values. The like filters are collected separately
					// and appended at the very end, so their bind values, added in the same order,
					// still line up with their placeholders.
					if(key.equals("patient_key")) {
						key = "p." + key;
						where += " AND " + key + " = " + value;
					} else {
						addWhere.add("p." + key + " like ?");
						searchKeyword.add("%" + value + "%");
					}
				} else if(key.equals("docset_title")) {
					key = "d." + key;
					where += " AND " + key + " = " + DatabaseUtils.sqlEscapeString(value);
				} else if(key.equals("created_dttm")) {
					// created_dttm is a lower bound inserted exactly as given, so the value must
					// already be a valid SQL operand such as a quoted date.
					key = "d." + key;
					where += " AND " + key + ">="
							+ value;
				} else {
					addWhere.add("d." + key + " like ?");
					searchKeyword.add("%" + value + "%");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        where += addWhere.size() > 0 ? " AND (" + TextUtils.join(" OR ", addWhere) + ")" : "";

		// All like filters are ORed into one group, so a docset matches when any single field
		// contains its search value. A limit of 0 or less returns every row.
		return qb.query(db, columns, where, searchKeyword.toArray(new String[searchKeyword.size()]), null, null, sortOrder,
                (limit > 0)? "0," + limit : null);
	}

    /**
	 * 로컬 환자 List 검색/출력해주는 함수
	 * @param serchObj 검색할 컬럼과 값 (like 검색, OR 로 묶인다)
	 * @param orderKey 정렬 컬럼과 방향
	 * @param limit
	 * @return
	 */
	public Cursor getPatientsLocal(JSONObject serchObj, String[] orderKey, int limit) {

		db.execSQL("PRAGMA foreign_keys = ON;");
		String table = "TPatient";
		// Base filter: the signed-in vgroup, five patient states (every state except DELETE_LOCK,
		// DELETED and RECEIVING_ERROR), and no id beginning with @@.
		String defaultWhere = "vgroup_key = ? AND sync_status IN (?,?,?,?,?) AND patient_id_value NOT LIKE '@@%'";
		// The constant 1 sits where patient_photo appears in other projections, so this cursor has
		// no photo column. ROWID as _id provides the _id column that Android's CursorAdapter
		// requires.
		String columns[] = { "ROWID as _id", "patient_key", "patient_id_value", "patient_name", "1", "patient_birth_dttm", "patient_sex", "patient_address",  "patient_phone", "patient_guardian",
                "is_temporary", "sync_status", "sync_dttm", "created_dttm"};
		String order = null;
		// orderKey[0] is used unqualified because only one table is queried; an empty key leaves
		// the order unset.
		if(!StringUtil.isEmpty(orderKey[0]))
			order = orderKey[0] + " " + orderKey[1];

		ArrayList<String> searchKeyword = new ArrayList<String>();
           searchKeyword.add(String.valueOf(getSignInVgroupKey()));
		searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_CREATED));												// 0
                searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_SENDING_ERROR));								// -1
                searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_SENT_LOCK));											// 3
                searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_SYNCED));											// 2
                searchKeyword.add(String.valueOf(PATIENT_SYNC_STATUS_UPDATED));

		ArrayList<String> addWhere = new ArrayList<>();
        Iterator<?> keys = serchObj.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next().toString();
                String value = serchObj.get(key).toString();
                // Every search key becomes "key like ?" with the value wrapped in %, and the group
                // is ORed, so {"patient_phone": "1234"} matches phones that contain 1234.
                addWhere.add(key + " like ? "); searchKeyword.add("%" + value + "%");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		defaultWhere += addWhere.size() > 0 ? " AND (" + TextUtils.join(" OR ", addWhere) + ")" : "";

		Cursor cursor = null;
		// The caller owns the returned cursor; a limit of 0 or less returns every row.
		cursor = db.query(table, columns, defaultWhere, searchKeyword.toArray(new String[searchKeyword.size()]), null, null, order, (limit > 0) ? "0," + limit : null);

		return cursor;
	}
	
	/**
	 * 환자의 문서 List 를 검색/출력해주는 함수
	 * 
	 * @param patient_key 환자 키 (로그인된 vgroup_key 기준)
	 * @param search 검색조건 (d.created_dttm: 오늘 생성된 문서, s.docset_title: docset 제목)
	 * @param class_code 문서 class code, null 이면 Answer DocSet
	 * @return _id, docset_key, document_key, location_path, created_dttm, document_status, language_code
	 */
	public Cursor getQuestionSetList(long patient_key, JSONObject search, String class_code)
	{
		String table = "TDocument d, TDocset s";
		final String columns[] = { "d.ROWID as _id", "d.docset_key", "d.document_key", "d.location_path", "d.created_dttm", "d.document_status", "d.language_code" };

		final String created_dttm = "created_dttm";
		final String class_code_col = "class_code";
		final String document_status = "document_status";
		final String patient_key_col = "patient_key";
		final String docset_key = "docset_key";
		final String doc_vg_key = "vgroup_key";
		final String doc_sync_status = "sync_status";

		// All filters are written inline: the signed-in vgroup and the patient, the class code
		// (the answer class when null), status A or T, and sync_status 2, 1, -1, 3, 0 or 5.
		// RECEIVING (4) and RECEIVING_ERROR (-2) are excluded.
		String where = " d." + docset_key + "=s." + docset_key + " AND d." + doc_vg_key	+ "="+ getSignInVgroupKey() + " AND d." + patient_key_col + "=" + patient_key + " AND d." + class_code_col + "='" + (class_code == null ? "1.2.410.200055.140.3.1^^ISO" : class_code) + "'" + " AND d." + document_status + " IN ('A','T')"
				+ " AND d." + doc_sync_status
				+ " IN (" + PATIENT_SYNC_STATUS_SYNCED + "," + DOCSET_SYNC_STATUS_SENT + "," + DOCSET_SYNC_STATUS_SENDING_ERROR + "," + DOCSET_SYNC_STATUS_SENDING + "," + DOCSET_SYNC_STATUS_NONE + "," + DOCSET_SYNC_STATUS_UPDATED + ")";

		if (search != null) {
			final Iterator<?> keys = search.keys();
			while (keys.hasNext()) {
				final String key = keys.next().toString();
				
				// The key only needs to be present; its value is ignored, and the filter requires
				// created_dttm to equal today's UTC date string exactly.
				if(key.equals("d.created_dttm")) {
					where += " AND " + "d.created_dttm" + "= date('now')";
				} else if(key.equals("s.docset_title")) {
					try {
						// The title is quoted with sqlEscapeString before it is written inline.
						String title = search.getString(key);
						where += " AND s.docset_title=" + DatabaseUtils.sqlEscapeString(title);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		final String sort = "d." + created_dttm + " desc";
		Cursor cursor = null;
		cursor = db.query(table, columns, where, null, null, null, sort);

		return cursor;
	}
	
	/**
	 * Only patient_photo changes; sync_status is left as it is.
	 */
	public void changePatientPhoto(long local_vgroup_key, String patient_id_value, String path) {
		try {
			db.beginTransaction();

			ContentValues contentValues = new ContentValues();
			contentValues.put("patient_photo", path);

			db.update("TPatient", contentValues, "vgroup_key = ? AND patient_id_value = ?",
					new String[] { String.valueOf(local_vgroup_key), patient_id_value });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	
	// ================================================================================================
	// ===================================== 테스트용 함수 모음 ========================================
	// ================================================================================================

	/**
	 * 테스트용 환자를 하나 생성한다.
	 * 이 API 를 불러서 생성되는 환자는 sync_satus 가 0 으로 결정 되며 임시환자는 될 수 없다.
	 * @param patient_id_value
	 * @param patient_name
	 * @param patient_sex
	 * @param patient_photo
	 * @param patient_birth_dttm
	 * @param patient_address
	 * @param patient_phone
	 * @param patient_guardian
	 * @return
	 */
	public long testCreatePatientLocal(long vgroup_key, String patient_id_value, String patient_name, String patient_sex,
                                      String patient_photo, String patient_birth_dttm, String patient_address, String patient_phone,
                                      String patient_guardian) {
        // Builds the same row as createPatientLocal but for an explicit vgroup, with
        // beginTransaction placed before the try.
        long patient_key = -1;

		db.beginTransaction();
		try {
			ContentValues patient_values = new ContentValues();

			patient_values.put("vgroup_key", vgroup_key);
			patient_values.put("patient_photo", patient_photo);
			patient_values.put("patient_name", patient_name);
			patient_values.put("patient_id_value", patient_id_value);
			patient_values.put("patient_sex", patient_sex);
			patient_values.put("patient_address", patient_address);
			patient_values.put("patient_phone", patient_phone);
			patient_values.put("patient_guardian", patient_guardian);
			patient_values.put("is_temporary", 0);
			patient_values.put("patient_birth_dttm", patient_birth_dttm);
			patient_values.put("sync_status", PATIENT_SYNC_STATUS_CREATED);
			patient_values.put("created_dttm", DateUtil.getTodayUTC());

			final long ret = db.insert("TPatient", null, patient_values);
            patient_key = ret;

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		return patient_key;
	}

	/**
	 * Returns the first matching key through longForQuery, or -42 when none matches.
	 */
	public long getLocalVgroupKeyByRemoteVgroupKey(long remote_vgroup_key) {
		String query = "SELECT vgroup_key FROM Tvgroup WHERE remote_vgroup_key = ?";
		long vgroup_key = -42;

		try {
			vgroup_key = DatabaseUtils.longForQuery(db, query, new String[]{String.valueOf(remote_vgroup_key)});
		} catch (Exception e) {
			vgroup_key = -42;
		}

		return vgroup_key;
	}

	/**
	 * 테스트용: sync_status 가 3 인 환자를 읽어 온다.
	 * @return
	 */
	public Cursor getTestPatientsStatus3() {
		// 3 is PATIENT_SYNC_STATUS_SENT_LOCK. The caller must close the returned cursor.
		return db.query("TPatient", null, "sync_status = 3 AND vgroup_key IN (" + getSignInVgroupKeys() + ")",
                null, null, null, null);
	}
	
	public JSONArray getAbnormalPatients() {

		Log.d(TAG, "Begin - getAbnormalPatient");
		String table = "TPatient INNER JOIN TVgroup ON TPatient.vgroup_key = TVgroup.vgroup_key";
		// The selection has only the OR, so a patient matches when it is in SENT_LOCK or
		// DELETE_LOCK, or when it is temporary, in any vgroup rather than only the signed-in ones.
		String selection = "sync_status IN (?,?) OR is_temporary = 1";
		String[] columns = {"TPatient.vgroup_key", "patient_key", "patient_id_value", "patient_name", "patient_photo", "patient_birth_dttm",
                            "patient_sex", "patient_address", "patient_phone", "patient_guardian",
                            "is_temporary", "sync_status", "sync_dttm", "TPatient.created_dttm", "vgroup_id", "vgroup_id_type"};
		String[] keys = new String[] {"vgroup_key", "patient_key", "patient_id_value", "patient_name", "patient_photo", "patient_birth_dttm",
                            "patient_sex", "patient_address", "patient_phone", "patient_guardian",
                            "is_temporary", "sync_status", "sync_dttm", "created_dttm", "vgroup_id", "vgroup_id_type"};
		String[] sort = new String[] { String.valueOf(PATIENT_SYNC_STATUS_SENT_LOCK), String.valueOf(PATIENT_SYNC_STATUS_DELETE_LOCK) };
		Cursor c = db.query(table, columns, selection, sort, null, null, null, null);

		JSONArray patients = new JSONArray();

		while(c.moveToNext())
		{
			JSONObject patient = new JSONObject();
			for(String key : keys)
			{
                try {
                    patient.put(key, c.getString(c.getColumnIndex(key)));
                } catch (JSONException e) {
					e.printStackTrace();
				}
			}
			patients.put(patient);
            try {
                // Each patient is also written to the log as indented JSON.
                Log.d(TAG, patient.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		c.close();
        Log.d(TAG, "End - getAbnormalPatient");
		return patients;
	}

    public JSONArray getAbnormalDocsets() {
        Log.d(TAG, "Begin - getAbnormal Docset");
        String[] columns = {"docset_key", "vgroup_key", "patient_key", "docset_uid", "docset_class_uid", "docset_class_type",
                "docset_class_name", "docset_status", "docset_title", "docset_comments",
                "submit_dttm", "author_key", "sync_status", "sync_dttm", "created_dttm"};
        // Every state other than RECEIVED, SENT or NONE counts as abnormal, oldest first, across
        // all vgroups; UPDATED docsets waiting for upload are therefore included.
        String selection = "sync_status NOT IN (?, ?, ?)";
        String[] sort = new String[] { String.valueOf(DOCSET_SYNC_STATUS_RECEIVED), String.valueOf(DOCSET_SYNC_STATUS_SENT), String.valueOf(DOCSET_SYNC_STATUS_NONE) };
        String sortOrder = "created_dttm asc";
        JSONArray array = new JSONArray();
        Cursor c = db.query("TDocset", columns, selection, sort, null, null, sortOrder, null);
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (String col : columns) {
                try {
                    o.put(col, c.getString(c.getColumnIndex(col)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            array.put(o);
        }
        c.close();
        Log.d(TAG, "End - getAbnormal Docset");
        return array;
    }

    public JSONArray getAbnormalDocuments() {
        Log.d(TAG, "Begin - getAbnormal Document");
        String[] columns = {"document_key", "vgroup_key", "patient_key", "docset_key", "document_uid", "document_status", "document_title",
                "document_comments", "author_id", "author_name", "class_code", "format_code",
                "h_f_type_code", "language_code", "practice_code", "type_code",
                "service_start_dttm", "service_stop_dttm", "mime_type",
                "location_root", "location_path", "document_size", "document_hash", "created_dttm",
                "class_code", "format_code", "language_code", "practice_code", "type_code",
                "sync_dttm", "sync_status", "related_document_uid", "relation_type"};

        // The seven bind values cover every DOCSET_SYNC_STATUS value except RECEIVED, so documents
        // with a NULL or unlisted sync_status are not returned.
        String selection = "sync_status IN (?,?,?,?,?,?,?)";
        String[] sort = new String[] { String.valueOf(DOCSET_SYNC_STATUS_RECEIVING_ERROR), String.valueOf(DOCSET_SYNC_STATUS_SENDING_ERROR), String.valueOf(DOCSET_SYNC_STATUS_RECEIVING), String.valueOf(DOCSET_SYNC_STATUS_SENDING), String.valueOf(DOCSET_SYNC_STATUS_SENT), String.valueOf(DOCSET_SYNC_STATUS_UPDATED), String.valueOf(DOCSET_SYNC_STATUS_NONE) };

        JSONArray array = new JSONArray();
        Cursor c = db.query("TDocument", columns, selection, sort, null, null, null);
        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (String col : columns) {
                try {
                    o.put(col, c.getString(c.getColumnIndex(col)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            array.put(o);
        }
        c.close();
        Log.d(TAG, "End - getAbnormal Document");
        return array;
    }

	/**
	 * Joins the docsets and documents of one patient in the signed-in vgroup for a given document
	 * class, in six docset states (RECEIVING and RECEIVING_ERROR excluded). The query runs inside
	 * a transaction; the caller receives the cursor, must close it, and gets null if the query
	 * threw.
	 */
	public Cursor getSpecialDocumentList(long patient_key, String class_code) {
		Cursor c = null;
		final String table = "TDocset s, Tdocument d";
		String[] columns = new String[] { "s.ROWID as _id", "s.docset_key", "s.docset_uid",
                "s.docset_title", "s.sync_status", "d.document_key", "d.document_uid", "d.location_path", "d.author_id" };

		final String selection = "s.docset_key = d.docset_key AND s.vgroup_key = ? AND s.patient_key = ? AND d.class_code = ? AND s.sync_status IN (?,?,?,?,?,?)";
		final String[] sort = new String[] { String.valueOf(getSignInVgroupKey()), String.valueOf(patient_key), class_code,
                                       String.valueOf(DOCSET_SYNC_STATUS_NONE), String.valueOf(DOCSET_SYNC_STATUS_UPDATED),
                                       String.valueOf(DOCSET_SYNC_STATUS_RECEIVED), String.valueOf(DOCSET_SYNC_STATUS_SENT),
                                       String.valueOf(DOCSET_SYNC_STATUS_SENDING_ERROR), String.valueOf(DOCSET_SYNC_STATUS_SENDING) };
		try {
			db.beginTransaction();
			c = db.query(table, columns, selection, sort, null, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return c;
	}

    /**
     * getVgroupLocal stores remote_vgroup_key as a string, which getLong parses. A NULL remote key
     * is absent from that JSON, so getLong throws JSONException and -42 remains.
     */
    public long getRemoteVgroupKeyByLocalVgroupKey(long local_vgroup_key) {
        long remote_vgroup_key = -42;
        try {
            remote_vgroup_key = getVgroupLocal(local_vgroup_key).getLong("remote_vgroup_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return remote_vgroup_key;
    }

    /**
     * Check document uid is not exist in the given documentSet key
     *
     * @param docsetKey the docset local key
     * @param document_uid the document uid
     * @return true if result is empty.
     */
    public boolean documentUidNotExist(long docsetKey, String document_uid) {
        // Checks within the signed-in vgroup and one docset, and returns true only when no row
        // with this uid exists there.
        Cursor cursor = db.query("TDocument", new String[] { "document_uid" }, "vgroup_key = ? AND docset_key = ? AND document_uid = ?", new String[] { String.valueOf(getSignInVgroupKey()), String.valueOf(docsetKey), document_uid }, null, null, null);
        boolean exist = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        if (exist) {
            Log.d(TAG, "documentUidNotExist: exist - " + document_uid);
            return false;
        }else {
            Log.d(TAG, "documentUidNotExist: not exist - " + document_uid);
            return true;
        }
    }

    /**
     * Check document uid is not exist for the given patient in the given vgroup
     *
     * @param vgroupKey the local vgroup key
     * @param patientIdValue the patient id value
     * @return true if result is empty.
     */
    public boolean documentUidNotExist(long vgroupKey, String patientIdValue, String document_uid) {
        // Checks every docset of the patient, identified by id value in the given vgroup, and
        // returns true only when the uid is absent.
        Cursor cursor = db.query("TDocument d, TPatient p", new String[] { "d.document_uid" }, "d.patient_key = p.patient_key" +
                " AND d.vgroup_key = ? AND p.patient_id_value = ? AND d.document_uid = ?", new String[] { String.valueOf(vgroupKey), patientIdValue, document_uid }, null, null, null);
        boolean exist = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        if (exist) {
            Log.d(TAG, "documentUidNotExist: exist - " + patientIdValue + " " + document_uid);
            return false;
        }else {
            Log.d(TAG, "documentUidNotExist: not exist - " + patientIdValue + " " + document_uid);
            return true;
        }
    }

	/**
	 * Statistics Test
	 */
	public Cursor testStatisticsPatient() {
		// Counts patients per vgroup and sex over the signed-in vgroups. Ids that begin with @@
		// are included, unlike position 0 of getPredefinedStatistics.
		String sql = "SELECT vgroup_key, patient_sex,count(patient_id_value) as patient_count"
				+ " FROM TPatient"
				+ " WHERE vgroup_key IN (" + getSignInVgroupKeys() + ") GROUP BY vgroup_key, patient_sex";

		return db.rawQuery(
				sql,
				null
		);
	}

	/**
	 * Statistics screen 에 표시 될 조건들을 주면, TDocument_UID 가 일치하는 칼럼이 리스트로 나와야 한다.

	   1.vgrops	String[] 				vgroup_key IN (value)
		2.gender	completed,				patient_sex IN (value)
		3.start/end date
		4.question_code	String[]		z_type_code
		6.patient name					patient_name like %value%
		7.address						patient_address like %value%
		8.phone							patient_phone like %value
		9.patient_guardian
		10.is_temporary
		11.document_comments
		12.author_id
		13.author_name
		14.class_code
		15.format_code
		16.h_f_type_code
		17.practice_code
		18.mime_type
		19.location_root
		20.document_size
		21.document_hash
		22.sync_status
		23.related_document_uid
		24.relation_type
	* */
	public Cursor getStatisticDataSetList(JSONObject search, boolean isYAxis, String class_code) {
		db.execSQL("PRAGMA foreign_keys = ON;");

		String columns[] = {
				// Patient:
				"p.patient_id_value as patient_id_value",
				"p.patient_name as patient_name",
				"p.patient_sex as patient_sex",
				"p.patient_birth_dttm as patient_birth_dttm",
				"p.patient_address as patient_address",
				"p.patient_phone as patient_phone",
				"p.patient_guardian as patient_guardian",
				// Document:
				"d.document_key as document_key",
				"d.vgroup_key as vgroup_key",
				"d.patient_key as patient_key",
				"d.docset_key as docset_key",
				"d.document_uid as document_uid",
				"d.document_status as document_status",
				"d.document_title as document_title",
				"d.document_comments as document_comments",
				"d.author_id as author_id",
				"d.author_name as author_name",
				"d.class_code as class_code",
				"d.format_code as format_code",
				"d.h_f_type_code as h_f_type_code",
				"d.language_code as language_code",
				"d.practice_code as practice_code",
				"d.type_code as type_code",
				"d.service_start_dttm as service_start_dttm",
				"d.service_stop_dttm as service_stop_dttm",
				"d.mime_type as mime_type",
				"d.location_root as location_root",
				"d.location_path as location_path",
				"d.document_size as document_size",
				"d.document_hash as document_hash",
				"d.created_dttm as created_dttm"
		};
		String table = "TDocument d, TPatient p";
		// Base filter: the given class code, sync_status 2, 1, -1, 3, 5 or 0 written inline, and
		// only documents with status A.
		String where = "d.patient_key = p.patient_key"
				+ " AND class_code = ?"
				+ " AND d.sync_status IN (2,1,-1,3,5,0)"
				+ " AND d.document_status = 'A'";
		ArrayList<String> whereArgs = new ArrayList<>();
		whereArgs.add(String.valueOf(class_code));

		Iterator<?> keys = search.keys();
		while(keys.hasNext())
		{
			try {
				// Get the loop key
				String key = keys.next().toString();
				Log.d(TAG, "getStatisticDataSetList: key: " + key);
				Log.d(TAG, "getStatisticDataSetList: json: " + search);

				if(key.equals("vgroup_key")) {
					// vgroup_key may be a JSONArray, bound with one placeholder per element, or a
					// single number bound with one placeholder.
					if(search.get("vgroup_key") instanceof JSONArray) // Multiple Group ID
						where += " AND d.vgroup_key IN (" + bindJSONArray(search.getJSONArray("vgroup_key"), whereArgs) + ")";
					else { // Single Group ID
						where += " AND d.vgroup_key IN (?)";
						whereArgs.add(String.valueOf(search.getLong("vgroup_key")));
					}
				} else if (key.equals("patient_sex")) {
					where += " AND p." + key + " IN ("
						+ bindJSONArray(search.getJSONArray("patient_sex"), whereArgs) + ")";
				} else if (key.equals("type_code")) {
					where += " AND d.type_code IN ("
							+ bindJSONArray(search.getJSONArray("type_code"), whereArgs) + ")";
				} else {
					// Every remaining key is read as a string, and exactly one bind value is
					// appended after its clause, matching the single placeholder that each branch
					// adds.
					String value = search.getString(key);

					// to and patient_to move the upper bound one day later with date(?, '+1 day'),
					// so stored values on the end date that carry a time part still pass.
					if(key.equals("from")) {
						where += " AND d.created_dttm >= date(?)";
					} else if(key.equals("to")) {
						where += " AND d.created_dttm <= date(?, '+1 day')";
					} else if(key.contains("patient")) {
						// patient_from and patient_to filter by birth date. Other keys containing
						// "patient" match a patient column exactly, and all remaining keys match a
						// document column.
						if(key.equals("patient_from"))
							where += " AND p.patient_birth_dttm >= date(?)";
						else if(key.equals("patient_to"))
							where += " AND p.patient_birth_dttm <= date(?, '+1 day')";
						else
							where += " AND p." + key + " = ?";
					} else
						where += " AND d." + key + " = ?";
					whereArgs.add(value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String groupBy = null;
		// With isYAxis set, rows are grouped by type_code, giving one row per type with values
		// taken from one document of each group.
		if(isYAxis) {
			groupBy = "d.type_code";
		}

		Log.d(TAG, "Data Export Where : " + where);

		Cursor c = db.query(table, columns, where, whereArgs.toArray(new String[whereArgs.size()]), groupBy, null, null);

		return c;
	}

	/**
	 * Appends each array element to args as a string and returns the matching placeholders:
	 * ["M","F"] gives "?,?" and adds "M" and "F". An empty array gives an empty string, which
	 * produces IN ().
	 */
	private static String bindJSONArray(JSONArray values, List<String> args) throws JSONException {
		String[] marks = new String[values.length()];
		for (int i = 0; i < values.length(); i++) {
			marks[i] = "?";
			args.add(values.getString(i));
		}
		return TextUtils.join(",", marks);
	}

	/**
	 * position 에 따라 미리 정해진 통계 쿼리를 실행한다.
	 */
	public Cursor getPredefinedStatistics(int position) {
		// Specific Query Sets
		Cursor cursor = null;
		String query = "";

		// This log runs before the switch, so it prints only the position after the empty query
		// text.
		Log.d(TAG, "getPredefinedStatistics: query - " + query + position);

		// Position 0 counts patients per vgroup and sex (M, F and O only); position 1 counts
		// answer-class documents with status A or T per vgroup; position 2 counts patients per
		// vgroup. Positions 0 and 2 leave out ids beginning with @@, and any other position
		// returns null.
		switch (position) {
			case 0:
				query = "SELECT vgroup_key, patient_sex, count(patient_id_value) as count" +
						" FROM TPatient" +
						" WHERE patient_sex IN('M','F','O')" +
						" AND patient_id_value NOT LIKE '@@%'" +
						" AND vgroup_key IN (" + getSignInVgroupKeys() + ")" +
						" GROUP BY vgroup_key, patient_sex";

				break;
			case 1:
				query = "SELECT vgroup_key, count(document_key) as count" +
						" FROM TDocument" +
						" WHERE class_code = '1.2.410.200055.140.3.1^^ISO'" +
						" AND vgroup_key IN (" + getSignInVgroupKeys() + ")" +
						" AND document_status IN ('A','T')" +
						" GROUP BY vgroup_key";
				break;
			case 2:
				query = "SELECT vgroup_key, count(patient_id_value) as count" +
						" FROM TPatient" +
						" WHERE patient_id_value NOT LIKE '@@%'" +
						" AND vgroup_key IN (" + getSignInVgroupKeys() + ")" +
						" GROUP BY vgroup_key";
				break;
			default:
				return cursor;
		}

		Log.d(TAG, "getPredefinedStatistics: query - " + query);

		cursor = db.rawQuery(
				query,
				null
		);

		return cursor;
	}

	/**
	 * sort is appended as written, so "asc" yields the earliest created_dttm and "desc" the latest
	 * among the answer-class documents of the signed-in vgroups.
	 */
	public String getMinMaxDocumentCreatedDttm(String sort) {
		String query =
				"SELECT created_dttm FROM TDocument " +
				"WHERE class_code = '1.2.410.200055.140.3.1^^ISO' " +
				"AND vgroup_key IN (" + getSignInVgroupKeys() + ") " +
				"AND created_dttm IS NOT NULL " +
				"ORDER BY created_dttm " + sort + " LIMIT 1";

		// 문서가 없으면 오늘 날짜를 리턴한다.
		String result = DateUtil.getTodayUTC();

		try {
			result = DatabaseUtils.stringForQuery(db, query, null);
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same pattern for patient birth dates across the signed-in vgroups, falling back to the
	 * current UTC date when no patient has a birth date.
	 */
	public String getMinMaxPatientsBirthDttm(String sort) {
		String query =
				"SELECT patient_birth_dttm FROM TPatient " +
				"WHERE vgroup_key IN (" + getSignInVgroupKeys() + ") " +
				"AND patient_birth_dttm IS NOT NULL " +
				"ORDER BY patient_birth_dttm " + sort + " LIMIT 1";

		String result = DateUtil.getTodayUTC();

		try {
			result = DatabaseUtils.stringForQuery(db, query, null);
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		}

		return result;
	}
}
