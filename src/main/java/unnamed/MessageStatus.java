/*
 * Five constants, each paired with a lowercase string that getValue returns unchanged.
 */
package unnamed;

public enum MessageStatus {
	PENDING("pending"),
	SENT("sent"),
	TRANSCODING("transcoding"),
	FAILED("failed"),
	
	RECEIVED("received");
	
	private String value;
	private MessageStatus(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
