/*
 * A toolbar overlay that rotates its buttons with the device and lets the user pick a flash mode
 * for the controller's camera. Pressing the flash button toggles an options panel, which opens
 * only in LIVE_VIEW and lists only the modes the controller reports as supported. Choosing a mode
 * applies it to the open camera under the controller's lock, saves it as the preference for the
 * current facing, updates the icon and closes the panel. setCameraController must be called before
 * any option is chosen. This class never changes state itself, so the panel opens only after other
 * code sets it to LIVE_VIEW.
 */
package com.obnezo.app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import unnamed.OrientationListener;

public class CameraToolbar extends RelativeLayout implements OrientationListener {

    CameraController cameraController;
    CameraViewState state = CameraViewState.CLOSED;

    /**
     * Last orientation seen, kept so that onAttachedToWindow can apply an orientation that arrived
     * before the child views were found.
     */
    private int rotation = 0;
    private View cameraToggleButton;
    ImageButton flashModeButton;

    View flashOptionsContainer;
    View flashOptionAutoButton;
    View flashOptionOffButton;
    View flashOptionOnButton;

    public CameraToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CameraToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraToolbar(Context context) {
        super(context);
    }

    /**
     * Child views are looked up only on attach, so the layout must already contain them by then.
     * The flash button and the options panel both start invisible.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        cameraToggleButton = findViewById(R.id.camera_toggle_button);

        flashModeButton = (ImageButton) findViewById(R.id.flash_mode_button);
        flashModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A press closes an open panel. When the panel is closed, a press opens it only in
                // LIVE_VIEW, with unsupported modes hidden through GONE.
                if (flashOptionsContainer.getVisibility() == View.VISIBLE) {
                    hideFlashOptions();

                } else if (state == CameraViewState.LIVE_VIEW) {
                    flashOptionAutoButton.setVisibility(cameraController.autoFlashSupported ? VISIBLE : GONE);
                    flashOptionOffButton.setVisibility(cameraController.offFlashSupported ? VISIBLE : GONE);
                    flashOptionOnButton.setVisibility(cameraController.onFlashSupported ? VISIBLE : GONE);

                    MainActivity.showAnimated(flashOptionsContainer, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                }
            }
        });
        flashModeButton.setVisibility(INVISIBLE);

        flashOptionsContainer = findViewById(R.id.flash_options_container);
        flashOptionsContainer.setVisibility(INVISIBLE);

        // One listener serves all three options, and setFlashMode tells them apart by view id.
        OnClickListener optionsClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                setFlashMode(view.getId());
            }
        };
        flashOptionOnButton = findViewById(R.id.flash_option_on_button);
        flashOptionOnButton.setOnClickListener(optionsClickListener);
        flashOptionOffButton = findViewById(R.id.flash_option_off_button);
        flashOptionOffButton.setOnClickListener(optionsClickListener);
        flashOptionAutoButton = findViewById(R.id.flash_option_auto_button);
        flashOptionAutoButton.setOnClickListener(optionsClickListener);

        // Reapplies the stored orientation now that the views exist.
        onOrientationChanged(rotation);
    }

    public void setCameraController(CameraController controller) {
        this.cameraController = controller;
    }

    /**
     * Any value other than auto, off or on shows the not-available icon.
     */
    final void setFlashIcon(final String flashMode) {
        switch (flashMode) {
            case Camera.Parameters.FLASH_MODE_AUTO :
                flashModeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_auto, null));
                break;
            case Camera.Parameters.FLASH_MODE_OFF :
                flashModeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_off, null));
                break;
            case Camera.Parameters.FLASH_MODE_ON :
                flashModeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_on, null));
                break;
            default:
                flashModeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_flash_na, null));
                break;
        }
    }

    /**
     * Maps the option's view id to a flash mode, and any other id reuses the controller's current
     * mode. The mode is written to the camera only if one is open. The preference and
     * controller.flashMode are updated only after that write, and only when flash is supported.
     * The icon changes and the panel closes either way.
     */
    final void setFlashMode(int optionItemId) {

        String flashMode;
        switch (optionItemId) {
            case R.id.flash_option_auto_button:
                flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case R.id.flash_option_on_button:
                flashMode = Camera.Parameters.FLASH_MODE_ON;
                break;
            case R.id.flash_option_off_button:
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
                break;
            default:
                flashMode = cameraController.flashMode;
        }

        CameraController controller = cameraController;
        if (!TextUtils.isEmpty(flashMode)) {
            boolean applied = false;
            // Holding the controller's lock keeps release from freeing the camera between
            // getParameters and setParameters.
            synchronized (controller.lock) {
                if (controller.camera != null) {
                    Camera.Parameters parameters = controller.camera.getParameters();
                    parameters.setFlashMode(flashMode);
                    controller.camera.setParameters(parameters);
                    applied = true;
                }
            }

            // remember the chosen mode per camera facing
            if (applied && controller.flashSupported) {
                String flashModeKey = controller.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "cameraflashmodefront" : "cameraflashmodeback";
                MainActivity.putStringPreference(controller.activity, flashModeKey, flashMode);
                controller.flashMode = flashMode;
            }
        }

        setFlashIcon(flashMode);
        hideFlashOptions();
    }

    /**
     * Returns at once if the panel is already invisible. Outside LIVE_VIEW it hides the panel
     * without animation; otherwise it animates it out.
     */
    final void hideFlashOptions() {
        if (flashOptionsContainer.getVisibility() == View.INVISIBLE)
            return;

        if (state != CameraViewState.LIVE_VIEW) {
            flashOptionsContainer.setVisibility(View.INVISIBLE);
            return;
        }

        MainActivity.hideAnimated(flashOptionsContainer, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    public final void onOrientationChanged(int orientation) {

        rotation = orientation;

        // Before attach the views are unset, so only the rotation is recorded, and
        // onAttachedToWindow applies it later.
        if (cameraToggleButton != null) {
            cameraToggleButton.setRotation(orientation);
            flashModeButton.setRotation(orientation);

            flashOptionsContainer.setRotation(orientation);
            flashOptionOnButton.setRotation(orientation);
            flashOptionOffButton.setRotation(orientation);
            flashOptionAutoButton.setRotation(orientation);
        }
    }

}
