/*
 * Uses the shared document-set type as is; clear only defers to the parent.
 */
package kr.galsavo.xds;

public class RegisterDocumentSetRequestInfo extends DocumentSetType1 {
	public RegisterDocumentSetRequestInfo() { }
	
	@Override
	public void clear() { super.clear(); }
}
