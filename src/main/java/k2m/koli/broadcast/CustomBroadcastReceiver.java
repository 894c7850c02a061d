/*
 * Common register and unregister contract that the local broadcast receivers implement.
 */
package k2m.koli.broadcast;

import android.content.Context;

public interface CustomBroadcastReceiver {

    void register(Context context);

    void unregister(Context context);
}
