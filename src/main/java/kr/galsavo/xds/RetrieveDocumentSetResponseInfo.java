/*
 * Gathers the reply to a document retrieval: a status, registry errors, and one response for each
 * requested document.
 */
package kr.galsavo.xds;

import java.util.ArrayList;
import java.util.List;

public class RetrieveDocumentSetResponseInfo extends XDSObjectCommon {

	public String status = EmptyString;
	public List<XDSRegistryError> registryErrorList = new ArrayList<XDSRegistryError>();
	public List<XDSDocumentResponse> documentResponseList = new ArrayList<XDSDocumentResponse>();
	
	public RetrieveDocumentSetResponseInfo() { }

	/**
	 * Both lists are emptied in place rather than replaced, so any reference held elsewhere sees
	 * them cleared.
	 */
	public void clear() {
		this.status = EmptyString;
		this.registryErrorList.clear();
		this.documentResponseList.clear();
	}
	
	public XDSRegistryError addRegistryError(String errorCode, String codeContext) {
		XDSRegistryError registryError = new XDSRegistryError(errorCode, codeContext);
		this.registryErrorList.add(registryError);
		return registryError;
	}

	/**
	 * Responses are appended in call order. loadDocumentSet calls this once per request, which
	 * keeps the responses aligned with the requests.
	 */
	public XDSDocumentResponse addDocumentResponse(String repositoryUniqueId, String documentUniqueId) {
		XDSDocumentResponse documentResponse = new XDSDocumentResponse(repositoryUniqueId, documentUniqueId);
		this.documentResponseList.add(documentResponse);
		return documentResponse;
	}
}
