/*
 * Has no fields or behaviour, so an instance carries no status or errors.
 */
package kr.galsavo.xds;

public class RegisterDocumentSetResponseInfo {
	public RegisterDocumentSetResponseInfo() { }
}
