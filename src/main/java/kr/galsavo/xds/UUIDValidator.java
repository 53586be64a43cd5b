/*
 * Replaces symbolic object ids with UUIDs and remembers each mapping, so the same id keeps getting
 * the same UUID until clear is called.
 */
package kr.galsavo.xds;

import java.util.HashMap;
import java.util.Map;

public class UUIDValidator {
	private Map<String, String> objectIdMap = new HashMap<String, String>();

	public UUIDValidator() {
	}
	public void clear() {
		this.objectIdMap.clear();
	}
	public String getValidatedUUID(String objectId) {
		// Ids already in urn:uuid: form are returned unchanged and are not recorded. A null
		// objectId throws here.
		if (objectId.startsWith("urn:uuid:")) {
			return objectId;
		} else if (this.objectIdMap.containsKey(objectId)) {
			return this.objectIdMap.get(objectId);
		} else {
			String uuid = XDSObjectCommon.getNewUUID();
			this.objectIdMap.put(objectId, uuid);
			return uuid;
		}
	}
}
