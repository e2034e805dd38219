/*
 * Two constants whose getValue strings are lowercase with underscores.
 */
package unnamed;

public enum VerificationType {
	SIGNUP("signup"),
	RESET_PASSWORD("reset_password");
	
	private String value;
	private VerificationType(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
