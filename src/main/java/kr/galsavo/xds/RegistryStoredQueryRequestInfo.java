/*
 * Holds one stored query for a registry request. Each query* method builds a new query of its
 * kind, stores it as the current query and returns it for the caller to fill in. getQuery then
 * hands back that same object. Only the most recent choice is kept: choosing another kind drops
 * the earlier query and any parameters set on it.
 */
package kr.galsavo.xds;

public class RegistryStoredQueryRequestInfo extends XDSObjectCommon {

	/**
	 * Typed as XDSQueryType1 so that any of the query kinds below can be stored here.
	 */
	protected XDSQueryType1 query;
	
	public RegistryStoredQueryRequestInfo() {
		this.clear();
	}
	
	public void clear() {
		// The constructor also calls this, so a new request has no query.
		this.query = null;
	}
	/**
	 * Returns the stored object itself, so parameters set on it after this call still take effect
	 * in the request.
	 */
	public XDSQueryType1 getQuery() {
		return this.query;
	}
	
	/**
	 * The local variable shadows the field; the assignment to this.query is what makes this the
	 * current query.
	 */
	public XDSQueryFindDocuments queryFindDocuments() {
		XDSQueryFindDocuments query = new XDSQueryFindDocuments();
		this.query = query;
		return query;
	}
	public XDSQueryFindSubmissionSets queryFindSubmissionSets() {
		XDSQueryFindSubmissionSets query = new XDSQueryFindSubmissionSets();
		this.query = query;
		return query;
	}
	public XDSQueryFindFolders queryFindFolders() {
		XDSQueryFindFolders query = new XDSQueryFindFolders();
		this.query = query;
		return query;
	}
	
	public XDSQueryGetAll queryGetAll() {
		XDSQueryGetAll query = new XDSQueryGetAll();
		this.query = query;
		return query;
	}
	public XDSQueryGetDocuments queryGetDocuments() {
		XDSQueryGetDocuments query = new XDSQueryGetDocuments();
		this.query = query;
		return query;
	}
	public XDSQueryGetFolders queryGetFolders() {
		XDSQueryGetFolders query = new XDSQueryGetFolders();
		this.query = query;
		return query;
	}
	public XDSQueryGetAssociations queryGetAssociations() {
		XDSQueryGetAssociations query = new XDSQueryGetAssociations();
		this.query = query;
		return query;
	}
	public XDSQueryGetDocumentsAndAssociations queryGetDocumentsAndAssociations() {
		XDSQueryGetDocumentsAndAssociations query = new XDSQueryGetDocumentsAndAssociations();
		this.query = query;
		return query;
	}
	public XDSQueryGetSubmissionSets queryGetSubmissionSets() {
		XDSQueryGetSubmissionSets query = new XDSQueryGetSubmissionSets();
		this.query = query;
		return query;
	}
	public XDSQueryGetSubmissionSetAndContents queryGetSubmissionSetAndContents() {
		XDSQueryGetSubmissionSetAndContents query = new XDSQueryGetSubmissionSetAndContents();
		this.query = query;
		return query;
	}
	public XDSQueryGetFoldersAndContents queryGetFoldersAndContents() {
		XDSQueryGetFoldersAndContents query = new XDSQueryGetFoldersAndContents();
		this.query = query;
		return query;
	}
	public XDSQueryGetFoldersForDocument queryGetFoldersForDocument() {
		XDSQueryGetFoldersForDocument query = new XDSQueryGetFoldersForDocument();
		this.query = query;
		return query;
	}
	public XDSQueryGetRelatedDocuments queryGetRelatedDocuments() {
		XDSQueryGetRelatedDocuments query = new XDSQueryGetRelatedDocuments();
		this.query = query;
		return query;
	}

	/**
	 * Follows the same pattern as the other query* methods, for filter-job searches.
	 */
	public XDSQueryFindFilterJobs queryFindFilterJobs() {
		XDSQueryFindFilterJobs query = new XDSQueryFindFilterJobs();
		this.query = query;
		return query;
	}
}
