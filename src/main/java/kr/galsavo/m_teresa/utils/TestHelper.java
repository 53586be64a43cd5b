/*
 * Test support that sets up, inspects and tears down state in the app's local SQLite test database
 * and on a remote server. Local helpers run queries and deletes directly on one static database
 * handle, opened when the class loads. Remote helpers build a JSON body or a query string and hand
 * an Apache HTTP request to MyRequestAsyncTask along with the current access token. They then
 * block on a CountDownLatch until its callback fires. Until setAccessToken runs, usually through a
 * successful signIn, every request carries the initial fixed token string. createMockDocset
 * assembles a docset from downloaded sample files through DBManager, and displaySyncInfo gathers
 * sync state into a JSON string.
 */
package kr.galsavo.m_teresa.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kr.galsavo.m_teresa.MainActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.HttpRequestDownload;
import kr.galsavo.m_teresa.core.MyRequestAsyncTask;
import kr.galsavo.m_teresa.core.MySignInTask;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.core.ServerEndpoint;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.Question;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every test shares one database handle, one token and one latch for as
 * long as the class stays loaded.
 */
@SuppressWarnings("unchecked")
public class TestHelper {
	private static final String TAG = TestHelper.class.getName();
	private static SQLiteDatabase mDb;
	/**
	 * Sent with every MyRequestAsyncTask this class creates. It starts as a fixed string and is
	 * replaced by setAccessToken, which signIn calls on success.
	 */
	private static String mAccessToken = "INVALID ACCESS TOKEN";
	/**
	 * Shared by signIn and most remote helpers. Each call replaces it with a new count-one latch
	 * before starting its task, and the callback counts down whichever latch the field holds at
	 * that moment. Calls that use it must therefore run one at a time.
	 */
	public static CountDownLatch mLatch;
	
