package kr.galsavo.m_teresa.model.answer;

import kr.galsavo.m_teresa.model.Common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Unit information.
 */
public class Unit extends Common{
    protected String mCode = null;
    protected String mCodingScheme = null;
    protected String mMeaning = null;

    /**
     * Constructor for Unit.
     * @param code Unit's code.
     * @param code_text Unit's codingScheme.
     * @param meaning Unit's meaning.
     */
    public Unit(String code, String code_text, String meaning){
        mCode = code;
        mCodingScheme = code_text;
        mMeaning = meaning;
    }
    /**
     * Return the code value of the unit.
     * @return code string.
     */
    public String getCode(){ return mCode; }
    
    public String getCodingScheme(){ return mCodingScheme; }
    public String getMeaning(){ return mMeaning; }
    
    @Override
    public String toString(){
        return String.format("Unit=%s,%s,%s",getCode(), getCodingScheme(), getMeaning());
    }

    /**
     * Import unit for the answer.
     * @param   element    XML element of Unit node
     * @return  unit       imported unit, or null if the element is not a Unit node
    */
    public static Unit importUnit(Element element) {
        Unit unit;

        // The node name must be exactly "Unit"; anything else yields null rather than a Unit.
        if(!element.getNodeName().equals("Unit")) {
            return null;
        }

        // DOM getAttribute returns an empty string for a missing attribute, so an imported Unit
        // never holds null fields.
        String code         = element.getAttribute("code");
        String codingScheme      = element.getAttribute("codingScheme");
        String meaning      = element.getAttribute("meaning");

        unit = new Unit(code, codingScheme, meaning);

        return unit;
    }

	 /**
     * Export unit of the specific answer.
     * @param   parent         Element which is parent node of Unit node
     * @return  unitElement    Unit Element
     */
    public Element exportUnit(Element parent) {
        Document doc = parent.getOwnerDocument();
        Element unitElement = doc.createElement("Unit");

        unitElement.setAttribute("code", mCode);
        unitElement.setAttribute("codingScheme", mCodingScheme);
        unitElement.setAttribute("meaning", mMeaning);

        parent.appendChild(unitElement);

        return unitElement;
    }

	/**
	 * A Unit carries no answer data, so it always reports invalid, the -1 completion code and no
	 * value.
	 */
	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public int isCompleted() {
		return -1;
	}

	@Override
	public boolean hasValue() {
		return false;
	}

    /**
     * Replaces all three fields together so code, scheme and meaning stay consistent.
     */
    public void setUnit(String code, String codingScheme, String meaning) {
        this.mCode = code;
        this.mCodingScheme = codingScheme;
        this.mMeaning = meaning;
    }
}
