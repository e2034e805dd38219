package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.obnezo.app.MainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Deletes the oldest cached pictures (files starting with "temp_pic") in the background,
 * keeping the ten most recently modified ones.
 */
public final class CacheCleanTask extends AsyncTask<Void, Void, Void> {

  /**
   * Held for the task's whole run; the folder is resolved from it in the background.
   */
  private Context context;

  public CacheCleanTask(Context ctxt) {
    super();
    this.context = ctxt;
  }

  @Override
  protected Void doInBackground(final Void... params) {
    // Any exception ends the run quietly; the task always returns null.
    try {
      final File cachedFolder = MainActivity.getCachedPicturesDir(context);

      if (cachedFolder != null) {
        final String[] cachedPictures = cachedFolder.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            //get only files starting with a given prefix
            return name != null && name.startsWith("temp_pic");
          }
        });

        // Nothing is deleted until more than ten matching files exist. A null list (an unreadable
        // folder) counts as no files.
        if (cachedPictures != null && cachedPictures.length > 10) {
          final SortedMap<Long, File> filesToDeleteMap = new TreeMap<Long, File>();

          for (String cachedFile : cachedPictures) {
            final File file = new File(cachedFolder, cachedFile);
            final long timeCreated = file.lastModified();

            // Files with lastModified 0 (gone or unreadable) are never deleted. Files with the
            // same timestamp share one map key, and the last one wins.
            if (timeCreated != 0) {
              filesToDeleteMap.put(timeCreated, file);
            }
          }

          // the map is sorted by modification time, so the oldest files are removed first
          for (int i = 0, size = filesToDeleteMap.size() - 10; i < size; i++) {
            // The loop count is fixed before removals begin. For example, 14 entries give 4
            // deletions of the oldest. Under 10 entries gives a negative count and no deletions.
            File cachedFile = filesToDeleteMap.remove(filesToDeleteMap.firstKey());
            if (!cachedFile.delete()) {
              new StringBuilder("checkAndCleanCachedPicturesDir(), deleting cached file failed: ")
                  .append(cachedFile.getName());
            }
          }
        }
      }
    } catch (Exception e) {
      new StringBuilder("error while checking and cleaning cached files: ").append(e.getMessage());
    }

    return null;
  }
}
