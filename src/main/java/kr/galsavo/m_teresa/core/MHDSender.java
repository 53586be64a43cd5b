/*
 * Uploads one document to the server as an IHE MHD PutDocumentDossier request. It builds a dossier
 * with one submission set and one document entry from the arguments, exports it to JSON, and posts
 * that JSON together with the file as a multipart body to the DocumentDossier endpoint, with the
 * patient id in the query. The request runs through MyRequestAsyncTask with the given access
 * token, so the callback gets the parsed response and status. That task drops the request if the
 * token is empty or its JWT has expired.
 */
package kr.galsavo.m_teresa.core;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Date;

import kr.galsavo.m_teresa.utils.StringUtil;
import kr.galsavo.mhd.PutDocumentDossierInfo;
import kr.galsavo.xds.XDSDocumentEntry;
import kr.galsavo.xds.XDSObjectCommon;
import kr.galsavo.xds.XDSSubmissionSet;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class MHDSender {

    private static final String TAG = MHDSender.class.getCanonicalName();

    public static final int DOCSET_TYPE = 0;

    @SuppressLint("DefaultLocale")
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
        Date patientBirthDttm,
        String groupId,
        String groupIdType,
        int type,
        MyRequestAsyncTask.Callback callback,
        String classCode,
        String documentStatus,
        String languageCode,
        String typeCode,
        String mime_type,
        String docset_comments,
        Date docsetCreatedDttm,
        Date documentCreatedDttm,
        String relatedDocumentUid,
        String accessToken)
    {
        // MHD metadata
        PutDocumentDossierInfo reqInfo = XDSObjectCommon.irmObjectFactory.createPutDocumentDossierInfo();

        XDSSubmissionSet submissionSet = reqInfo.addSubmissionSet("SubmissionSet_01");
        submissionSet.contentTypeCode.set(docsetClassUid, groupIdType, "");
        submissionSet.sourceId.id = sourceUid;
        submissionSet.uniqueId.id = docsetUid;
        submissionSet.title = docsetTitle;
        // The submission set and the document entry get the same patient id from patientIdValue,
        // groupId and groupIdType.
        submissionSet.patientId.setId(patientIdValue, groupId, groupIdType);
        submissionSet.comments = docset_comments;
        submissionSet.creationTime = docsetCreatedDttm;

        XDSDocumentEntry documentEntry = reqInfo.addDocumentEntry("Document_01");
        documentEntry.loadFile(document);
        documentEntry.uniqueId.id = documentUid;
        // The entry title is the file name, while the submission set carries docsetTitle.
        documentEntry.title = document.getName();
        documentEntry.patientId.setId(patientIdValue, groupId, groupIdType);
        documentEntry.patientName = patientName;
        documentEntry.patientSex = patientSex;
        documentEntry.patientBirthDate = patientBirthDttm;
        // Class and type codes arrive as strings and StringUtil.codeFromString turns them into
        // code objects.
        documentEntry.classCode = StringUtil.codeFromString(classCode);
        documentEntry.languageCodeString = languageCode;
        documentEntry.typeCode = StringUtil.codeFromString(typeCode);
        documentEntry.mimeType = mime_type;
        documentEntry.creationTime = documentCreatedDttm;
        // Only a non-empty relatedDocumentUid makes this entry replace an earlier document,
        // identified by the fixed urn prefix joined to that uid.
        if (!TextUtils.isEmpty(relatedDocumentUid)) {
            documentEntry.replace("urn:uuid:f4cbd333-5da3-4083-b2e7-117a256ff3e2:" + relatedDocumentUid, null);
        }
        // Links the entry to the submission set by its objectId, so this must come after the entry
        // is created.
        submissionSet.addOriginalDocument(documentEntry.objectId);

        // The patient id string for the URL and the mime type for the file part are read back from
        // the first document entry of the dossier.
        String patientIdhl7 = reqInfo.documentEntryList.get(0).patientId.toString();
        String mimeType = reqInfo.documentEntryList.get(0).mimeType;

        JSONObject documentDossier = reqInfo.exportJSON();

        String metadata = documentDossier.toString();

        // Uri.encode percent-encodes the patient id string, so any reserved characters in it stay
        // inside the PatientID query value.
        String url = String.format(
                "%s/XDSServer/mhd/net.ihe/DocumentDossier/?PatientID=%s",
                ServerEndpoint.BASE,
                Uri.encode(patientIdhl7));

        // post request를 생성한다.
        HttpPost postRequest = new HttpPost(url);

        postRequest.addHeader("Content-Disposition", "form-data");

        // Two parts are sent: ihe-mhd-metadata carries the dossier JSON as an in-memory body named
        // PutDocumentDossier.json, and content carries the file with the entry's mime type.
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        // metadata를 첨부한다.
        multipartEntity.addPart("ihe-mhd-metadata", new ByteArrayBody(metadata.getBytes(), "application/json", "PutDocumentDossier.json"));

        // 문서 컨텐츠를 첨부한다.
        multipartEntity.addPart("content", new FileBody(document, document.getName(), mimeType, null));

        postRequest.setEntity(multipartEntity);

        // Only the metadata length is logged, which keeps patient details out of the log.
        Log.d(TAG, "PutDocumentDossier metadata prepared, " + metadata.length() + " chars");

        // 요청을 보낸다.
        new MyRequestAsyncTask(callback, accessToken).execute(new HttpUriRequest[]{postRequest});
    }

}
