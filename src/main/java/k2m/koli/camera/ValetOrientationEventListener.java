/*
 * Turns raw device tilt angles into one of four screen positions and reports each change to a
 * callback. Each reading is shifted by the display's natural rotation, which is taken once from
 * the callback. The result is then sorted into 90-degree ranges centred on 0, 90, 180 and 270.
 * getDegrees gives the current position's angle, mirrored when the front camera is used, and
 * enable and disable also keep the flag that isEnabled reports.
 */
package k2m.koli.camera;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;

public class ValetOrientationEventListener extends OrientationEventListener implements
        IValetOrientationEventListener {

    public final static String TAG = ValetOrientationEventListener.class.getSimpleName();

    /**
     * Starts as UNSPECIFIED, so the first known reading always fires a change.
     */
    private Position position = Position.UNSPECIFIED;
    private boolean enabled = false;
    /**
     * -1 means the value has not yet been read from the callback.
     */
    private int naturalOrientation = -1;

    public interface ValetOrientationEventListenerCallback {
        void onOrientationChange(Position orientationOld, Position orientation);
        // returns a Surface.ROTATION_* value
        int getNaturalOrientation();
        boolean isFrontCameraUsed();
    }

    public enum Position {
        LANDSCAPE {
            @Override
            public int getDegrees() {
                return 0;
            }
        },
        REVERSE_LANDSCAPE {
            @Override
            public int getDegrees() {
                return 180;
            }
        },
        PORTRAIT {
            @Override
            public int getDegrees() {
                return 90;
            }
        },
        REVERSE_PORTRAIT {
            @Override
            public int getDegrees() {
                return 270;
            }
        },
        UNSPECIFIED {
            @Override
            public int getDegrees() {
                return 0;
            }
        };

        public abstract int getDegrees();
    }

    private ValetOrientationEventListenerCallback callback;

    public ValetOrientationEventListener(Context context, ValetOrientationEventListenerCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getDegrees() {
        if (callback.isFrontCameraUsed()) {
            // Mirrors the angle for the front camera: PORTRAIT's 90 gives 270, and LANDSCAPE's 0
            // stays 0 because of the % 360.
            return (360 - position.getDegrees()) % 360;
        } else {
            return position.getDegrees();
        }
    }

    @Override
    public void enable() {
        super.enable();
        enabled = true;
        Log.i(TAG, "i'm enabled");
    }

    @Override
    public void disable() {
        super.disable();
        enabled = false;
        Log.i(TAG, "i'm disabled");
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown readings leave the position as it is.
        if (orientation != ORIENTATION_UNKNOWN) {
            int normalizedOrientation = addNaturalOrientation(orientation);

            // Ranges are half-open, so 45 gives PORTRAIT and 44 gives LANDSCAPE. A range that
            // matches the current position does nothing, so the callback fires only on a change.
            if (normalizedOrientation >= 45 && normalizedOrientation < 135 && position != Position.PORTRAIT) {
                // The callback runs before position is updated, so it receives the old position,
                // and getDegrees called during the callback still reflects the old one.
                callback.onOrientationChange(position, Position.PORTRAIT);
                position = Position.PORTRAIT;
            } else if (normalizedOrientation >= 135 && normalizedOrientation < 225 && position != Position.REVERSE_LANDSCAPE) {
                callback.onOrientationChange(position, Position.REVERSE_LANDSCAPE);
                position = Position.REVERSE_LANDSCAPE;
            } else if (normalizedOrientation >= 225 && normalizedOrientation < 315 && position != Position.REVERSE_PORTRAIT) {
                callback.onOrientationChange(position, Position.REVERSE_PORTRAIT);
                position = Position.REVERSE_PORTRAIT;
            } else if ((normalizedOrientation >= 315 || normalizedOrientation < 45) && position != Position.LANDSCAPE) {
                callback.onOrientationChange(position, Position.LANDSCAPE);
                position = Position.LANDSCAPE;
            }
        }
    }

    private int getNautralOrientationRotation() {
        if (naturalOrientation == -1) {
            // Read once and cached; later changes in the display's rotation are not picked up.
            naturalOrientation = callback.getNaturalOrientation();
        }

        if (naturalOrientation == Surface.ROTATION_90) {
            return 90;
        } else if (naturalOrientation == Surface.ROTATION_180) {
            return 180;
        } else if (naturalOrientation == Surface.ROTATION_270) {
            return 270;
        } else { // Surface.ROTATION_0 or unknown orientation
            return 0;
        }
    }

    private int addNaturalOrientation(int orientation) {
        // Readings are 0-359 and the added rotation is at most 270, so % 360 brings the sum back
        // into 0-359. For example, 300 plus 90 gives 390, then 30, which is LANDSCAPE.
        int normalizedOrientation = orientation + getNautralOrientationRotation();
        normalizedOrientation = normalizedOrientation % 360;
        return normalizedOrientation;
    }
}
