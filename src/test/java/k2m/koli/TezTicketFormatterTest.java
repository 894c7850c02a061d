package k2m.koli;

import static org.junit.Assert.assertEquals;

import k2m.koli.utils.TezTicketFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scanned TEZ ticket (URL QR code or tag text) gives the ticket's alpha code. */
@RunWith(RobolectricTestRunner.class)
public class TezTicketFormatterTest {

    @Test
    public void scannedTicketUrlGivesAlphaCode() {
        TezTicketFormatter formatter = new TezTicketFormatter();
        String tag = formatter.extractAlphaCode("http://valet-ticket.example/AB12");
        assertEquals("TEZTICKETAB12", tag);
        assertEquals("AB12", formatter.processTag(tag));
        assertEquals("77", formatter.processTag("TEZKC77"));
        assertEquals("0", formatter.processTag("XYZ"));
    }
}
