/*
 * Carries one registry error: the code and its context come from the caller, while location and
 * severity start empty for the caller to fill in afterwards.
 */
package kr.galsavo.xds;

public class XDSRegistryError extends XDSObjectCommon
{
    public String   errorCode;
    public String   codeContext;
    public String   location;
    public String   severity;

    public XDSRegistryError(String errorCode, String codeContext)
    {
        this.errorCode = errorCode;
        this.codeContext = codeContext;

        this.location = XDSObjectCommon.EmptyString;
        this.severity = XDSObjectCommon.EmptyString;
    }
}
