package unnamed;

import java.util.EnumSet;

/**
 * Representation of a sync state.
 */
public enum SyncState {
	/** Unknown state - returned when a value could not be matched. */
	UNKNOWN("unknown"),
	SYNCED("synced"),
	PENDING("pending");
	
	private String value;

    private SyncState(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
    
    /**
     * Finds the matching update state by a given code.
     * @param key The key to find a match for.
     * @return The matching state, or UNKNOWN if key not found.
     */
    public static final SyncState getUpdateState(String key) {
		// A null or unmatched key gives UNKNOWN, never null. Matching is exact and case-sensitive,
		// so "Synced" gives UNKNOWN.
		SyncState matchingState = SyncState.UNKNOWN;
		for (SyncState state : EnumSet.allOf(SyncState.class)) {
			if (state.getValue().equals(key)) {
				matchingState = state;
				break;
			}
		}
		
		return matchingState;
	}
}
