/*
 * Carries the registry status string and the errors gathered for a provide-and-register reply.
 */
package kr.galsavo.xds;

import java.util.ArrayList;
import java.util.List;

public class ProvideAndRegisterDocumentSetResponseInfo extends XDSObjectCommon {

	public String status = EmptyString;
	/**
	 * This list is package-private, unlike status. addRegistryError appends to it in call order,
	 * and clear empties it in place.
	 */
	List<XDSRegistryError> registryErrorList = new ArrayList<XDSRegistryError>();
	
	public ProvideAndRegisterDocumentSetResponseInfo() { }

	public void clear() {
		this.status = EmptyString;
		this.registryErrorList.clear();
	}
	public XDSRegistryError addRegistryError(String errorCode, String codeContext) {
		XDSRegistryError registryError = new XDSRegistryError(errorCode, codeContext);
		this.registryErrorList.add(registryError);
		return registryError;
	}
}
