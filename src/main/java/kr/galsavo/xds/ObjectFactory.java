/*
 * Collects constructors for the request and response info types of the document-set operations, so
 * callers get them all through one object instead of naming each class.
 */
package kr.galsavo.xds;

import kr.galsavo.mhd.FindDocumentDossiersInfo;
import kr.galsavo.mhd.GetDocumentDossierInfo;
import kr.galsavo.mhd.GetDocumentInfo;
import kr.galsavo.mhd.PutDocumentDossierInfo;

/**
 * Each create method returns a new instance, and nothing is cached or shared between calls. The
 * last four methods build the dossier info types from kr.galsavo.mhd, so one factory serves both
 * packages.
 */
public class ObjectFactory {

	public ProvideAndRegisterDocumentSetRequestInfo createProvideAndRegisterDocumentSetRequestInfo() {
		return new ProvideAndRegisterDocumentSetRequestInfo();
	}
	/**
	 * The new response starts with an EmptyString status and an empty error list, until
	 * saveDocumentSet fills in the status.
	 */
	public ProvideAndRegisterDocumentSetResponseInfo createProvideAndRegisterDocumentSetResponseInfo() {
		return new ProvideAndRegisterDocumentSetResponseInfo();
	}
	public RetrieveDocumentSetRequestInfo createRetrieveDocumentSetRequestInfo() {
		return new RetrieveDocumentSetRequestInfo();
	}
	public RetrieveDocumentSetResponseInfo createRetrieveDocumentSetResponseInfo() {
		return new RetrieveDocumentSetResponseInfo();
	}
	/**
	 * Returns a bare register request; it uses the parent's document-set behaviour unchanged.
	 */
	public RegisterDocumentSetRequestInfo createRegisterDocumentSetRequestInfo() {
		return new RegisterDocumentSetRequestInfo();
	}
	/**
	 * The register response type has no fields, so the object returned here carries nothing.
	 */
	public RegisterDocumentSetResponseInfo createRegisterDocumentSetResponseInfo() {
		return new RegisterDocumentSetResponseInfo();
	}
	/**
	 * The query is null until one of the request's query* methods chooses one, so getQuery on a
	 * fresh result returns null.
	 */
	public RegistryStoredQueryRequestInfo createRegistryStoredQueryRequestInfo() {
		return new RegistryStoredQueryRequestInfo();
	}
	/**
	 * Status stays EmptyString until buildObjectInfo sets Success or Failure.
	 */
	public RegistryStoredQueryResponseInfo createRegistryStoredQueryResponseInfo() {
		return new RegistryStoredQueryResponseInfo();
	}
	
	public PutDocumentDossierInfo createPutDocumentDossierInfo() {
		return new PutDocumentDossierInfo();
	}
	public GetDocumentDossierInfo createGetDocumentDossierInfo() {
		return new GetDocumentDossierInfo();
	}
	public FindDocumentDossiersInfo createFindDocumentDossiersInfo() {
		return new FindDocumentDossiersInfo();
	}
	public GetDocumentInfo createGetDocumentInfo() {
		return new GetDocumentInfo();
	}
}
