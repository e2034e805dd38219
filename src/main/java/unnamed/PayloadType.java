/*
 * Eight constants with string values returned by getValue; the value of CALL is call-setup rather
 * than its lowercase name.
 */
package unnamed;

public enum PayloadType {
	DATA("data"),
	REFERENCE("reference"),
	
	PLACE("place"),
	STICKER("sticker"),
	CONTACT("contact"),
	CALL("call-setup"),
	
	RAW("raw"),
	POPPER("popper");
	
	private String value;

    private PayloadType(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    } 
}
