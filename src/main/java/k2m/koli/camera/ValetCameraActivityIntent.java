/*
 * Builds the Intent that starts ValetCameraActivity and reads its extras back on the receiving
 * side. Width and damage info are optional, and a null argument leaves that extra out.
 */
package k2m.koli.camera;

import android.content.Context;
import android.content.Intent;

public class ValetCameraActivityIntent extends Intent {

    private static final String KEY_INTENT_IMAGE_WIDTH = "KEY_INTENT_IMAGE_WIDTH";
    private static final String KEY_INTENT_DAMAGE_INFO = "EXTRA_DAMAGE_INFO";

    private static final int DEFAULT_WIDTH = 1600;

    public ValetCameraActivityIntent(Context packageContext, Integer imageWidth,
                                     CarDamageInfo carDamageInfo) {
        super(packageContext, ValetCameraActivity.class);
        if (imageWidth != null) {
            putExtra(KEY_INTENT_IMAGE_WIDTH, imageWidth);
        }
        if (carDamageInfo != null) {
            putExtra(KEY_INTENT_DAMAGE_INFO, carDamageInfo);
        }
    }

    public static int getImageWidth(Intent intent) {
        // Without a width extra, for example when null was passed to the constructor, 1600 is
        // returned.
        return intent.getIntExtra(KEY_INTENT_IMAGE_WIDTH, DEFAULT_WIDTH);
    }

    public static CarDamageInfo getCarDamageInfo(Intent intent) {
        return intent.getParcelableExtra(KEY_INTENT_DAMAGE_INFO);
    }
}
