package com.obrorix;

import static com.obrorix.RecordingPage.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.VirtualCard;

/** Jobs 5 to 14, 17 and 18: a card put on a reader reaches the page, or does not. */
class CardsTest {

    static final String PROX_N_ROLL = "SpringCard Prox'N'Roll 00 00";
    private RecordingPage page;

    @BeforeEach
    void open() throws Exception {
        page = new RecordingPage("badgageUrl=http://shop/badge").open();
        CardReaderApplet.maxLogLength = 1 << 22;
    }

    @AfterEach
    void close() {
        page.close();
    }

    /** Puts the card on the reader and takes it off: what reached the page's badgage, or null. */
    private String read(String reader, VirtualCard card) throws InterruptedException {
        if (!TestReaders.terminals.containsKey(reader)) {
            TestReaders.plug(reader);
            page.applet.cardReader.refresh();
            // a card already on a new reader waits to be taken off
            Thread.sleep(300);
        }
        TestReaders.Terminal terminal = TestReaders.plug(reader);
        synchronized (page.calls) {
            page.calls.clear();
        }
        int removed = page.log().split("Card removed", -1).length;
        terminal.card = card;
        waitFor(() -> page.count("badgage") + page.count("cardReaderState[3]") > 0
                || page.log().contains("Unable to read the card / NFC mobile"), "card not read");
        terminal.card = null;
        waitFor(() -> page.log().split("Card removed", -1).length > removed, "card not removed");
        return page.count("badgage") > 0 ? page.await("badgage") : null;
    }

    private String read(String reader, String card) throws Exception {
        return read(reader, TestReaders.card(card));
    }

    @Test
    void plainCardIsAnAuthCardWithItsPix() throws Exception {
        String sent = read(PROX_N_ROLL, "uid10");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0102030405060708090A, null, null, JAPPLET"), sent);
        assertTrue(page.log().contains("Cless card connected:\n\tUID: 0102030405060708090A\n\tPix: Mifare Classic 1K (ISO 14443 A 3 or 4)"), page.log());
        assertTrue(page.count("cardReaderState[1]") > 0);
    }

    @Test
    void sixteenDigitUidIsAPicopassCard() throws Exception {
        String sent = read(PROX_N_ROLL, new VirtualCard(Path.of("stubs/cards/picopass.card")));
        assertTrue(sent.startsWith("badgage[http://shop/badge, A1B2C3D4E5F6A7B8, 123456789012, null,"), sent);
        assertTrue(sent.endsWith("{\"chipType\":\"PICOPASS\"}]"), sent);
    }

    @Test
    void fourteenDigitUidTakesItsNumberFromBlocks4To7Else12To15() throws Exception {
        assertTrue(read(PROX_N_ROLL, "uid14").startsWith("badgage[http://shop/badge, 0411223344556600, AB12CD34EF56GH78,"));
        assertTrue(read(PROX_N_ROLL, "uid14-high").startsWith("badgage[http://shop/badge, 0411223344556600, ZZ01YY02XX03WW04,"));
    }

    @Test
    void fourByteMifareClassicOnlyWithShortUids() throws Exception {
        assertNull(read(PROX_N_ROLL, "mifare4"));
        page.parameters.put("shortUids", "true");
        String sent = read(PROX_N_ROLL, "mifare4");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 04A1B2C300000000, null,"), sent);
        assertTrue(sent.endsWith("{\"chipType\":\"MIFARE_CLASSIC\"}]"), sent);
    }

