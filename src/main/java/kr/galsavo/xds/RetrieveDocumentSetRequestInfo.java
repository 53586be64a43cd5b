package kr.galsavo.xds;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class RetrieveDocumentSetRequestInfo extends XDSObjectCommon {

	public List<XDSDocumentRequest> documentRequestList = new ArrayList<XDSDocumentRequest>();
	
	public RetrieveDocumentSetRequestInfo() { }

	public XDSDocumentRequest addDocumentRequest(String repositoryUniqueId, String documentUniqueId) {
		XDSDocumentRequest documentRequest = new XDSDocumentRequest(repositoryUniqueId, documentUniqueId);
		this.documentRequestList.add(documentRequest);
		return documentRequest;
	}
	
	/**
	 * One connection serves every request and is closed only after the loop. rspInfo gets one
	 * response per request, in request order, added before that request's file is loaded. A
	 * negative load result, as the queries report a failure, makes the status Failure and the
	 * method return false; otherwise the status is Success.
	 */
	public boolean loadDocumentSet(XDSDatabase database, RetrieveDocumentSetResponseInfo rspInfo) {
		boolean loaded = true;
		Connection conn = database.open();
		for (XDSDocumentRequest documentRequest: this.documentRequestList) {
			XDSDocumentResponse documentResponse = rspInfo.addDocumentResponse(documentRequest.repositoryUniqueId, documentRequest.documentUniqueId);
			if (database.loadDocumentFile(conn, documentResponse) < 0)
				loaded = false;
		}
		database.close(conn);

		rspInfo.status = loaded ? "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success"
				: "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
		return loaded;
	}
}
