package unnamed;

import java.util.HashMap;

/**
 * Representation of external data, identified by an ID.
 */
public final class ExternalData {
	/** The ID string of this data. */
	public String id;
	/** The timestamp of the current data revision. */
	public long timestamp;
	
	/** A key/value map containing free-form attributes belonging to this data set. */
	public HashMap<String, String> attributes = new HashMap<String, String>();
	
	/**
	 * attributes starts empty and is not set here; fill it after construction.
	 */
	public ExternalData(String newId, long newTimestamp) {
		id = newId;
		timestamp = newTimestamp;
	}
	
	@Override
	public String toString() {
		// The timestamp is left out of this text.
		StringBuilder sb = new StringBuilder();
		sb.append("ExternalData[");
		sb.append(id);
		sb.append(", ");
		sb.append(attributes.toString());
		sb.append("]");
		
		return sb.toString();
	}
}