	static {
		// Creates an empty file at the test path if none exists, so the open below finds a file. A
		// failed creation is only logged, and the open still runs.
		File dbFile = new File(MyKey.DB_TEST_FILE_PATH);
		if (!dbFile.exists()) {
			try {
				final boolean fileCreationResult = dbFile.createNewFile();
				if (!fileCreationResult) {
					Log.e(TAG, "static initializer: "
							+ "db file does not exist",
							new UnsupportedOperationException());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This runs during class initialization. An exception here becomes an
		// ExceptionInInitializerError, and every later use of TestHelper then fails.
		mDb = SQLiteDatabase.openDatabase(MyKey.DB_TEST_FILE_PATH, null,
				2);
	}

	/**
	 * Runs MySignInTask and blocks the calling thread on mLatch until one of the two callbacks
	 * counts it down. On success, the session is stored through DBManager and its token becomes
	 * the one every later request sends. On failure, the token keeps its previous value and the
	 * method returns normally, so callers must check the outcome themselves.
	 */
	public static void signIn(MainActivity mMainActivity, final DBManager mDbManager,
			String email, String password, Session session, MySyncManager syncManager) throws InterruptedException {
		mLatch = new CountDownLatch(1);
		MySignInTask mMySignInTask = new MySignInTask(mMainActivity, mDbManager,
				new MySignInTask.SignInCallback() {
					@Override
					public void onSignInSuccess(boolean isOnline, Session session) {
						mDbManager.setSignedInSession(session);
						setAccessToken(session.getAccessToken());
						mLatch.countDown();
					}
					@Override
					public void onSignInFailure(String message) {
						mLatch.countDown();
					}
				}, session, syncManager);
		mMySignInTask.signIn(email, password);
		mLatch.await();
	}
	
	public static void setAccessToken(String access_token) {
		TestHelper.mAccessToken = access_token;
	}
	
	// vgroup
	public static void deleteVgroup(String vgroup_id, String vgroup_id_type) {
		final String whereClause = "vgroup_id = ? AND vgroup_id_type = ?";
		final String[] whereArgs = {vgroup_id, vgroup_id_type};
		try {
			mDb.beginTransaction();
			mDb.delete("TVgroup", whereClause, whereArgs);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	public static int countVgroup() {
		return getCount("TVgroup");
	}
	public static int countVgroupUser() {
		return getCount("TVgroupUser");
	}
	public static int countUser() {
		return getCount("TUser");
	}
	public static int countPatient() {
		return getCount("TPatient");
	}
	public static int countDocset() {
		return getCount("TDocset");
	}
	public static int countDocument() {
		return getCount("TDocument");
	}
	/**
	 * Counts rows by selecting every column of every row and reading the cursor's count; an empty
	 * table gives 0. The finally block closes the cursor even if getCount throws.
	 */
	private static int getCount(String tableName) {
		final Cursor c = mDb.query(tableName, null, null, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
	public static void deleteAllVgroups() {
		deleteAll("TVgroup");
	}
	public static void deleteAllVgroupUsers() {
		deleteAll("TVgroupUser");
	}
	public static void deleteAllUsers() {
		deleteAll("TUser");
	}
	public static void deleteAllPatients() {
		deleteAll("TPatient");
	}
	/**
	 * Removes every row of the named table in one transaction. setTransactionSuccessful before
	 * endTransaction is what commits the delete; if delete throws, endTransaction rolls it back.
	 */
	public static void deleteAll(String tableName) {
		mDb.beginTransaction();
		try {
			mDb.delete(tableName, null, null);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * POSTs a body shaped {"vgroup": {...}} to the vgroup endpoint and waits on mLatch for the
	 * response. The body holds the four given fields and a fixed parent_vgroup_key. A
	 * JSONException while building the body is swallowed, and the request is still sent with the
	 * fields added before it.
	 */
	public static void createRemoteVgroup(String vgroup_name, String vgroup_type,
			String vgroup_id, String vgroup_id_type) throws InterruptedException {
		JSONObject object = new JSONObject();
		JSONObject vgroup = new JSONObject();
		try {
			vgroup.put("vgroup_name", vgroup_name);
			vgroup.put("vgroup_type", vgroup_type);
			vgroup.put("vgroup_id", vgroup_id);
			vgroup.put("vgroup_id_type", vgroup_id_type);
			vgroup.put("parent_vgroup_key", 26906);
			object.put("vgroup", vgroup);
		} catch (JSONException e) {
			
		}
    	HttpPost httpPost = new HttpPost(ServerEndpoint.VGROUP_URL);
		httpPost.setHeader("Accept", "application/json");
        try {
        	StringEntity entity = new StringEntity(object.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			httpPost.setEntity(entity);
			// The latch is replaced only after the body is built, right before the task starts, so
			// this call's callback counts down this call's latch.
			mLatch = new CountDownLatch(1);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						try {
							if (objects.size() > 0) {
								objects.get(0).getLong("vgroup_key");
							}
						} catch (JSONException e) {
							Log.e(TAG, "onCompleted: json exception");
						} finally {
							// Counting down in finally releases the waiting caller even when the
							// result is empty or its first object has no vgroup_key.
							mLatch.countDown();
						}
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpPost);
			mLatch.await();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up a vgroup with a GET to the endpoint's .json path, using its id and id type; for
	 * example, id 42 and type T give the query vgroup_id=42&vgroup_id_type=T. It waits on a local
	 * latch instead of mLatch, so a shared latch is left alone. Only the first returned object is
	 * read, and its five fields are copied as strings into a fresh JSONObject.
	 */
	public static JSONObject getRemoteVgroup(String vgroup_id, String vgroup_id_type) {
		List <NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("vgroup_id", vgroup_id));
		params.add(new BasicNameValuePair("vgroup_id_type", vgroup_id_type));
		String pString = URLEncodedUtils.format(params, "utf-8");
		HttpGet httpGet = new HttpGet(ServerEndpoint.VGROUP_URL + ".json?" + pString);
		httpGet.setHeader("Accept", "application/json");
		final CountDownLatch latch = new CountDownLatch(1);
		final JSONObject vgroup = new JSONObject();
		MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
			new MyRequestAsyncTask.Callback() {
				@Override
				public void onCompleted(List<JSONObject> objects, int code) {
					try {
						if (objects.size() > 0) {
							JSONObject object = objects.get(0);
							vgroup.put("vgroup_key", object.getString("vgroup_key"));
							vgroup.put("vgroup_name", object.getString("vgroup_name"));
							vgroup.put("vgroup_type", object.getString("vgroup_type"));
							vgroup.put("vgroup_id", object.getString("vgroup_id"));
							vgroup.put("vgroup_id_type", object.getString("vgroup_id_type"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						latch.countDown();
					}
				}
			}, mAccessToken);
		mMyRequestAsyncTask.execute(httpGet);
		try {
			latch.await();
			// vgroup_key is the first field copied, so it is absent only when the result was empty
			// or lacked that key. In those cases the caller gets null.
			if (!vgroup.has("vgroup_key")) {
				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interruption while waiting is printed and reported as null rather than rethrown.
			return null;
		}
		return vgroup;
	}
	
	/**
	 * PUTs a new name and type to the vgroup resource addressed by its numeric key, with the same
	 * fixed parent_vgroup_key used on creation; for example, key 15 goes to VGROUP_URL/15. The
	 * callback ignores both the objects and the status code, so success is not checked here.
	 */
	public static void updateRemoteVgroup(int vgroup_key, String vgroup_name, String vgroup_type) throws InterruptedException {
		JSONObject object = new JSONObject();
		try {
			JSONObject vgroup = new JSONObject();
			vgroup.put("vgroup_name", vgroup_name);
			vgroup.put("vgroup_type", vgroup_type);
			vgroup.put("parent_vgroup_key", 26906);
			object.put("vgroup", vgroup);
		} catch (JSONException e1) {
			Log.e(TAG, "updateRemoteVgroup: json exception");
		}
		HttpPut httpPut = new HttpPut(ServerEndpoint.VGROUP_URL + "/" + vgroup_key);
		try {
			StringEntity entity = new StringEntity(object.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			httpPut.setEntity(entity);
			httpPut.setHeader("Accept", "application/json");
			mLatch = new CountDownLatch(1);		
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						mLatch.countDown();
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpPut);
			mLatch.await();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Sends a DELETE to the testing_helper remove_vgroup route with the id and id type in the
	 * query string, then waits for any response. No body or Accept header is set, and the status
	 * code is ignored.
	 */
	public static void deleteRemoteVgroup(String vgroup_id, String vgroup_id_type) throws InterruptedException, JSONException {
		List <NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("vgroup_id", vgroup_id));
		params.add(new BasicNameValuePair("vgroup_id_type", vgroup_id_type));
		String pString = URLEncodedUtils.format(params, "UTF-8");
		HttpDelete httpDelete = new HttpDelete(ServerEndpoint.IRM_KR + "/testing_helper/remove_vgroup?" + pString);
		mLatch = new CountDownLatch(1);
		MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
			new MyRequestAsyncTask.Callback() {
				@Override
				public void onCompleted(List<JSONObject> objects, int code) {
					mLatch.countDown();
				}
			}, mAccessToken);
		mMyRequestAsyncTask.execute(httpDelete);
		mLatch.await();
	}
	
	
	/**
	 * Asks the testing_helper add_user_to_vgroup route, via a PUT with a JSON body, to add the
	 * user with this email to the vgroup found by id and id type.
	 */
	public static void addUserToRemoteVgroup(String email, String vgroup_id, String vgroup_id_type, boolean is_admin) throws InterruptedException {
		JSONObject object = new JSONObject();
		try {
			object.put("email", email);
			object.put("vgroup_id", vgroup_id);
			object.put("vgroup_id_type", vgroup_id_type);
			// The flag is sent as a quoted string, not a JSON boolean: true becomes the
			// three-character text 't', single quotes included, and false becomes 'f'.
			object.put("is_admin", is_admin ? "'t'" : "'f'");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mLatch = new CountDownLatch(1);
		HttpPut httpPut = new HttpPut(ServerEndpoint.IRM_KR + "/testing_helper/add_user_to_vgroup");
		StringEntity entity;
		try {
			entity = new StringEntity(object.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			httpPut.setEntity(entity);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						mLatch.countDown();
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpPut);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mLatch.await();
	}
	
	/**
	 * Same shape as addUserToRemoteVgroup without the admin flag, sent as a PUT to the
	 * remove_user_from_vgroup route. It waits on mLatch and ignores the response.
	 */
	public static void removeUserFromRemoteVgroup(String email, String vgroup_id, String vgroup_id_type) throws InterruptedException {
		JSONObject object = new JSONObject();
		try {
			object.put("email", email);
			object.put("vgroup_id", vgroup_id);
			object.put("vgroup_id_type", vgroup_id_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mLatch = new CountDownLatch(1);
		HttpPut httpPut = new HttpPut(ServerEndpoint.IRM_KR + "/testing_helper/remove_user_from_vgroup");
		StringEntity entity;
		try {
			entity = new StringEntity(object.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			httpPut.setEntity(entity);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						mLatch.countDown();
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpPut);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mLatch.await();
	}
	
	/**
	 * Returns true only when getRemoteVgroup finds a vgroup whose vgroup_id and vgroup_id_type
	 * equal the arguments. No email or user key takes part in the check, and a missing vgroup
	 * gives false.
	 */
	public static boolean isUserInRemoteVgroup(String vgroup_id, String vgroup_id_type) throws InterruptedException {
		JSONObject vgroup = getRemoteVgroup(vgroup_id, vgroup_id_type);
		boolean isMember = false;
		if (vgroup != null) {
			try {
				isMember = vgroup_id.equals(vgroup.getString("vgroup_id"))
						&& vgroup_id_type.equals(vgroup.getString("vgroup_id_type"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isMember;
	}
	
	// patient
	public static void createRemotePatient(String patient_id_value, String patient_name, String patient_sex, 
			String patient_birth_dttm, int vgroup_key) throws InterruptedException {
		// Builds {"patient": {...}} from the given fields and vgroup_key, POSTs it to the patient
		// endpoint and waits on mLatch. Building the JSON and the entity share one try with the
		// request, so a failure in either skips the request entirely and is only logged.
		JSONObject patient = new JSONObject();
		JSONObject object = new JSONObject();
		try {
			patient.put("patient_id_value", patient_id_value);
			patient.put("patient_name", patient_name);
			patient.put("patient_sex", patient_sex);
			patient.put("patient_birth_dttm", patient_birth_dttm);
			patient.put("vgroup_key", vgroup_key);
			object.put("patient", patient);
			HttpPost httpPost = new HttpPost(ServerEndpoint.PATIENT_URL);
			StringEntity entity = new StringEntity(object.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			httpPost.setEntity(entity);
			mLatch = new CountDownLatch(1);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						mLatch.countDown();
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpPost);
			mLatch.await();
		} catch (JSONException e) {
			Log.e(TAG, "createRemotePatient: json error");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "createRemotePatient: encoding error");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * PUTs the same patient body shape to the patient resource named by its remote key; for
	 * example, key 8 goes to PATIENT_URL/8.json. The response and status code are ignored.
	 */
	public static void updateRemotePatient(int remote_patient_key, String patient_id_value, String patient_name, String patient_sex, 
			String patient_birth_dttm, int vgroup_key) throws InterruptedException {
		JSONObject patient = new JSONObject();
		JSONObject object = new JSONObject();
		try {
			patient.put("patient_id_value", patient_id_value);
			patient.put("patient_name", patient_name);
			patient.put("patient_sex", patient_sex);
			patient.put("patient_birth_dttm", patient_birth_dttm);
			patient.put("vgroup_key", vgroup_key);
			object.put("patient", patient);
			HttpPut httpPut = new HttpPut(ServerEndpoint.PATIENT_URL + "/" + 
					String.valueOf(remote_patient_key) + ".json");
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			entity.setContentType("application/json; charset=UTF-8");
			httpPut.setEntity(entity);
			mLatch = new CountDownLatch(1);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						mLatch.countDown();					
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpPut);
			mLatch.await();
		} catch (JSONException e) {
			Log.e(TAG, "updateRemotePatient: json exception");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "updateRemotePatient: encoding");
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes a remote patient through the testing_helper remove_patient route, naming it by
	 * patient id value plus the vgroup id and id type. Every exception inside the try, including
	 * an interruption during the wait, is caught and printed, so the declared InterruptedException
	 * does not escape from here.
	 */
	public static void deleteRemotePatient(String patient_id_value, String vgroup_id, String vgroup_id_type) 
			throws InterruptedException {
		List <NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("patient_id_value", patient_id_value));
		params.add(new BasicNameValuePair("vgroup_id", vgroup_id));
		params.add(new BasicNameValuePair("vgroup_id_type", vgroup_id_type));
		String pString = URLEncodedUtils.format(params, "UTF-8");
		try {
			HttpDelete httpDelete = new HttpDelete(ServerEndpoint.IRM_KR + "/testing_helper/remove_patient?" + pString);
			mLatch = new CountDownLatch(1);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						mLatch.countDown();					
					}							
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpDelete);
			mLatch.await();
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the patient in two round trips. First, getRemoteVgroup turns the id and id type
	 * into a vgroup_key, or the method returns null when there is no such vgroup. Then a GET to
	 * PATIENT_URL.json filters by patient_id_value and that key, and the patient fields of the
	 * first result are copied as strings, plus vgroup_key read from its nested vgroup object.
	 */
	public static JSONObject getRemotePatient(String patient_id_value, String vgroup_id, 
			String vgroup_id_type) throws InterruptedException {
		JSONObject vgroup = getRemoteVgroup(vgroup_id, vgroup_id_type);
		if (vgroup == null) {
			Log.e(TAG, "getRemotePatient: vgroup is null");
			return null;
		}
		final JSONObject patient = new JSONObject();
		try {
			List <NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patient_id_value", patient_id_value));
			params.add(new BasicNameValuePair("vgroup_key", 
					                          vgroup.getString("vgroup_key")));
			String pString = URLEncodedUtils.format(params, "utf-8");
			// mLatch is replaced only after the vgroup lookup, which waits on its own local latch,
			// so the two waits never share a latch.
			mLatch = new CountDownLatch(1);
			final HttpGet httpGet = new HttpGet(ServerEndpoint.PATIENT_URL + ".json?" + pString);
			MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
				new MyRequestAsyncTask.Callback() {
					@Override
					public void onCompleted(List<JSONObject> objects, int code) {
						try {
							if (objects.size() > 0) {
								JSONObject object = objects.get(0);
								patient.put("patient_key", object.getString("patient_key"));
								patient.put("patient_name", object.getString("patient_name"));
								patient.put("patient_sex", object.getString("patient_sex"));
								patient.put("patient_birth_dttm", object.getString("patient_birth_dttm"));
								patient.put("patient_id_value", object.getString("patient_id_value"));
								patient.put("patient_phone", object.getString("patient_phone"));
								patient.put("patient_photo", object.getString("patient_photo"));
								patient.put("patient_address", object.getString("patient_address"));
								patient.put("patient_guardian", object.getString("patient_guardian"));
								patient.put("vgroup_key", object.getJSONObject("vgroup")
										.getString("vgroup_key"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							mLatch.countDown();
						}				
					}
				}, mAccessToken);
			mMyRequestAsyncTask.execute(httpGet);
			mLatch.await();
		} catch (JSONException e) {
			Log.e(TAG, "getRemotePatient: json");
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.e(TAG, "getRemotePatient: null pointer");
			e.printStackTrace();
		}		
		// patient_key is the first field copied, so its absence means an empty result or one
		// without that key, and the method returns null.
		if (!patient.has("patient_key")) {
			return null;
		} 
		return patient;
	}
	
	// local vgroup
	public static boolean isLocalVgroupExists(String vgroup_id, String vgroup_id_type) {
		// True when at least one local TVgroup row has both the given id and id type. The cursor
		// is closed before returning.
		final String whereClause = "vgroup_id = ? "  
		                         + "AND vgroup_id_type = ?";
		final String[] whereArgs = {vgroup_id, vgroup_id_type};
		final Cursor c = mDb.query("TVgroup", null, whereClause, whereArgs, null, null, null);
		final int count = c.getCount();
		c.close();
		return count > 0;
	}
	/**
	 * Joins TVgroupUser to TVgroup on vgroup_key, so membership can be tested by the vgroup's
	 * external id and type instead of its key. A row matches only when this user_key is linked to
	 * such a vgroup.
	 */
	public static boolean isUserInLocalVgroup(long user_key, String vgroup_id, String vgroup_id_type) {
		// The ON clause writes the table names in lower case; SQLite matches identifiers without
		// regard to case, so they refer to the same two tables.
		final String table = "TVgroupUser INNER JOIN " 
		                   + "TVgroup ON "
                           + "tvgroupuser.vgroup_key = " 
                           + "tvgroup.vgroup_key"; 
		final String whereClause = "user_key = ? "
		                         + "AND tvgroup.vgroup_id = ? "
		                         + "AND tvgroup.vgroup_id_type = ?";
		final String[] whereArgs = {String.valueOf(user_key), vgroup_id, vgroup_id_type};
		final Cursor c = mDb.query(table, null, whereClause, whereArgs, null, null, null);
		final int count = c.getCount();
		c.close();
		return count > 0;
	}
	/**
	 * Returns one JSON object per TVgroupUser row of the given user, with vgroup_key and user_key
	 * read as longs. For example, a user linked to vgroups 3 and 5 yields two objects, one with
	 * vgroup_key 3 and one with 5, each carrying that user's key. A row that fails to convert is
	 * logged and skipped, and no rows give an empty array.
	 */
	public static JSONArray getTVgroupUser(long signInUserKey) {
		final JSONArray vgroupusers = new JSONArray();
		final String[] columns = {"vgroup_key", "user_key"};
		final String whereClause = "user_key = ?";
		final String[] whereArgs = {String.valueOf(signInUserKey)};
		final Cursor c = mDb.query("TVgroupUser", columns, whereClause, whereArgs, null, null, null);
		while (c.moveToNext()) {
			JSONObject object = new JSONObject();
			try {
				for (String col : columns) {
					object.put(col, c.getLong(c.getColumnIndex(col)));
				}
				vgroupusers.put(object);
			} catch (JSONException e) {
				Log.e(TAG, "getTVgroupUser: json exception");
				e.printStackTrace();
			}
		}
		c.close();
		return vgroupusers;
	}
	
	public static void deleteAllDocuments() {
		deleteAll("TDocument");
	}
	public static void deleteAllDocsets() {
		deleteAll("TDocset");
	}
	
	/**
	 * Builds a full local docset for a patient from five sample files (one question-set XML, two
	 * JPEG images and two 3GP audio clips) kept in a mock_m_teresa folder under the public
	 * Downloads directory. Missing samples are fetched from the server's mock path. The XML is
	 * then rewritten to point at fresh attachment UIDs, the files are copied into the docset's
	 * directory, and one docset row plus five document rows are written through DBManager. It
	 * returns the new docset key, or -1 when the samples are still not all present after the
	 * download.
	 */
	public static long createMockDocset(DBManager mDB, long patient_key)throws Exception {
		long result = -1;
		String mockRootPath = ServerEndpoint.BASE + "/mock/m-teresa/";
		
		//initialize temp dir 
		File tempDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS + File.separator + "mock_m_teresa" );
		
		//directory check.
		if(!tempDir.exists()){
			// Throws only when the directory is absent and cannot be created; an existing
			// directory skips this.
			if( !tempDir.mkdirs() ) throw new UnsupportedOperationException( "directory could not created." );
		}
		
		File tempXml    = new File( tempDir,  "0.xml" );
		File tempImage1 = new File( tempDir, "1.jpg" );
		File tempImage2 = new File( tempDir, "2.jpg"  );
		File tempAudio1 = new File( tempDir, "3.3gp" );
		File tempAudio2 = new File( tempDir, "4.3gp" );
		//file exist check
		if( !tempDir.exists() || !tempXml.exists() || !tempImage1.exists() || !tempImage2.exists() || !tempAudio1.exists() || !tempAudio2.exists()){
			//thread for file down..
			Thread down = new Thread() {
				@Override
				public void run() {
					//down
					HttpRequestDownload httpRequestDownload = new HttpRequestDownload();
					HttpRequestDownload httpRequestDownload1 = new HttpRequestDownload();
					HttpRequestDownload httpRequestDownload2 = new HttpRequestDownload();
					HttpRequestDownload httpRequestDownload3 = new HttpRequestDownload();
					HttpRequestDownload httpRequestDownload4 = new HttpRequestDownload();
					//down
					httpRequestDownload.download(mockRootPath + tempXml.getName(), tempXml);
					httpRequestDownload1.download(mockRootPath+ tempImage1.getName(), tempImage1);
					httpRequestDownload2.download(mockRootPath+ tempImage2.getName(), tempImage2);
					httpRequestDownload3.download(mockRootPath+ tempAudio1.getName(), tempAudio1);
					httpRequestDownload4.download(mockRootPath+ tempAudio2.getName(), tempAudio2);
				}
			};
			// join() blocks until the five downloads, run one after another on the new thread,
			// have returned, so the checks below see their outcome.
			down.start();
			down.join();
		}
		//check exist files.
		if( !( tempDir.isDirectory() && tempXml.isFile() && tempImage1.isFile() && tempImage2.isFile() && tempAudio1.isFile() && tempAudio2.isFile() ) ){
			// If any sample is missing, or is not a regular file or directory, the method ends
			// here with a debug log and returns -1.
			Log.d( TAG, "Test Create Docset Error : Sample File DIR - " + tempDir.getPath() + " ( check xml - 1 / jpg - 2 / 3gp - 2)"  );
		//check exist files.
		}else if( !(tempDir.exists() && tempXml.exists() && tempImage1.exists() && tempImage2.exists() && tempAudio1.exists() && tempAudio2.exists()) ){
			Log.e(TAG, "Original File attachment does not exist.");
		}else{
			
			// A new UID from Common.randomUID is taken for the docset and for each of the five
			// files. These become both the file names in the docset directory and the document
			// UIDs recorded below.
			String newDocsetUid  = Common.randomUID();
			String newXmlUid     = Common.randomUID();
			String newImageUid1  = Common.randomUID();
			String newImageUid2  = Common.randomUID(); 
			String newAudioUid1  = Common.randomUID();
			String newAudioUid2  = Common.randomUID();

			final QuestionSet questionSet = new QuestionSet();
			questionSet.setUniqueId( newXmlUid );
			//import : read original file.
			questionSet.importFromFile( tempXml );
			// Create doc_set
			long docset_key = mDB
				.createDocsetLocal(
					patient_key, questionSet.getTitle(), "A",
					newDocsetUid, null
			);
			// The target directory is derived from the new docset key, so the docset row must be
			// created before any file is written.
			File newDir = FileUtil.getDirectoryFromRemoteDocument( docset_key );
			
			File newXml   = new File( newDir,  newXmlUid    + ".xml" );
			File newImage1 = new File( newDir, newImageUid1 + ".jpg" );
			File newImage2 = new File( newDir, newImageUid2 + ".jpg"  );
			File newAudio1 = new File( newDir, newAudioUid1 + ".3gp" );
			File newAudio2 = new File( newDir, newAudioUid2 + ".3gp" );
			
			//xml file uid replace
			int imageIndex = 0;
			int audioIndex = 0;
			// Image values across all questions and answers alternate between the two new image
			// UIDs in one running count, and audio values do the same with their own count. For
			// example, an image answer with two values followed later by one with a single value
			// gets image UID 1, image UID 2, then image UID 1 again. This keeps the rewritten XML
			// pointing only at the two files of each kind copied below.
			for( final Question question : questionSet.getQuestionList() ) {
				for( Answer answer : question.getAnswerList() ){
					if( answer.getType().equals( "image" ) ){
						ImageAnswer imageAnswer = (ImageAnswer) answer;
						for ( int i = 0; i < answer.getValueCount(); i ++ ) {
							if( imageIndex++ % 2 == 0 ){
								//new uid into xml file.
								imageAnswer.setImageFile( i, newImageUid1 );
							}else{
								imageAnswer.setImageFile( i, newImageUid2 );
							}
						}
					}else if( answer.getType().equals( "audio" ) ){
						AudioAnswer audio = (AudioAnswer) answer;
						for ( int i = 0; i < answer.getValueCount(); i ++ ) {
							if( audioIndex++ % 2 == 0 ){
								audio.setAudioFile( i, newAudioUid1 );
							}else{
								audio.setAudioFile( i, newAudioUid2 );
							}
						}
					}
				}
			}
			
			try {
				// The rewritten question set is saved under its new UID, then the four media
				// samples are copied under their new names. A failure here is only printed, and
				// the existence check after it only logs, so the document rows are created either
				// way.
				questionSet.exportToFile( new File( newDir, newXmlUid + ".xml"  ) );
				FileUtil.fileCopy( tempImage1, newImage1 );
				FileUtil.fileCopy( tempImage2, newImage2 );
				FileUtil.fileCopy( tempAudio1, newAudio1 );
				FileUtil.fileCopy( tempAudio2, newAudio2 );
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if( !(newXml.exists() && newImage1.exists() && newImage2.exists() && newAudio1.exists() && newAudio2.exists() ) ){
					Log.e(TAG, "file does not exists");
			}
			
			//get signed in user info
			JSONObject signInUser   = mDB.getUserLocal( mDB.getSignInUserKey() );
			final String signInUserEmail = signInUser.getString("email");
			final String signInUserName = signInUser.getString("user_name");
			
		    //create document_local
		    long documentXmlKey = mDB.createDocumentLocal(
		    	patient_key, docset_key,
		    	newXmlUid, "1.2.410.200055.140.3.1^^ISO", "A",
		    	newXmlUid + ".xml" ,
		    	DateUtil.getTodayUTC(),
		    	DateUtil.getTodayUTC(),
		    	"en",null,
		    	"text/xml",
		    	FileUtil.getLocationPath( newDir ) + File.separator + newXmlUid + ".xml",
		    	tempXml.length(), null,
		        null, signInUserEmail, signInUserName
		    );
		    long documentImg1Key = mDB.createDocumentLocal(
			    patient_key, docset_key,
			    newImageUid1, null, "A",
		        newImageUid1 + ".jpg" , 
		        DateUtil.getTodayUTC(),
		        DateUtil.getTodayUTC(),
			    null, null,
			    "image/jpeg",
			    FileUtil.getLocationPath( newDir ) + File.separator + newImageUid1 + ".jpg",
		        tempImage1.length(), null,
		        null, signInUserEmail, signInUserName
		    );
		    long documentImg2Key = mDB.createDocumentLocal(
		    	patient_key, docset_key,
		    	newImageUid2, null, "A",
		        newImageUid2 + ".jpg" , 
		        DateUtil.getTodayUTC(),
		        DateUtil.getTodayUTC(),
		        null, null,
		        "image/jpeg",
		        FileUtil.getLocationPath( newDir ) + File.separator + newImageUid2 + ".jpg",
		        tempImage2.length(), null,
		        null, signInUserEmail, signInUserName
		    );
		    long documentAudio1Key = mDB.createDocumentLocal(
		    	patient_key, docset_key,
		    	newAudioUid1, null, "A",
		        newAudioUid1 + ".3gp" , 
		        DateUtil.getTodayUTC(),
		        DateUtil.getTodayUTC(),
		        null, null,
		        "audio/3gp",
		        FileUtil.getLocationPath( newDir ) + File.separator + newAudioUid1 + ".3gp",
		        tempAudio1.length(), null,
		        null, signInUserEmail, signInUserName
		    );
		    long documentAudio2Key = mDB.createDocumentLocal(
		    	patient_key, docset_key,
		    	newAudioUid2, null, "A",
		        newAudioUid2 + ".3gp" , 
		        DateUtil.getTodayUTC(),
		        DateUtil.getTodayUTC(),
		        null, null,
		        "audio/3gp",
		        FileUtil.getLocationPath( newDir ) + File.separator + newAudioUid2 + ".3gp",
		        tempAudio2.length(), null,
		        null, signInUserEmail, signInUserName
		    );
		    // A key of 0 or less from any document row counts as failure. Either way only a log
		    // line is written, and the docset key is still returned.
		    if( !( documentXmlKey > 0 && documentImg1Key > 0 && documentImg2Key > 0 && documentAudio1Key > 0 && documentAudio2Key > 0 ) ){
		    	Log.e( TAG, "\n\n Test Create Docset Error : \n DocsetKey : " + docset_key + " \n DocumentKey " + documentXmlKey + " ," + documentImg1Key + " ," + documentImg2Key + " ," + documentAudio1Key + " ," + documentAudio2Key );
		    }else{
		    	Log.e( TAG, "\n\n Test Create Docset Success : \n DocsetKey : " + docset_key + " \n DocumentKey " + documentXmlKey + " ," + documentImg1Key + " ," + documentImg2Key + " ," + documentAudio1Key + " ," + documentAudio2Key );
		    }
		    result = docset_key;
		}
		return result;
	}
	
	
	
	
	/**
	 * Fetches a docset by UID from the docset endpoint, without the .json suffix the vgroup lookup
	 * uses. Every key of the first result is copied into a new object as a string via getString.
	 * It waits on its own local latch and returns null when docset_key is absent or the wait is
	 * interrupted.
	 */
	public static JSONObject getRemoteDocset(String docset_uid) {
    	List <NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("docset_uid", docset_uid));
    	String pString = URLEncodedUtils.format(params, "utf-8");
    	HttpGet httpGet = new HttpGet(ServerEndpoint.DOCSET_URL + "?" + pString);
        httpGet.addHeader("Accept", "application/json");
		final CountDownLatch latch = new CountDownLatch(1);
		final JSONObject docset = new JSONObject();
		MyRequestAsyncTask mMyRequestAsyncTask = new MyRequestAsyncTask(
			new MyRequestAsyncTask.Callback() {
				@Override
				public void onCompleted(List<JSONObject> objects, int code) {
					try {
						if (objects.size() > 0) {
							JSONObject object = objects.get(0);
							Iterator<String> i = object.keys();
							while (i.hasNext()) {
								String key = i.next();
								docset.put(key, object.getString(key));
							}							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						latch.countDown();
					}
				}
			}, mAccessToken);
		mMyRequestAsyncTask.execute(httpGet);
		try {
			latch.await();
			if (!docset.has("docset_key")) {
				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return docset;
	}
	
	
	// utils for mock object
	// returns sync_log
	public static String displaySyncInfo(DBManager mDB, Context mContext,
			Session session) throws JSONException {
		// Collects the signed-in user's sync state into a container and wraps it as {"log":
		// container}. The result is returned pretty-printed with a two-space indent, or as the
		// literal {} when no local user matches the session's sign-in key.
		JSONObject container = new JSONObject();

		JSONObject log = null;
		final JSONObject signInUser = mDB.getUserLocal(session.getSignInUserKey()); 
		if (signInUser == null) {
        	Log.i(TAG, "displaySyncInfo: Not signed In ...");
        } else {
        	//temp values
        	final String signInUserEmail  = signInUser.getString("email");
        	container.put("email", signInUserEmail);
        	// The sign-in vgroup keys arrive as one comma-separated string, and split turns "3,7"
        	// into ["3","7"]. They are stored here as strings and parsed to longs in the loop
        	// below, where a key that is not a number throws NumberFormatException.
        	final JSONArray myVgroupKeys = new JSONArray(Arrays.asList(mDB.getSignInVgroupKeys().split(",")));
        	container.put("my_vgroup_keys", myVgroupKeys);
        	final long vgroupKey    = mDB.getSignInVgroupKey();
        	final JSONObject vgroup = mDB.getVgroupLocal( vgroupKey );
        	container.put("selected_vgroup", vgroup);
            JSONArray vgroups = new JSONArray(); 
            // temp values
            final String[] vgroupKeys = mDB.getSignInVgroupKeys().split(",");
            final List<String> aVgroupKeys = Arrays.asList(vgroupKeys);
            for (String tempKey : aVgroupKeys) {
            	// A MySyncManager is built for each key, with null as its third argument, to read
            	// the last patient and docset sync times for that vgroup.
            	final MySyncManager mySyncManager = new MySyncManager(mContext, mDB, null, session);
            	final long tempKey2 = Long.parseLong(tempKey);
            	final JSONObject tempVgroup = mDB.getVgroupLocal( tempKey2 );
            	// Keys with no local vgroup row are skipped, so vgroups can hold fewer entries
            	// than my_vgroup_keys.
            	if(tempVgroup == null) continue;
            	tempVgroup.put("last_sync_dttm_patient", mySyncManager.getLastSyncDateTimePatient(tempKey2));
            	tempVgroup.put("last_sync_dttm_docset", mySyncManager.getLastSyncDateTimeDocset(tempKey2));
                vgroups.put(tempVgroup);
            }
            container.put("vgroups", vgroups);
            
			JSONObject abnormal = new JSONObject();
            // A JSONException from the abnormal queries is printed and the abnormal entry is left
            // out, while the rest of the log is still returned.
            try {
            	final JSONArray abnormalDocsets = mDB.getAbnormalDocsets();
            	final JSONArray abnormalDocuments = mDB.getAbnormalDocuments();
    			final JSONArray abnormalPatients = mDB.getAbnormalPatients();
    			abnormal.put("abnormal_docsets", abnormalDocsets);
    			abnormal.put("abnormal_documents", abnormalDocuments);
    			abnormal.put("abnormal_patients", abnormalPatients);
                container.put("abnormal", abnormal);
            } catch (JSONException e) {
            	e.printStackTrace();
            }

            container.put("android_id", MySyncManager.getAndroidId());
            // The build and database version codes are fixed numbers written as strings, not read
            // from the package or from DBManager.
            container.put("version_code_build", String.valueOf(37));
            container.put("version_code_db", String.valueOf(2));
            // outer log container, parent of sync info
            log = new JSONObject();
            log.put("log", container);
        }
		
		return (log == null) ? "{}" : log.toString(2);
	}
	
	
}
