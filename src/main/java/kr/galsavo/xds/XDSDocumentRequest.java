/*
 * Carries the repository id and document id that name one document to fetch, plus a home community
 * id that starts empty; clear empties all three.
 */
package kr.galsavo.xds;

public class XDSDocumentRequest extends XDSObjectCommon {
	public String repositoryUniqueId; 
	public String documentUniqueId;
	public String homeCommunityId;

	public XDSDocumentRequest(String repositoryUniqueId, String documentUniqueId) {
		super();

		this.repositoryUniqueId = repositoryUniqueId;
		this.documentUniqueId = documentUniqueId;
		this.homeCommunityId = EmptyString;
	}
	
	public void clear() {
		repositoryUniqueId = EmptyString;
		documentUniqueId = EmptyString;
		homeCommunityId = EmptyString;
	}
}
