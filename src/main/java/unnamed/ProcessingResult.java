package unnamed;

/**
 * Defines the result of an action.
 */
public enum ProcessingResult {
	/**
	 * These constants carry no string value; compare them directly or use name().
	 */
	NONE,
	FINISHED,
	BUSY,
	FAILED;
	
	private ProcessingResult() {}
}
