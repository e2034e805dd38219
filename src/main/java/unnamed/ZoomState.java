package unnamed;

import android.widget.ImageView;

/**
 * <p>
 * A simple class that holds the zoom, focus point and scale type of a
 * {@link com.obnezo.app.util.TouchImageView}.
 * </p>
 *
 */
public final class ZoomState
{
	public float zoom;

	public float focusX;

	public float focusY;

	public ImageView.ScaleType    scaleType;

	/**
	 * <p>
	 *     Creates a new state object.
	 * </p>
	 *
	 * @param zoom
	 *     The zoom for this state.
	 *
	 * @param focusX
	 *     The focus x coordinate for this state.
	 *
	 * @param focusY
	 *     The focus y coordinate for this state.
	 *
	 * @param imageMatrixScaleType
	 *     The scaleType for this state.
	 */
	public ZoomState(float zoom, float focusX, float focusY, ImageView.ScaleType imageMatrixScaleType)
	{
		this.zoom = zoom;
		this.focusX = focusX;
		this.focusY = focusY;
		this.scaleType = imageMatrixScaleType;
	}

}