    @Test
    void calypsoSerialFromTheFciElseTheCardDetailsElseThePix() throws Exception {
        assertTrue(read(PROX_N_ROLL, "calypso").startsWith("badgage[http://shop/badge, 1122334455667788, null,"));
        assertTrue(page.await("error[").contains("Calypso card, uid=1A2B3C4D1122334455667788"));
        assertTrue(read(PROX_N_ROLL, "calypso-fci").startsWith("badgage[http://shop/badge, 1122334455667788, null,"));
        String sent = read("Identiv CLOUD 4700 F Contactless Reader 0", "calypso-bprime");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 1122AABB00000000, null,"), sent);
        assertTrue(sent.contains("\"chipType\":\"INNOVATRON\""), sent);
        assertTrue(read("ACS ACR122U PICC Interface 00 00", "calypso-pix").startsWith("badgage[http://shop/badge, 1A2B3C4D00000000, null,"));
    }

    @Test
    void loyaltyMobileSendsItsOptInsAndSignsTheCodeGroupAndTag() throws Exception {
        page.parameters.put("codeGroup", "SHOP1");
        page.parameters.put("tagID", "TAG9");
        String sent = read(PROX_N_ROLL, "loyalty");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0123456789ABCDEF0123000000, null, true,false,true,"), sent);
        page.parameters.remove("codeGroup");
        assertTrue(read(PROX_N_ROLL, "loyalty").contains("0123456789ABCDEF0123000000, null, true,false,true,"));
    }

    @Test
    void retailApiMobileGivesTheIdentifierOfTheFirstRetailerThatAnswers() throws Exception {
        page.parameters.put("retailerIDs", "R1,R2");
        String sent = read(PROX_N_ROLL, "retail");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 08D4E5F600000000, null, null,"), sent);
        assertTrue(sent.contains("\"systemType\":\"RETAILAPI\""), sent);
        assertTrue(page.log().contains("MeHolder ID: ID-42"));
        page.parameters.remove("retailerIDs");
        page.parameters.put("codeGroup", "SHOP1");
        read(PROX_N_ROLL, "retail");
        assertTrue(page.log().contains("MeHolder ID: ID-7"));
    }

    @Test
    void pixTargetComesFirstOnReadersWithoutTheAlternateProtocol() throws Exception {
        assertTrue(read("Generic Reader 00 00", "uid10").startsWith("badgage[http://shop/badge, 0102030405060708090A, null, null,"));
        assertTrue(page.log().contains("PIX target connected:\n\tUID: 0102030405060708090A\n\tFamily: Mifare Classic 1K\n\tStandard: ISO 14443 A 3 or 4"), page.log());
        read("Generic Reader 00 00", "nopix");
        assertTrue(page.log().contains("Cless card connected:\n\tUID: 0102030405060708090A\n\tDescription"));
    }

    @Test
    void otToulouseCardNumberFromItsFirstValidContract() throws Exception {
        String sent = read(PROX_N_ROLL, "tourism");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0411223344557700, 0800000000042007012,"), sent);
        assertTrue(sent.contains("\"systemType\":\"OT_TOULOUSE\""), sent);
    }

    @Test
    void otcmPassNumberFromBlock6() throws Exception {
        String sent = read(PROX_N_ROLL, "otcm");
        assertTrue(sent.startsWith("badgage[http://shop/badge, 0411223344558800, 15403,"), sent);
        assertTrue(sent.contains("\"systemType\":\"OTCM_RTM\""), sent);
    }

    @Test
    void cardOrderFromThePage() throws Exception {
        page.parameters.put("cardOrder", "0,999");
        assertTrue(read(PROX_N_ROLL, new VirtualCard(Path.of("stubs/cards/picopass.card")))
                .startsWith("badgage[http://shop/badge, A1B2C3D4E5F6A7B8, null,"));
        page.parameters.put("cardOrder", "0,1");
        assertNull(read(PROX_N_ROLL, "uid10"));
        assertEquals(1, page.count("cardReaderState[3]"));
    }

    @Test
    void unreadableCardIsLoggedAndNotSent() throws Exception {
        page.parameters.put("retailerIDs", "R2");
        assertNull(read(PROX_N_ROLL, "retail-nouid"));
        assertTrue(page.log().contains("Unable to read the card / NFC mobile"));
    }
}
