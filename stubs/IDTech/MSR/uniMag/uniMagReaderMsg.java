/*
 * Stand-in for the ID TECH UniMag SDK (vendor library, not served by any registry); not that SDK.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/** Events of a uniMagReader, as ShuttleCardSwiper receives them. */
public interface uniMagReaderMsg {
    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgCommandResult(int command, byte[] result);

    boolean getUserGrant(int type, String message);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters config);
}
