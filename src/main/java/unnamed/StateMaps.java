/*
 * Converts the int constants of PlayerState, RecordState and TouchResult into small case numbers
 * for the switches in the presenter and touch listener. Each array is sized by values().length and
 * indexed by constant - 1, so the constants must start at 1. Entries that are never set stay 0 and
 * match no case. Each assignment has its own try, so a failure on one leaves the others set.
 */
package unnamed;

final class StateMaps {
    static final int[] recorderStateMap = new int[PlayerState.values().length];
    static final int[] recordingStateMap;
    static final int[] touchResultMap;

    static {
        try {
            recorderStateMap[PlayerState.PLAYING - 1] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            recorderStateMap[PlayerState.PAUSED - 1] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            recorderStateMap[PlayerState.STOPPED - 1] = 3;
        }
        catch (NoSuchFieldError e) {
        }

        recordingStateMap = new int[RecordState.values().length];
        try {
            recordingStateMap[RecordState.RECORDING - 1] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            recordingStateMap[RecordState.LOCKED - 1] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            recordingStateMap[RecordState.IDLE - 1] = 3;
        }
        catch (NoSuchFieldError e) {
        }

        touchResultMap = new int[TouchResult.values().length];
        try {
            touchResultMap[TouchResult.SEND - 1] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            touchResultMap[TouchResult.CANCEL - 1] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            touchResultMap[TouchResult.LOCK - 1] = 3;
        }
        catch (NoSuchFieldError e) {
        }
    }
}
