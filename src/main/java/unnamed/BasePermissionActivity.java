/*
 * Walks the subclass's required permission list one entry at a time, with permissionIndex as the
 * cursor. onCreate starts the walk. Each step asks MainActivity.requestPermissionIfNeeded about
 * the current entry. A result of 1 advances at once through getSession; any other result stops the
 * chain until onRequestPermissionsResult advances it. The callback advances whether or not the
 * permission was granted, so the walk visits every entry exactly once per run.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.obnezo.app.MainActivity;

public abstract class BasePermissionActivity extends AppCompatActivity {
  /**
   * Position of the next permission to check in getRequiredPermissions(); restartPermissionChecks
   * resets it to 0, getSession increments it.
   */
  private int permissionIndex = 0;

  /**
   * Starts checking the required permissions one after another.
   * Subclasses overriding this must call the super method.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reloadAll();
  }

  /**
   * Each permission gets its own request code so onRequestPermissionsResult can tell which request
   * answered.
   */
  private static final int REQUEST_READ = 1;
  private static final int REQUEST_WRITE = 2;
  private static final int REQUEST_CAMERA = 3;
  private static final int REQUEST_RECORD = 4;
  private static final int REQUEST_LOCATION = 5;
  private static final int REQUEST_CONTACT = 6;

  @NonNull
  protected abstract String[] getRequiredPermissions();

  /**
   * Returns 1 once the walk passes the last entry. Otherwise it returns whatever
   * requestPermissionIfNeeded gave for the entry where the walk paused. Example: with {CAMERA,
   * "other"}, a 1 for CAMERA moves to index 1. The unknown string defaults to 1 and moves to index
   * 2, which is past the end, so 1 travels back up the recursion.
   */
  private int reloadAll() {
    int permsOK = 0;
    String[] requiredPermissions = getRequiredPermissions();

    if (permissionIndex < requiredPermissions.length) {
      String requiredPerm = requiredPermissions[permissionIndex];

      switch (requiredPerm) {
        case Manifest.permission.READ_EXTERNAL_STORAGE:
          permsOK = MainActivity.requestPermissionIfNeeded(this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ);
          break;

        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
          permsOK = MainActivity.requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE);
          break;

        case Manifest.permission.CAMERA:
          permsOK = MainActivity.requestPermissionIfNeeded(this, Manifest.permission.CAMERA, REQUEST_CAMERA);
          break;

        case Manifest.permission.RECORD_AUDIO:
          permsOK = MainActivity.requestPermissionIfNeeded(this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD);
          break;

        case Manifest.permission.ACCESS_FINE_LOCATION:
          permsOK = MainActivity.requestPermissionIfNeeded(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
          break;

        case Manifest.permission.READ_CONTACTS:
          permsOK = MainActivity.requestPermissionIfNeeded(this, Manifest.permission.READ_CONTACTS, REQUEST_CONTACT);
          break;

        // Permission strings not listed above are treated as already satisfied and skipped.
        default:
          permsOK = 1;
          break;
      }
      if (permsOK == 1) {
        permsOK = getSession();
      }
    } else {
      permsOK = 1; // permissions ok
    }
    return permsOK;
  }

  /**
   * Starts the walk again from the first permission and returns the same status as reloadAll.
   */
  public final int restartPermissionChecks() {
    permissionIndex = 0;
    return reloadAll();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // denials are not handled; the next permission is checked either way
    switch (requestCode) {
      case REQUEST_LOCATION: {
        if (!isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
        }
        break;
      }

      case REQUEST_CAMERA: {
        if (!isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA)) {
        }
        break;
      }

      case REQUEST_CONTACT: {
        if (!isPermissionGranted(permissions, grantResults, Manifest.permission.READ_CONTACTS)) {
        }
        break;
      }

      case REQUEST_READ: {
        if (!isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        }
        break;
      }

      case REQUEST_RECORD: {
        if (!isPermissionGranted(permissions, grantResults, Manifest.permission.RECORD_AUDIO)) {
        }
        break;
      }

      case REQUEST_WRITE: {
        if (!isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        }
        break;
      }
    }

    // Advances past the answered permission and continues the chain, regardless of the branches
    // above.
    getSession();
  }

  private int getSession() {
    permissionIndex++;
    return reloadAll();
  }

  /**
   * Returns false when the two arrays differ in length. Otherwise it returns true only if some
   * entry names expectedPermission with PERMISSION_GRANTED.
   */
  private static boolean isPermissionGranted(@NonNull String[] permissions, @NonNull int[] grantResults, @NonNull String expectedPermission) {
    if (permissions.length != grantResults.length) {
      return false;
    }

    for (int index = 0; index < permissions.length; ++index) {
      if (expectedPermission.equals(permissions[index])
          && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
        return true;
      }
    }

    return false;
  }
}
