package kr.galsavo.m_teresa.utils;

import org.json.JSONException;
import org.json.JSONObject;

import kr.galsavo.xds.Code;

public final class StringUtil {

	private StringUtil() {
	}

	/** true for null or "" only: the text "null" is not empty. */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** null and the JSON literal "null" become "", anything else is returned as it is. */
	public static String nullConvert(String str) {
		if (str == null || "null".equals(str))
			return "";
		return str;
	}

	/** Text for a quoted CSV field: each double quote is doubled, and null gives "null". */
	public static String escapeCsv(Object value) {
		return String.valueOf(value).replace("\"", "\"\"");
	}

	/** Blank or unparsable text gives def. */
	public static int parseInt(String str, int def) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Blank or unparsable text gives def. */
	public static double parseDouble(String str, double def) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * A remote code (the JSON object of kr.galsavo.xds.Code, as the server keeps it from the MHD
	 * metadata) in the local stored form code^^codingScheme. A value already in that form is kept.
	 */
	public static String convertCode(String str) {
		str = nullConvert(str);
		if (str.trim().startsWith("{")) {
			try {
				Code code = new Code();
				code.importFrom(new JSONObject(str));
				return code.codeValue + "^^" + code.codingScheme;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	/** code^^codingScheme into a Code. */
	public static Code codeFromString(String str) {
		return new Code().fromString(str);
	}
}
