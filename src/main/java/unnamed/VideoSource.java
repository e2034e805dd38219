/*
 * Two constants, each paired with a lowercase string that getValue returns.
 */
package unnamed;

public enum VideoSource {
	YOUTUBE("youtube"),
	
	UNKNOWN("unknown");
	
	private String value;

    private VideoSource(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
}
