/*
 * Opens the question-and-answer form for a new or reloaded docset and, once a form result comes
 * back, records the result XML and any image, audio and waveform answer files as local document
 * rows. createQAForm packs the source file, working directory, language, docset UID and patient
 * data into an Intent started for result. saveDocsetLocal expects a Bundle carrying keys such as
 * QuestionSet, DocSetKey, PatientKey, ResultDir, ResultFile and ServiceStartTime, and branches on
 * DocSetKey to update an existing docset or insert a new one. The media helpers share one
 * move-then-insert pattern. Static XML parser and transformer instances are built once when the
 * class loads and are shared by all callers.
 */
package kr.galsavo.m_teresa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import kr.galsavo.m_teresa.MyApp;
import kr.galsavo.m_teresa.QAFormActivity;
import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.common.LanguageSelector;
import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.common.MyKey;
import kr.galsavo.m_teresa.common.Session;
import kr.galsavo.m_teresa.core.MySyncManager;
import kr.galsavo.m_teresa.db.DBManager;
import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.model.Question;
import kr.galsavo.m_teresa.model.QuestionSet;
import kr.galsavo.m_teresa.model.answer.AudioAnswer;
import kr.galsavo.m_teresa.model.answer.ImageAnswer;
import kr.galsavo.m_teresa.model.answer.WaveformAnswer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class DocsetUtil {
	private static final String TAG = DocsetUtil.class.getName();
	/**
	 * These four are shared by every caller. Any of them stays null if its factory threw during
	 * class loading, since those exceptions are only printed.
	 */
	public static DocumentBuilder DocBuilder;
	public static Transformer Transformer;
	public static SAXParserFactory SaxParserFactory;
	public static SAXParser SaxParser;

	static {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		try {
			DocBuilder = docBuilderFactory.newDocumentBuilder();
			Transformer = transformerFactory.newTransformer();
			// Output is indented by four spaces per level, set through the Apache indent-amount
			// property.
			Transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			Transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}

		try {
			SaxParserFactory = SAXParserFactory.newInstance();
			SaxParser = SaxParserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	//DB Object
	public static DBManager getDb(Activity activity) {
		// Each of these three accessors casts, so the activity must be a MyAppActivity or a
		// ClassCastException is thrown.
		return ((MyAppActivity) activity).getDb();
	}

	public static MySyncManager getSync(Activity activity) {
		return ((MyAppActivity) activity).getSync();
	}

	private static Session getSession(Activity activity) {
		return ((MyAppActivity) activity).getSession();
	}

	/**
	 * readType picks the source: CREATE_FROM_ASSET and CREATE_FROM_FILE choose a template from the
	 * session's docset list, and RELOAD_FROM_FILE reopens a saved file under MyKey.ROOT_PATH. A
	 * negative formType selects the stored default template; otherwise it indexes the docset list
	 * and must lie in range.
	 */
	public static void createQAForm(Activity mActivity, long patient_key, int readType, int formType, long selDocsetKey, String fileLocation, String docsetStatus, ArrayList<String> imageFileLocations, String questionCode) {

		DBManager db = getDb(mActivity);
		getSync(mActivity);
		Session session = getSession(mActivity);
		MyApp app = (MyApp) mActivity.getApplication();
		long signInUserKey = app.getSession(mActivity).getSignInUserKey();
		// These preferences are keyed by the signed-in user, and both DEFAULT_DOCUMENT and
		// DOCUMENT_LANGUAGE_SET are read from them.
		SharedPreferences pref = mActivity.getSharedPreferences(Session.getSessionPreName(signInUserKey), Context.MODE_PRIVATE);

		File workingDir = null;
		Intent data = new Intent(mActivity, QAFormActivity.class);
		// A fresh UID is made for new forms; the reload branch replaces it for statuses A and T.
		String docsetUid = Common.randomUID();
		Log.d(TAG, "createQAForm: new docsetUid=" + docsetUid);

		switch (readType) {
			case QAFormActivity.CREATE_FROM_ASSET:
				workingDir = new File(MyKey.TEMP_DIR_PATH);
				if (formType < 0) {   //formType이 음수이면 기본 문서 사용
					// Falls back to the first docset value when no default was stored. The list
					// must not be empty, or get(0) throws.
					String defaultDocument = pref.getString("DEFAULT_DOCUMENT", session.getDocsetValues().get(0));
					data.putExtra("SourceFilename", defaultDocument);
				} else {
					// Same as get(formType): with values [a.xml, b.xml], formType 1 gives b.xml.
					String sourceFileName = session.getDocsetValues().toArray(new String[session.getDocsetValues().size()])[formType];
					data.putExtra("SourceFilename", sourceFileName);
				}
				break;
			case QAFormActivity.CREATE_FROM_FILE:
				File xmlFile;
				workingDir = new File(MyKey.TEMP_DIR_PATH);
				String xmlFileName;

				if (formType < 0) {   //formType이 음수이면 기본 문서 사용
					String defaultDocument = pref.getString("DEFAULT_DOCUMENT", session.getDocsetValues().get(0));

					// A stored default that is no longer in the session's list is ignored in
					// favour of the first entry.
					if (session.getDocsetValues().contains(defaultDocument)) {
						xmlFileName = defaultDocument;
					} else {
						xmlFileName = session.getDocsetValues().get(0);
					}
				} else {
					xmlFileName = session.getDocsetValues().toArray(new String[session.getDocsetValues().size()])[formType];
				}

				// The chosen value is treated as a path and split: /x/forms/a.xml gives SourceDir
				// /x/forms and SourceFilename a.xml. A value without a directory part makes
				// getParent return null, which File's constructor rejects.
				xmlFile = new File(xmlFileName);
				data.putExtra("SourceDir", new File(xmlFile.getParent()));
				data.putExtra("SourceFilename", xmlFile.getName());
				break;
			case QAFormActivity.RELOAD_FROM_FILE:
				// fileLocation is appended directly to ROOT_PATH with no separator added. The
				// form's results go into the saved file's own directory.
				File file = new File(MyKey.ROOT_PATH + fileLocation);
				workingDir = new File(file.getParent());
				data.putExtra("DocSetKey", selDocsetKey);
				data.putExtra("SourceFilename", file.getName());

				// Completed (A) and temporarily saved (T) docsets reopen in edit mode with their
				// stored UID, so a re-save keeps the same docset identity. Other statuses keep the
				// fresh random UID and get no EditMode.
				if ("A".equals(docsetStatus)) { //작성 완료된 문서 수정
					data.putExtra("EditMode", true);

					docsetUid = getDb(mActivity).getDocsetUid(selDocsetKey);
					Log.d(TAG, "createQAForm: EditMode (Status A)DocsetUID=" + docsetUid);
				} else if ("T".equals(docsetStatus)) {  //임의저장 문서 수정
					data.putExtra("EditMode", true);

					docsetUid = getDb(mActivity).getDocsetUid(selDocsetKey);
					Log.d(TAG, "createQAForm: EditMode (Status T)DocsetUID=" + docsetUid);
				}
				break;
			// An unknown readType leaves workingDir null, so ResultDir is sent as null.
			default:
				break;
		}

		// Falls back to the current UI language when no document language was saved.
		String lang = pref.getString("DOCUMENT_LANGUAGE_SET", LanguageSelector.getCurrentLanguage());

		data.putExtra("DisplayLang", lang);
		data.putExtra("DocSetUid", docsetUid);
		data.putExtra("ResultDir", workingDir);
		data.putExtra("ActionMode", readType);

		//Put QuestionSetFileList and PatientInformation
		if (patient_key > 0) {
			JSONObject patientObj = getDb(mActivity).getPatientLocal(patient_key);

			// The photo is stripped so the serialized patient JSON carried in the Intent stays
			// small.
			if (patientObj.has("patient_photo")) {
				patientObj.remove("patient_photo");
			}

			// Each row's location_path is relative and is turned into an absolute path under
			// ROOT_PATH.
			Cursor cursor = db.getQuestionSetList(patient_key, null, null);
			List<String> questionSetFiles = new ArrayList<>();

			while (cursor.moveToNext()) {
				String location = cursor.getString(cursor.getColumnIndex("location_path"));

				questionSetFiles.add(MyKey.ROOT_PATH + location);
			}

			// The cursor is closed here, since nothing else holds it.
			cursor.close();

			data.putExtra("QuestionSetFiles", questionSetFiles.toArray(new String[questionSetFiles.size()]));
			data.putExtra("PatientKey", patientObj.toString());
		}

		// The start time is stamped when the form is launched; saveDocsetLocal pairs it with an
		// end time taken at save.
		data.putExtra("ServiceStartTime", DateUtil.getTodayUTC());
		data.putStringArrayListExtra("image_file_locations", imageFileLocations);
		data.putExtra("QuestionCode", questionCode);

		// Results arrive in the caller's onActivityResult under REQUESTCODE_QAFORM_ACTIVITY.
		mActivity.startActivityForResult(data, MyKey.REQUESTCODE_QAFORM_ACTIVITY);
	}

	/**
	 * Variant without image files or a question code; both extras are sent as null.
	 */
	public static void createQAForm(Activity mActivity, long patient_key, int readType, int formType, long selDocsetKey, String fileLocation, String docsetStatus) {
		createQAForm(mActivity, patient_key, readType, formType, selDocsetKey, fileLocation, docsetStatus, null, null);
	}

	/**
	 * Supplies a fixed default class code for the saved document rows.
	 */
	public static String saveDocsetLocal(Activity mActivity, Bundle extras, int resultCode) {
		//기본 class_code 사용
		return saveDocsetLocal(mActivity, extras, resultCode, "1.2.410.200055.140.3.1^^ISO");
	}

	/**
	 * Returns a summary string for logging, and writes nothing when extras hold no QuestionSet. A
	 * DocSetKey above zero updates an existing docset, zero inserts a new one, and a negative key
	 * only logs an error.
	 */
	public static String saveDocsetLocal(Activity mActivity, Bundle extras, int resultCode, String class_code) {
		DBManager db = getDb(mActivity);
		Session session = getSession(mActivity);
		QuestionSet questionSet = (QuestionSet) extras.getSerializable("QuestionSet");
		String message;

		if (questionSet == null) {
			message = "saveDocsetLocal: Edit - questionSet is null";
		} else {
			String docsetUid = questionSet.getDocSetUid();
			// getLong yields 0 when the key is absent, which selects the new-docset branch.
			long docsetKey = extras.getLong("DocSetKey");
			long patient_key = 0;

			// If PatientKey is not valid JSON or lacks patient_key, the stack trace is printed and
			// patient_key stays 0.
			try {
				JSONObject patientInfo = new JSONObject(extras.getString("PatientKey"));
				patient_key = patientInfo.getLong("patient_key");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			File workingDir = (File) extras.getSerializable("ResultDir");
			File resultFile = (File) extras.getSerializable("ResultFile");

			// ResultFile must be present, since its path goes into the message. The completed flag
			// is reduced to 1 or 0.
			message = String.format("questions=%d, completed=%d, path=%s docsetUid=%s"
					, questionSet.getQuestionCount()
					, (questionSet.isCompleted() == 1) ? 1 : 0
					, resultFile.getAbsolutePath(), docsetUid);

			//DocsetFirstValue Setting
			String comments;
			// Key values in the current UI language become the docset comments, one per line. An
			// empty list stores null instead of an empty string.
			List<String> commentsList = questionSet.getKeyValueList(LanguageSelector.getCurrentLanguage());

			if (commentsList.size() > 0) {
				comments = TextUtils.join("\n", commentsList);
			} else {
				comments = null;
			}

			//문서 언어 불러오기
			SharedPreferences pref = mActivity.getSharedPreferences(Session.getSettingPreName(session.getSignInUserKey()), Context.MODE_PRIVATE);
			// This reads the settings preference file, not the session file that createQAForm
			// reads.
			String lang = pref.getString("DOCUMENT_LANGUAGE_SET", LanguageSelector.getCurrentLanguage());
			String service_start_dttm = extras.getString("ServiceStartTime");
			String service_end_dttm = DateUtil.getTodayUTC();
			String userEmail = getSession(mActivity).getSignInUserEmail();
			String userName = getSession(mActivity).getSignInUserName();
			String docset_status;

			// COMPLETED maps to A and PARTIAL to T, the same statuses createQAForm reopens in edit
			// mode. Any other result code saves with status D.
			switch (resultCode) {
				case QAFormActivity.COMPLETED:
					docset_status = "A";
					break;
				case QAFormActivity.PARTIAL:
					docset_status = "T";
					break;
				default:
					docset_status = "D";
					break;
			}


			if (docsetKey > 0) { //Edit
				String relatedUid = null;
				String relationType = null;

				// In edit mode the relation extras are copied onto the new document row. Otherwise
				// a completed form first updates the docset status, and deleteDocumentLocal is
				// called for the docset before the replacement row is inserted.
				if (extras.containsKey("EditMode")) { // Original 문서의 Related를 New 문서에 동일하게 저장함.
					relatedUid = extras.getString("RelatedUid");
					relationType = extras.getString("RelationType");
				} else { //EditMode가 아닌 경우: 완료 시 상태 갱신 후 기존 문서 삭제
					if (resultCode == QAFormActivity.COMPLETED) {
						db.updateLocalDocsetStatus(docsetKey, docset_status);
					}

					db.deleteDocumentLocal(docsetKey);
				}


				// The result XML is registered where it lies; in this branch it is not moved.
				String xmlLocationPath = FileUtil.getLocationPath(resultFile);

				//Document Local 등록
				db.createDocumentLocal(patient_key, docsetKey, questionSet.getUniqueId(), class_code, docset_status
						, resultFile.getName(), service_start_dttm, service_end_dttm, lang, questionSet.getTemplateId()
						, FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(xmlLocationPath)), xmlLocationPath, resultFile.length()
						, relatedUid, relationType, session.getSignInUserEmail(), session.getSignInUserName());

				//이미지, 오디오, 파형 파일 DB 저장
				for (Question q : questionSet.getQuestionList()) {
					// isEditMode true with a null targetDir leaves media files in the working
					// directory and inserts only document UIDs not already stored for this docset,
					// so re-saving does not duplicate rows.
					for (Answer a : q.getAnswerList()) {
						if (a instanceof ImageAnswer) {
							createImageDocumentLocal(true, db, workingDir, null, docsetKey, patient_key,
									service_start_dttm, service_end_dttm, userEmail, userName, (ImageAnswer) a);
						} else if (a instanceof AudioAnswer) {
							createAudioDocumentLocal(true, db, workingDir, null, docsetKey, patient_key,
									service_start_dttm, service_end_dttm, userEmail, userName, (AudioAnswer) a);
						} else if (a instanceof WaveformAnswer) {
							createWaveformDocumentLocal(true, db, workingDir, null, docsetKey, patient_key,
									service_start_dttm, service_end_dttm, userEmail, userName, (WaveformAnswer) a);
						}
					}
				}

				Log.d(TAG, "saveDocsetLocal: Edit - " + message);
				// The prefix marks the edit path in the returned message.
				message = "Edit : " + message;
			} else if (docsetKey == 0) { //New
				//Docset_Local INSERT
				docsetKey = db.createDocsetLocal(session.getvGroupKey(), patient_key, questionSet.getTitle(), docset_status, docsetUid, comments, class_code);
				Log.d(TAG, "For Image Answer - New Docset Created: " + docsetUid);

				// The key returned by createDocsetLocal replaces the 0 from extras and also
				// determines the docset's storage directory.
				File targetDir = FileUtil.getDirectoryFromRemoteDocument(docsetKey);
				// The mkdirs result is not checked; a failed move below is handled by keeping the
				// file in place.
				targetDir.mkdirs();

				File newXMLFile = new File(targetDir, resultFile.getName());
				// If the move fails, the XML stays at its original path and that path is recorded
				// instead.
				if (!resultFile.renameTo(newXMLFile)) {
					Log.e(TAG, "saveDocsetLocal: move failed - " + resultFile.getAbsolutePath());
					newXMLFile = resultFile;
				}
				// Rebuilt so the message reports the file's final location.
				message = String.format("questions=%d, completed=%d, path=%s, docsetUid=%s"
						, questionSet.getQuestionCount()
						, (questionSet.isCompleted() == 1) ? 1 : 0
						, newXMLFile.getAbsolutePath(), docsetUid);

				String xmlLocationPath = FileUtil.getLocationPath(newXMLFile);

				//Document Local 등록
				db.createDocumentLocal(patient_key, docsetKey, questionSet.getUniqueId(), class_code, docset_status
						, newXMLFile.getName(), service_start_dttm, service_end_dttm, lang, questionSet.getTemplateId()
						, FileUtil.getMimeTypeFromExtension(FileUtil.getExtensionFromFilePath(xmlLocationPath)), xmlLocationPath, newXMLFile.length(), null, null, session.getSignInUserEmail(), session.getSignInUserName());

				//이미지, 오디오, 파형 파일 DB 저장
				for (Question q : questionSet.getQuestionList()) {
					// With isEditMode false, each media file is moved from the working directory
					// into targetDir and always inserted; a file that fails to move gets no row.
					for (Answer a : q.getAnswerList()) {
						if (a instanceof ImageAnswer) {
							createImageDocumentLocal(false, db, workingDir, targetDir, docsetKey, patient_key,
									service_start_dttm, service_end_dttm, userEmail, userName, (ImageAnswer) a);
						} else if (a instanceof AudioAnswer) {
							createAudioDocumentLocal(false, db, workingDir, targetDir, docsetKey, patient_key,
									service_start_dttm, service_end_dttm, userEmail, userName, (AudioAnswer) a);
						} else if (a instanceof WaveformAnswer) {
							createWaveformDocumentLocal(false, db, workingDir, targetDir, docsetKey, patient_key,
									service_start_dttm, service_end_dttm, userEmail, userName, (WaveformAnswer) a);
						}
					}
				}

				Log.d(TAG, "saveDocsetLocal: Create - " + message);
			} else {
				// A negative DocSetKey saves nothing.
				Log.d(TAG, "saveDocsetLocal: Error - " + message);
			}

		}

		return message;
	}

	// random ID generate
	public static String getRandomID(String prefix) {
		int num = new Random().nextInt(10000);
		String name = prefix + num;

		return name;
	}

	/**
	 * Maps sync codes 0, 1, 2, 3, 5 and -1 to localized labels; any other code, such as 4, returns
	 * an empty string.
	 */
	public static String getSyncStatusString(Context context, int syncStatus) {
		String syncStatusString = "";

		switch (syncStatus) {
			case 2:
				syncStatusString = context.getResources().getString(R.string.received);
				break;

			case 1:
				syncStatusString = context.getResources().getString(R.string.sent);
				break;

			case 3:
				syncStatusString = context.getResources().getString(R.string.sending);
				break;

			case 5:
				syncStatusString = context.getResources().getString(R.string.updated);
				break;

			case -1:
				syncStatusString = context.getResources().getString(R.string.sending_error);
				break;

			case 0:
				syncStatusString = context.getResources().getString(R.string.none);
				break;
		}

		return syncStatusString;
	}

	/**
	 * Registers one row per image value. With isEditMode and no targetDir, each file is used in
	 * place; otherwise it is renamed from workingDir into targetDir and skipped if that fails.
	 * Outside edit mode a row is always inserted; in edit mode only for UIDs the docset does not
	 * yet hold.
	 */
	private static void createImageDocumentLocal(boolean isEditMode, DBManager db, File workingDir, File targetDir, long docsetKey,
	                                             long patient_key, String service_start_dttm, String service_end_dttm,
	                                             String userEmail, String userName, ImageAnswer answer) {
		for (int i = 0; i < answer.getValueCount(); i++) {
			File newImageFile;

			if (isEditMode && targetDir == null) {
				newImageFile = new File(workingDir, answer.getImageFilename(i));
			} else {
				newImageFile = new File(targetDir, answer.getImageFilename(i));

				if (!new File(workingDir, answer.getImageFilename(i)).renameTo(newImageFile)){
					continue;
				}
			}

			String locationPath = FileUtil.getLocationPath(newImageFile);
			String mime_type = answer.getMimeType(i);
			// The document UID comes from getImageFile, while the on-disk name comes from
			// getImageFilename.
			String document_uid = answer.getImageFile(i);

			if (!isEditMode || db.documentUidNotExist(docsetKey, document_uid)) {
				// Media rows get status A and no class code, name, language or template id,
				// whatever the docset's own status.
				db.createDocumentLocal(patient_key, docsetKey, document_uid
						, null, "A", null
						, service_start_dttm, service_end_dttm, null, null
						, mime_type, locationPath, newImageFile.length()
						, null, null, userEmail, userName);
			}
		}
	}

	/**
	 * Applies the same move-then-insert rules as the image helper, here to audio values.
	 */
	private static void createAudioDocumentLocal(boolean isEditMode, DBManager db, File workingDir, File targetDir, long docsetKey,
	                                             long patient_key, String service_start_dttm, String service_end_dttm,
	                                             String userEmail, String userName, AudioAnswer answer) {
		for (int i = 0; i < answer.getValueCount(); i++) {
			File newAudioFile;

			if (isEditMode && targetDir == null) {
				newAudioFile = new File(workingDir, answer.getAudioFilename(i));
			} else {
				newAudioFile = new File(targetDir, answer.getAudioFilename(i));

				if (!new File(workingDir, answer.getAudioFilename(i)).renameTo(newAudioFile)){
					continue;
				}
			}

			String locationPath = FileUtil.getLocationPath(newAudioFile);
			String mime_type = answer.getMimeType(i);
			String document_uid = answer.getAudioFile(i);

			if (!isEditMode || db.documentUidNotExist(docsetKey, document_uid)) {
				db.createDocumentLocal(patient_key, docsetKey, document_uid
						, null, "A", null
						, service_start_dttm, service_end_dttm, null, null
						, mime_type, locationPath, newAudioFile.length()
						, null, null, userEmail, userName);
			}
		}
	}

	/**
	 * Applies the same rules again to waveform values.
	 */
	private static void createWaveformDocumentLocal(boolean isEditMode, DBManager db, File workingDir, File targetDir, long docsetKey,
	                                                long patient_key, String service_start_dttm, String service_end_dttm,
	                                                String userEmail, String userName, WaveformAnswer answer) {
		for (int i = 0; i < answer.getValueCount(); i++) {
			File newWaveformFile;

			if (isEditMode && targetDir == null) {
				newWaveformFile = new File(workingDir, answer.getWaveformFilename(i));
			} else {
				newWaveformFile = new File(targetDir, answer.getWaveformFilename(i));

				if (!new File(workingDir, answer.getWaveformFilename(i)).renameTo(newWaveformFile)){
					continue;
				}
			}

			String locationPath = FileUtil.getLocationPath(newWaveformFile);
			String mime_type = answer.getMimeType(i);
			String document_uid = answer.getWaveformFile(i);

			if (!isEditMode || db.documentUidNotExist(docsetKey, document_uid)) {
				db.createDocumentLocal(patient_key, docsetKey, document_uid
						, null, "A", null
						, service_start_dttm, service_end_dttm, null, null
						, mime_type, locationPath, newWaveformFile.length()
						, null, null, userEmail, userName);
			}
		}
	}
}
