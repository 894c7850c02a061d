/*
 * Stand-in for the ID TECH UniMag SDK (vendor library, not served by any registry); not that SDK.
 * The firmware tools do nothing here: there is no reader to update.
 */
package IDTech.MSR.uniMag;

import android.content.Context;

public class UniMagTools {

    /** Events of the firmware tools. */
    public interface uniMagReaderToolsMsg {
        void onReceiveMsgUpdateFirmwareProgress(int progress);

        void onReceiveMsgUpdateFirmwareResult(int result);

        void onReceiveMsgChallengeResult(int result, byte[] data);
    }

    public static class uniMagSDKTools {
        public uniMagSDKTools(uniMagReaderToolsMsg callback, Context context) {
        }

        public void setUniMagReader(uniMagReader reader) {
        }

        /** What the reader is given through setSDKToolProxy. */
        public Object getSDKToolProxy() {
            return this;
        }
    }
}
