/*
 * Base class for XDS objects that carry an identifier. Each constructor assigns objectId from a
 * process-wide generator, which produces sequential id_NNNN strings or random urn:uuid: values
 * depending on the static useUUID switch. Static helpers convert dates to and from compact
 * yyyyMMddHHmmss text. They also wrap org.json calls, so JSONException becomes null, EmptyString
 * or false instead of propagating.
 */
package kr.galsavo.xds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDSObjectCommon extends XDSObjectBase {

	private static int sequence = 0;

	public static ObjectFactory irmObjectFactory = new ObjectFactory();

	/**
	 * This static switch is read on each id request, so changing it affects only objects created
	 * afterwards.
	 */
	public static boolean useUUID = false;

	public static String getNewObjectId() {
		// The counter is incremented before formatting, so the first id is id_0001; %04d pads to
		// four digits and grows wider past 9999, as in id_10000.
		return (useUUID) ? getNewUUID() : String.format("id_%04d", ++sequence);
	}

	public static String getNewUUID() {
		return UUID_Prefix + java.util.UUID.randomUUID().toString();
	}

	public XDSObjectCommon() {
		objectId = getNewObjectId();
	}

	/**
	 * this() runs first and uses up a generated id even when a non-empty objectId is supplied, so
	 * passing "doc" still advances the sequence by one.
	 */
	public XDSObjectCommon(String objectId) {
		this();
		if (SafeString(objectId).isEmpty() == false)
			this.objectId = objectId;
	}

	public String objectId = EmptyString;

	public boolean validateUUID(UUIDValidator uuidValidator) {
		if (uuidValidator == null)
			return false;
		// The id is replaced with whatever the validator returns; true only means that a validator
		// was given.
		objectId = uuidValidator.getValidatedUUID(objectId);
		return true;
	}

	public static String DateToString(Date time, String format) {
		return (time == null) ? EmptyString : new SimpleDateFormat(format).format(time);
	}

	public static String DateToString(Date time) {
		return DateToString(time, "yyyyMMddHHmmss");
	}

	public static Date StringToDate(String timeString) {
		Date result = null;
		if (timeString == null || timeString.isEmpty() == true)
			return result;
		try {
			int valueLength = timeString.length();
			String valueTimeFormat = "yyyyMMddHHmmss";
			if (valueLength > valueTimeFormat.length())
				return result;
			// The pattern is cut to the input's length, so an 8-character value parses with
			// yyyyMMdd and a 12-character one with yyyyMMddHHmm. Null, empty, unparsable input and
			// input longer than 14 characters all give null.
			String dateFormat = valueTimeFormat.substring(0, valueLength);
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			result = sdf.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean addJSONString(JSONObject source, String key, String value) {
		boolean result = false;
		if (source != null) {
			try {
				source.put(key, value);
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String getJSONString(JSONObject source, String key) {
		String result = EmptyString;
		try {
			result = source.getString(key);
		} catch (JSONException e) {
		}
		return result;
	}

	public static boolean addJSONObject(JSONObject source, String key, Object value) {
		boolean result = false;
		if (source != null) {
			try {
				source.put(key, value);
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static Object getJSONObject(JSONObject source, String key) {
		Object result = null;
		try {
			result = source.get(key);
		} catch (JSONException e) {
		}
		return result;
	}

	public static boolean addJSONObject(JSONArray source, Object value) {
		boolean result = false;
		if (source != null && value != null) {
			source.put(value);
			result = true;
		}
		return result;
	}

	public static Object getJSONObject(JSONArray source, int index) {
		Object result = null;
		try {
			result = source.get(index);
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * Returns the existing array, or creates and stores an empty one. If the key holds something
	 * other than an array, getJSONArray throws and null is returned.
	 */
	public static JSONArray addJSONArray(JSONObject source, String key) {
		JSONArray result = null;
		try {
			if (source.has(key)) {
				result = source.getJSONArray(key);
			} else {
				result = new JSONArray();
				source.put(key, result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONArray getJSONArray(JSONObject source, String key) {
		JSONArray result = null;
		try {
			result = source.getJSONArray(key);
		} catch (JSONException e) {
		}
		return result;
	}

}
