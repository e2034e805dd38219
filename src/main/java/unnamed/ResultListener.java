/*
 * Callback that receives an integer result code and named results.
 */
package unnamed;

import java.util.HashMap;

public interface ResultListener {
    void onResult(int resultCode, HashMap<String, Object> results);
}
