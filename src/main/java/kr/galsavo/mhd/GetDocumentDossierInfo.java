/*
 * Declares an empty public class in the mhd package with no members.
 */
package kr.galsavo.mhd;

public class GetDocumentDossierInfo {
}
