/*
 * Carries the repository id and document id of one returned document, plus a home community id and
 * MIME type that start empty; clear empties all four.
 */
package kr.galsavo.xds;

public class XDSDocumentResponse extends XDSObjectCommon {
	public String repositoryUniqueId;
	public String documentUniqueId;
	public String homeCommunityId;
	public String mimeType;

	public XDSDocumentResponse(String repositoryUniqueId, String documentUniqueId) {
		super();
	
		this.repositoryUniqueId = repositoryUniqueId;
		this.documentUniqueId = documentUniqueId;
		this.homeCommunityId = EmptyString;
		this.mimeType = EmptyString;
	}
	
	public void clear() {
		repositoryUniqueId = EmptyString;
		documentUniqueId = EmptyString;
		homeCommunityId = EmptyString;
		mimeType = EmptyString;
	}
}
