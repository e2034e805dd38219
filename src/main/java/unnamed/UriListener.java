/*
 * Callback reporting whether an operation succeeded, and the resulting Uri.
 */
package unnamed;

import android.net.Uri;

public interface UriListener {
    void onUriResult(boolean success, Uri uri);
}
