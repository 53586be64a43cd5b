/*
 * Models a submission set: its own metadata plus three lists of HasMember associations from the
 * set to original documents, to referenced existing documents and to folders. Associations are
 * built with the add methods, or pulled out of a shared list by relocateAssociations, which files
 * each one by its SubmissionSetStatus slot. exportTo writes the set's JSON into the dossier's
 * submissionSet array, then lets each held association export itself. importFrom restores the
 * metadata but not the associations, so the lists stay empty until relocateAssociations runs on
 * the imported association list, after objectId has been restored.
 */
package kr.galsavo.xds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDSSubmissionSet extends XDSObjectCommon
{
    /**
     * The constructor sets this to a fresh id and validateUUID remaps it; clear, importFrom and
     * exportJSON leave it alone.
     */
    public String                 classificationNodeId;
    public Author                 author;
    public String                 comments;
    public Code                   contentTypeCode;
    public String                 homeCommunityId;
    public HL7V2CX                patientId;
    public ExternalId             sourceId;
    /**
     * Null until a caller sets it or exportJSON fills it with the current time.
     */
    public Date                   submissionTime;
    public String                 title;
    public ExternalId             uniqueId;
    /**
     * clear and importFrom reset this to null, and exportJSON does not write it.
     */
    public Date                   creationTime;
    public List<XDSAssociation>   associationList_OriginalDocument;
    public List<XDSAssociation>   associationList_ExistingDocument;
    public List<XDSAssociation>   associationList_Folder;

    /**
     * Each nested metadata object gets its own fixed urn:uuid string here, and patientId, sourceId
     * and uniqueId also get a label naming their field.
     */
    public XDSSubmissionSet(String entryUUID)
    {
        super(entryUUID);

        classificationNodeId = getNewObjectId();
        author = new Author("urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d");
        comments = XDSSubmissionSet.EmptyString;
        contentTypeCode = new Code("urn:uuid:aa543740-bdda-424e-8c96-df4873be8500");
        homeCommunityId = XDSSubmissionSet.EmptyString;
        patientId = new HL7V2CX("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446",
            "XDSSubmissionSet.patientId");
        sourceId = new ExternalId("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832",
            "XDSSubmissionSet.sourceId");
        submissionTime = null;
        title = XDSSubmissionSet.EmptyString;
        uniqueId = new ExternalId("urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8",
            "XDSSubmissionSet.uniqueId");
        creationTime = null;
        associationList_OriginalDocument = new ArrayList<XDSAssociation>();
        associationList_ExistingDocument = new ArrayList<XDSAssociation>();
        associationList_Folder = new ArrayList<XDSAssociation>();
    }

    /**
     * Resets the metadata and empties all three association lists but keeps objectId and
     * classificationNodeId, so the set keeps its identity until importFrom overwrites objectId.
     */
    public void clear()
    {
        author.clear();
        comments = EmptyString;
        contentTypeCode.clear();
        homeCommunityId = EmptyString;
        patientId.clear();
        sourceId.clear();
        submissionTime = null;
        title = EmptyString;
        uniqueId.clear();
        creationTime = null;

        associationList_OriginalDocument.clear();
        associationList_ExistingDocument.clear();
        associationList_Folder.clear();
    }

    /**
     * Links this set, as source, to the document, as target, and marks the link Original, the
     * status relocateAssociations uses to file it back into the same list.
     */
    public XDSAssociation addOriginalDocument(String documentUUID)
    {
        XDSAssociation association = new XDSAssociation(
            objectId, documentUUID, "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
        association.slotName = "SubmissionSetStatus";
        association.slotValue = "Original";
        associationList_OriginalDocument.add(association);
        return (association);
    }

    /**
     * Same as addOriginalDocument, except that the link is marked Reference, which makes
     * relocateAssociations route it to the existing-document list.
     */
    public XDSAssociation addExistingDocument(String documentUUID)
    {
        XDSAssociation association = new XDSAssociation(
            objectId, documentUUID, "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
        association.slotName = "SubmissionSetStatus";
        association.slotValue = "Reference";
        associationList_ExistingDocument.add(association);
        return (association);
    }

    /**
     * Unlike the two document adders it sets no slot; in relocateAssociations any HasMember
     * association from this set that is neither Original nor Reference goes to the folder list.
     */
    public XDSAssociation addFolder(String associationUUID)
    {
        XDSAssociation association = new XDSAssociation(
            objectId, associationUUID, "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
        associationList_Folder.add(association);
        return (association);
    }

    /**
     * Returns false if the base id fails validation, before any nested id is changed. Otherwise it
     * remaps classificationNodeId through the validator, passes the validator to each nested
     * object and association while ignoring their results, and returns true.
     */
    public boolean validateUUID(UUIDValidator uuidValidator)
    {
        if (!super.validateUUID(uuidValidator)) return (false);
        classificationNodeId = uuidValidator.getValidatedUUID(classificationNodeId);
        author.validateUUID(uuidValidator);
        contentTypeCode.validateUUID(uuidValidator);
        patientId.validateUUID(uuidValidator);
        sourceId.validateUUID(uuidValidator);
        uniqueId.validateUUID(uuidValidator);

        for (XDSAssociation association: associationList_OriginalDocument)
            association.validateUUID(uuidValidator);

        for (XDSAssociation association: associationList_ExistingDocument)
            association.validateUUID(uuidValidator);

        for (XDSAssociation association: associationList_Folder)
            association.validateUUID(uuidValidator);

        return (true);
    }

    /**
     * Returns false only for a null list; otherwise it scans every entry and returns true even
     * when nothing matched.
     */
    public boolean relocateAssociations(List<XDSAssociation> associationList)
    {
        if (associationList == null) return (false);

        // moves this set's HasMember associations out of the given list
        Iterator<XDSAssociation> iterator = associationList.iterator();
        while (iterator.hasNext())
        {
            XDSAssociation association = iterator.next();
            // Only associations whose source is this set and whose type is HasMember are taken;
            // all others stay in the caller's list.
            if (!association.sourceUUID.equals(objectId)) continue;
            if (!association.associationType.equals("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")) continue;

            // Original goes to the original-document list and Reference to the existing-document
            // list; any other HasMember from this set, such as one made by addFolder, goes to the
            // folder list.
            if (association.slotName.equals("SubmissionSetStatus") &&
                association.slotValue.equals("Original"))
            {
                associationList_OriginalDocument.add(association);
            }
            else if (association.slotName.equals("SubmissionSetStatus") &&
                association.slotValue.equals("Reference"))
            {
                associationList_ExistingDocument.add(association);
            }
            else
            {
                associationList_Folder.add(association);
            }

            // Removing through the iterator avoids a ConcurrentModificationException and leaves
            // each moved association only in this set's list.
            iterator.remove();
        }

        return (true);
    }

    /**
     * Returns false for a null dossier. Otherwise it appends this set's JSON to the dossier's
     * submissionSet array, then has each association add itself to the same dossier: originals
     * first, then references, then folders.
     */
    public boolean exportTo(JSONObject documentDossier)
    {
        if (documentDossier == null) return (false);

        JSONArray jsonSubmissionSetArray = addJSONArray(
            documentDossier, "submissionSet");
        addJSONObject(jsonSubmissionSetArray, exportJSON());

        for (XDSAssociation association: associationList_OriginalDocument)
            association.exportTo(documentDossier);

        for (XDSAssociation association: associationList_ExistingDocument)
            association.exportTo(documentDossier);

        for (XDSAssociation association: associationList_Folder)
            association.exportTo(documentDossier);

        return (true);
    }

    /**
     * entryUUID, author, contentTypeCode, patientId, sourceID, submissionTime and uniqueId are
     * always written, while comments, homeCommunityId and title are left out when empty.
     */
    public JSONObject exportJSON()
    {
        JSONObject jsonSubmissionSet = new JSONObject();

        addJSONString(jsonSubmissionSet, "entryUUID", objectId);
        addJSONObject(jsonSubmissionSet, "author", author.exportJSON());

        if (!comments.isEmpty())
        {
            addJSONString(jsonSubmissionSet, "comments", comments);
        }

        addJSONObject(jsonSubmissionSet, "contentTypeCode", contentTypeCode.exportJSON());

        if (!homeCommunityId.isEmpty())
        {
            addJSONString(jsonSubmissionSet, "homeCommunityId", homeCommunityId.toString());
        }

        addJSONString(jsonSubmissionSet, "patientId", patientId.toString());
        // The key is spelled sourceID here and in importFrom, so the two must change together.
        addJSONString(jsonSubmissionSet, "sourceID", sourceId.id);

        // The current time is stored in the field and not just in the output, so later exports of
        // this object keep the same submission time.
        if (submissionTime == null)
            submissionTime = Calendar.getInstance().getTime();
        addJSONString(jsonSubmissionSet, "submissionTime",
            DateToString(submissionTime));

        if (!title.isEmpty())
        {
            addJSONString(jsonSubmissionSet, "title", title);
        }

        addJSONString(jsonSubmissionSet, "uniqueId", uniqueId.id);
        return (jsonSubmissionSet);
    }

    /**
     * Returns false for a null object. Otherwise it clears first, which also drops any held
     * associations, then reads each metadata field, with entryUUID becoming objectId. creationTime
     * is not read, so it stays null.
     */
    public boolean importFrom(JSONObject jsonSubmissionSet)
    {
        if (jsonSubmissionSet == null) return (false);

        clear();

        objectId = getJSONString(jsonSubmissionSet, "entryUUID");
        author.importFrom((JSONObject)getJSONObject(jsonSubmissionSet, "author"));
        comments = getJSONString(jsonSubmissionSet, "comments");
        contentTypeCode.importFrom((JSONObject)getJSONObject(jsonSubmissionSet, "contentTypeCode"));
        homeCommunityId = getJSONString(jsonSubmissionSet, "homeCommunityId");
        patientId.fromString(getJSONString(jsonSubmissionSet, "patientId"));
        sourceId.fromString(getJSONString(jsonSubmissionSet, "sourceID"));
        submissionTime = StringToDate(getJSONString(jsonSubmissionSet, "submissionTime"));
        title = getJSONString(jsonSubmissionSet, "title");
        uniqueId.fromString(getJSONString(jsonSubmissionSet, "uniqueId"));

        return (true);
    }
}
