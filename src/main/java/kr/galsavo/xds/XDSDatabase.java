/*
 * Declares the storage operations that the document-set types call. A caller opens a Connection,
 * passes it to each operation, and then commits or rolls back and closes it. loadDocumentSet, for
 * example, opens one connection, loads every document on it and closes it after the loop. Most
 * operations return an int, and loadDocumentSet treats a negative loadDocumentFile result as a
 * failure.
 */
package kr.galsavo.xds;

import java.sql.Connection;

public interface XDSDatabase {	
	Connection open();
	/**
	 * close, commit and rollback report their outcome as a boolean, unlike the int results of the
	 * data operations.
	 */
	boolean close(Connection conn);
	boolean commit(Connection conn);
	boolean rollback(Connection conn);
		
	// document의 파일 컨텐츠를 저장하고, 저장된 파일은 fileSet에 기록한다
	int saveDocumentFile(Connection conn, XDSDocumentEntry document, FileSet fileSet);
	int loadDocumentFile(Connection conn, XDSDocumentResponse documentResponse);
	int createXDSDocument(Connection conn, XDSDocumentEntry document);
	int createXDSDocSet(Connection conn, XDSSubmissionSet docset);
	int createXDSFolder(Connection conn, XDSFolder folder);
	int createXDSAssociation(Connection conn, XDSAssociation association, String refObjectId);
	/**
	 * Each query operation takes its own query type and is handed the DocumentSetType2 to fill,
	 * instead of returning the objects it finds.
	 */
	int getDocuments(Connection conn, XDSQueryGetDocuments query_getDocuments, DocumentSetType2 documentSetType2);
	int getSubmissionSets(Connection conn, XDSQueryGetSubmissionSets query_getSubmissionSets, DocumentSetType2 documentSetType2);
	int getFolders(Connection conn, XDSQueryGetFolders query_getFolders, DocumentSetType2 documentSetType2);
	int getRelatedDocuments(Connection conn, XDSQueryGetRelatedDocuments query_getRelatedDocuments, DocumentSetType2 documentSetType2);
	int getFoldersForDocument(Connection conn, XDSQueryGetFoldersForDocument query_getFoldersForDocument, DocumentSetType2 documentSetType2);
	int getFoldersAndContents(Connection conn, XDSQueryGetFoldersAndContents query_getFolderAndContents, DocumentSetType2 documentSetType2);
	int getSubmissionSetAndContents(Connection conn, XDSQueryGetSubmissionSetAndContents query_getSubmissionSetAndContents, DocumentSetType2 documentSetType2);
	int getDocumentsAndAssociations(Connection conn, XDSQueryGetDocumentsAndAssociations query_getDocumentsAndAssociations, DocumentSetType2 documentSetType2);
	int getAssociations(Connection conn, XDSQueryGetAssociations query_getAssociations, DocumentSetType2 documentSetType2);
	int findFolders(Connection conn, XDSQueryFindFolders query_findFolders, DocumentSetType2 documentSetType2);
	int findSubmissionSets(Connection conn, XDSQueryFindSubmissionSets query_findSubmissionSets, DocumentSetType2 documentSetType2);
	int findDocuments(Connection conn, XDSQueryFindDocuments query_findDocuments, DocumentSetType2 documentSetType2);
	int getAll(Connection conn, XDSQueryGetAll query_getAll, DocumentSetType2 documentSetType2);
	int findFilterJobs(Connection conn, XDSQueryFindFilterJobs query_findFilterJobs, DocumentSetType2 documentSetType2);
	
	/**
	 * A FileSet collects the names of files written by saveDocumentFile. Its delete takes no
	 * arguments, so it acts on the whole recorded set.
	 */
	public interface FileSet {
		void add(String fileName);
		void delete();
	}
	
	/**
	 * Supplies a fresh set for a caller to pass to saveDocumentFile.
	 */
	FileSet createFileSet();
}
