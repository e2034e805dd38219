/*
 * Three constants, each storing a capitalized string that getValue returns as given.
 */
package unnamed;

public enum JobState {
	UNKNOWN("Unknown"),
	PROCESSING("Processing"),
	COMPLETED("Completed");
	
	private String value;

    private JobState(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    } 
}
