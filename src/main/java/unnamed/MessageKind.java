/*
 * Four constants, each paired with a lowercase string that getValue returns unchanged.
 */
package unnamed;

public enum MessageKind {
	TEXT("text"),
	ATTACHMENT("attachment"),
	SYSTEM("system"),
	
	CONTROL("control");
	
	private String value;
	private MessageKind(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
