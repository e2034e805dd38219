/*
 * Sticker asset reference compared and hashed by path alone, so mimeType and the lazily cached
 * drawable never affect equality; path must be non-null.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class Sticker {
	
	public String path;
	
	public String mimeType;
	
	public Drawable drawable;
	
	@Override
	public boolean equals(Object object) {
		return (object == null || !(object instanceof Sticker)) ? false : path.equals(((Sticker) object).path);
	}
	
	@Override
	public int hashCode() {
		return path.hashCode();
	}
	
	public Sticker(String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
	}
}
