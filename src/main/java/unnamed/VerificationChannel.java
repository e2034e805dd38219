/*
 * Three constants, each paired with a lowercase, underscored string that getValue returns.
 */
package unnamed;

public enum VerificationChannel {
	SMS("sms"),
	CALL("call"),
	AUTO_CONFIRMED("auto_confirmed");
	
	private String value;
	private VerificationChannel(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
