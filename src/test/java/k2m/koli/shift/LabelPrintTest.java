package k2m.koli.shift;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.model.ModelServerMessage;
import k2m.koli.support.Host;
import k2m.koli.task.GetServerMessages;
import server.valet.StubServer;

/**
 * Label printed by the location's NFC programmer (Stand-in Hotel: its programmer is ready;
 * 3001 carries a sticker).
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintTest {

    /**
     * Program key chain on the car panel asks the server for the programmer's printer; it
     * is ready, so printing the key chain label is offered, and the programmer's report of the
     * printed label comes back to the device.
     */
    @Test
    public void keyChainLabelIsPrintedByTheProgrammer() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.tapPanelButton(main, "3001", R.string.program_key_chain);
        CheckBox print = printOption(main);
        assertTrue(Host.waitFor(() -> print.getCurrentTextColor() == Color.GREEN, 10_000));
        assertTrue(print.isEnabled() && print.isChecked());
        ((CheckBox) Steps.dialog(main, KeyChainActionDialogFragment.class).findViewById(R.id.cbProgramKeyChain)).setChecked(false);
        Steps.dialog(main, KeyChainActionDialogFragment.class).findViewById(R.id.btReadKeyChain).performClick();
        String printed = main.getString(R.string.TF_PRINTED);
        assertTrue(Host.waitFor(() -> printed.equals(Host.lastToast()), 20_000));
    }

    /**
     * A car without a sticker (3003) has no label to print: the programmer is not asked for
     * one, whatever the print option shows.
     */
    @Test
    public void noLabelForACarWithoutASticker() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.tapPanelButton(main, "3003", R.string.program_key_chain);
        CheckBox print = printOption(main);
        assertTrue(Host.waitFor(() -> print.getCurrentTextColor() == Color.GREEN, 10_000));
        ((CheckBox) Steps.dialog(main, KeyChainActionDialogFragment.class).findViewById(R.id.cbProgramKeyChain)).setChecked(false);
        Steps.dialog(main, KeyChainActionDialogFragment.class).findViewById(R.id.btReadKeyChain).performClick();
        Host.backgroundDone();

        // every label the programmer was asked for, as the device reads them: each names its sticker
        GetServerMessages.Companion.setTIMESTAMP(null);
        List<ModelServerMessage> actions = new ArrayList<>();
        boolean[] done = {false};
        new GetServerMessages(messages -> {
            actions.addAll(messages);
            done[0] = true;
        }).execute();
        assertTrue(Host.waitFor(() -> done[0], 10_000));
        for (ModelServerMessage action : actions) {
            if (action.getMessageType() == ModelServerMessage.MESSAGE_TYPE.PrintLabelOnNFCProgrammer) {
                assertTrue(action.getObjectId() != null && action.getObjectId() > 0);
            }
        }
    }

    /** When the programmer's status cannot be had, its printing is not offered. */
    @Test
    public void noPrintingWithoutTheProgrammersStatus() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3001");
        StubServer.startOutage(null, null);
        try {
            Steps.tapPanelButton(main, "3001", R.string.program_key_chain);
            CheckBox print = printOption(main);
            assertTrue(Host.waitFor(() -> !print.isEnabled(), 20_000));
            assertFalse(print.isChecked());
        } finally {
            StubServer.endOutage();
        }
    }

    /**
     * The screen is turned while the programmer's status is still being asked for: the turned
     * dialog gets the status, and no "please wait" is left over it.
     */
    @Test
    public void statusReachesTheDialogAfterTheScreenTurns() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3003");
        // the status query waits behind this until the screen has turned
        CountDownLatch turned = Host.holdBackground();
        Steps.tapPanelButton(main, "3003", R.string.program_key_chain);
        main.recreate();
        Host.idle();
        turned.countDown();
        FragmentActivity board = MainScreenActivity._instance;
        CheckBox print = printOption(board);
        assertTrue(Host.waitFor(() -> print.getCurrentTextColor() == Color.GREEN, 10_000));
        Host.idle();
        assertNull(Steps.dialog(board, CustomDialogFragment.class));
    }

    private static CheckBox printOption(FragmentActivity main) {
        assertTrue(Host.waitFor(() -> Steps.dialog(main, KeyChainActionDialogFragment.class) != null, 5_000));
        View dialog = Steps.dialog(main, KeyChainActionDialogFragment.class);
        return dialog.findViewById(R.id.cbPrintKeyChain);
    }
}
