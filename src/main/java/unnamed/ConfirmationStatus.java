/*
 * Two constants, each paired with a lowercase string that getValue returns.
 */
package unnamed;

public enum ConfirmationStatus {
	PENDING("pending"),
	CONFIRMED("confirmed");
	
	private String value;
	private ConfirmationStatus(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
