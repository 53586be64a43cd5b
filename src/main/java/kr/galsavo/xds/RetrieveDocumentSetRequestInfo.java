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
	 * response per request, in request order, added before that request's file is loaded. The
	 * status is set to Success and the method returns true whatever each load returns.
	 */
	public boolean loadDocumentSet(XDSDatabase database, RetrieveDocumentSetResponseInfo rspInfo) {
		Connection conn = database.open();
		for (XDSDocumentRequest documentRequest: this.documentRequestList) {
			XDSDocumentResponse documentResponse = rspInfo.addDocumentResponse(documentRequest.repositoryUniqueId, documentRequest.documentUniqueId);
			database.loadDocumentFile(conn, documentResponse);
		}
		database.close(conn);

		rspInfo.status = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
		return true;
	}
}
