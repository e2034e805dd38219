package unnamed;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactJsonParser extends JsonHelper {
	/**
	 * Creates the contact list from the given JSON data.
	 * @param data The data to convert.
	 * @return The created contact list.
	 * @throws JSONException If an entry is malformed.
	 */
	public static List<Contact> parseContacts(JSONArray data) throws JSONException {
		List<Contact> externalContacts = new ArrayList<Contact>();
		
		int contactCount = data.length();
		for (int x = 0; x < contactCount; ++x) {
			JSONObject contactDataObject = null;
	    	// A non-object entry throws and aborts the whole list.
	    	contactDataObject = data.getJSONObject(x);
	    	
	    	// Only modified_at is required: getLong throws if it is missing or not numeric,
	    	// failing every contact in the batch. The other fields go through optString.
	    	Contact cont = new Contact(JsonHelper.optString("id", contactDataObject, false), JsonHelper.optString("firstname", contactDataObject, true), JsonHelper.optString("lastname", contactDataObject, true),
	    							   JsonHelper.optString("msisdn", contactDataObject, false), JsonHelper.optString("avatar_url", contactDataObject, false), contactDataObject.getLong("modified_at"), false,
	    							   JsonHelper.optString("country", contactDataObject, false), JsonHelper.optString("language", contactDataObject, false), JsonHelper.optString("email", contactDataObject, false)); 
			externalContacts.add(cont);
		}
		
		return externalContacts;
	}
	
	 /**
     * Parses the delivery method for each key of the given object.
     * @param rootObject The object mapping keys to delivery methods.
     * @return The list of parsed deliveries.
     * @throws JSONException If a value is malformed.
     */
	public static List<MessageDelivery> parseMessageDeliveries(JSONObject rootObject) throws JSONException{
		List<MessageDelivery> result = new ArrayList<MessageDelivery>();
		// One local timestamp shared by all entries, taken when parsing starts, not supplied by
		// the server.
		long timestamp = System.currentTimeMillis();
		
		Iterator<String> keys = rootObject.keys();
		while(keys.hasNext()){
			// Each key is a looked-up number; its value is the delivery method passed to
			// parseDeliveryVia.
			String key = keys.next();
			
			String via = rootObject.getString(key);
			result.add(new MessageDelivery(key, MessageDelivery.parseDeliveryVia(via), timestamp));
		}
		
		return result;
	}
	
	/**
	 * Serializes a given list of contacts to JSON, making it ready for transmission.
	 * @param contacts The contact list to convert.
	 * @return The filled JSON array.
	 * @throws JSONException If a value cannot be written.
	 */
	public static JSONArray toContactsJson(List<Contact> contacts) throws JSONException {
		JSONArray jsonContacts = new JSONArray();
		
		// A null list throws. Empty first or last names are omitted. A null mobileNumber drops the
		// msisdn key, since org.json removes a key put with null.
		for (Contact contact : contacts) {
			JSONObject jsonContactObject = new JSONObject();
			
			if (contact.firstName != null && contact.firstName.length() > 0) {
				jsonContactObject.put("firstname", contact.firstName);
			}
			if (contact.lastName != null && contact.lastName.length() > 0) {
				jsonContactObject.put("lastname", contact.lastName);
			}
			jsonContactObject.put("msisdn", contact.mobileNumber);
			
			jsonContacts.put(jsonContactObject);
		}
		
		return jsonContacts;
	}
}
