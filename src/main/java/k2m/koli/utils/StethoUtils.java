/*
 * initialize takes an Application and does nothing, so calling it has no effect.
 */
package k2m.koli.utils;

import android.app.Application;

public class StethoUtils {

    public static void initialize(Application activity) {
    }
}
