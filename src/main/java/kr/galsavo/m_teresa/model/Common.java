/*
 * Base for question-set model objects, holding the min and max answer counts and helpers shared by
 * subclasses. It parses boolean flags and checks id and number strings with regular expressions,
 * reads and writes lang-keyed Display children and min and max attributes on DOM elements, and
 * collects an element's direct text. randomUID builds a numeric uid from a random UUID. Subclasses
 * supply validity, value presence and the completion state, which checkCompleted in Answer maps to
 * 1, 0 or -1.
 */
package kr.galsavo.m_teresa.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Common implements Serializable {
	/**
	 * 0 leaves the bound off in checkCompleted.
	 */
	protected int mMin = 0;	// 최소 요구 답변횟수
	protected int mMax = 0; // 최대 요구 답변횟수

	/** 에러인 경우*/ protected final int 	INVALIDED   	= -1;
	/** 정상인 경우*/ protected final int 	COMPLETED 		=  1;
	/** 빈 값인 경우*/ protected final int  IS_EMPTY		=  0;

	public abstract boolean isValid();
	public abstract boolean hasValue();
	public abstract int isCompleted();
	
	public int getMin() {
		return mMin;
	}
	public void setMin(int min) {
		this.mMin = min;
	}

	public int getMax() {
		return mMax;
	}
	
	public void setMax(int max)
	{
		this.mMax = max;
	}
	

	/**
	 * Accepts true, yes, on or 1 in any case; null, "" and anything else such as "2" give false.
	 */
	public static boolean checkBoolean(String value)
	{
		return value != null && !value.isEmpty() && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("1"));
	}
	
	/**
	 * Accepts N plus one to four digits with an optional underscore and digits: "N12" and "N12_3"
	 * pass, "N12345" and "n1" fail.
	 */
	public static boolean checkNumID(String id) {
		return !StringUtil.isEmpty(id) ? id.matches("(([N]\\d{1,4})(\\_\\d+)?)") : false;
	}
	
	/**
	 * Only C plus one to four digits, such as "C7"; no suffix is allowed.
	 */
	public static boolean checkCodeID(String id) {
		return !StringUtil.isEmpty(id) ? id.matches("(([C]\\d{1,4}))") : false;
	}
	
	/**
	 * TS plus one to four digits, such as "TS12".
	 */
	public static boolean checkColumnID(String id) {
		return !StringUtil.isEmpty(id) ? id.matches("(((TS)\\d{1,4}))") : false;
	}
	
	/**
	 * Optional sign, digits, optional fraction: "-3.5" and "+2" pass, ".5", "1." and "1e3" fail.
	 */
	public static boolean checkNumber(String number) {
		return !StringUtil.isEmpty(number) ? number.matches("([\\+-]?(\\d+)(\\.\\d+)?)") : false;
	}
	
	
	// 자식 Display 요소들의 lang 별 텍스트를 Import
	protected static void importDisplays(Element parent, Map<String, String> displays)
	{
		NodeList list = parent.getChildNodes();
		// Only direct children are scanned, and a later Display with the same lang overwrites the
		// earlier text in the map.
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)node;
				if(element.getNodeName().equals("Display")) {
					String lang = element.getAttribute("lang");
					String text = element.getTextContent();
					displays.put(lang, text);
				}
			}
		}
	}
	
	// Displays 멤버를 Export
	protected void exportDisplays(Element parent,
			Map<String, String> mDisplays) 
	{
		Iterator<Entry<String, String>> iter = mDisplays.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			
			// Each map entry becomes a Display element created in the parent's own document, in
			// the map's iteration order.
			Element node = parent.getOwnerDocument().createElement("Display");
			node.setAttribute("lang", entry.getKey());
			node.setTextContent(entry.getValue());
			parent.appendChild(node);
		}	
	}
	
	// min, max 에 대하여 Import 
	protected void importCommons(Element element)
	{
		String minStr = element.getAttribute("min");
		// An absent attribute yields an empty string under DOM, so the current value is kept; a
		// non-numeric value throws NumberFormatException.
		if(!minStr.isEmpty())
			mMin = Integer.valueOf(minStr);
		
		String maxStr = element.getAttribute("max");
		if(!maxStr.isEmpty())
			mMax = Integer.valueOf(maxStr);
	}
	
	
	// Commons 멤버 Attribute를 Export
	protected void exportCommons(Element element)
	{
		// Both bounds are always written, 0 included.
		element.setAttribute("min", String.valueOf(mMin));
		element.setAttribute("max", String.valueOf(mMax));
	}
	
	
	// Element 태그의 Text 값 얻기: 자식 중 Text 레벨에서의 값만 얻음
	protected static String getFirstLevelTextContent(Node node) {
		NodeList list = node.getChildNodes();
		StringBuilder textContent = new StringBuilder();
		for(int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			// Only plain text nodes count, so CDATA and nested element text are skipped:
			// x<B>y</B>z gives "xz".
			if(child.getNodeType() == Node.TEXT_NODE)
				textContent.append(child.getTextContent());
		}
		return textContent.toString().trim();
	}
	
	
	public static String randomUID()
	{
		UUID uuid = UUID.randomUUID();
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		// The 16 UUID bytes read as a signed big-endian integer; abs keeps the decimal digits
		// non-negative for the "2.25." UUID-based OID form.
		BigInteger bi = new BigInteger(bb.array());
		
		return "2.25." + bi.abs().toString();
	}
}
