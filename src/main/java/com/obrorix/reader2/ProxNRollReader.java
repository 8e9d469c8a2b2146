/*
 * Adapts CardReader to one reader model: the constructor selects the alternate target order,
 * exclusive mode, the name PnR and disconnection after each read. A reader-specific data command
 * supplies the PIX descriptor, which readUid uses to pick a separate UID command for Picopass
 * cards, and block reads are resent while the reader answers with a two-byte reply starting 0x6F.
 * Buzzer and LED settings come from user Preferences and go out as control commands over a DIRECT
 * connection, on Windows only. With LED mode 1, each status change switches the LEDs to that
 * status's row of ledPatterns.
 */
package com.obrorix.reader2;

import com.obrorix.reader.CardFamily;
import com.obrorix.reader.IsoStandard;
import com.obrorix.reader.PixInfo;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class ProxNRollReader extends CardReader {

  private static final Logger log = LoggerFactory.getLogger(ProxNRollReader.class.getName());

  private static byte[] pixCommand = {(byte) 0xff, (byte) 0xCA, (byte) 0xf1, 0, 0};

  /**
   * One row per status 0 to 3, indexed by signalStatus; applyConfig also sends row 0 as the
   * starting pattern.
   */
  private static final byte[][] ledPatterns = {
      {0, 0, 0}, {1, 1, 0}, {0, 1, 0}, {1, 0, 0}};

  private static byte[] picopassUidCommand = {(byte) 0xff, (byte) 0xCA, (byte) 0xf0, 0, 0};
  private int buzzerMode = 0;
  private int ledMode = 0;
  /**
   * Starting at 0 means a first status 0 sends no LED command.
   */
  private int lastLedState = 0;

  public ProxNRollReader(CardTerminal terminal) {
    super(terminal);
    setAlternateProtocol(true);
    setExclusiveMode(true);
    setReaderName("PnR");
    disconnectAfterRead = true;
  }

  @Override
  public final void loadSettings() {
    // buzzerMode is read here but ledMode inside applyConfig, so applyConfig alone reuses the last
    // loaded buzzer mode.
    Preferences prefs = Preferences.userNodeForPackage(ProxNRollReader.class);
    buzzerMode = prefs.getInt("proxNRollBuzzer", 0);
    applyConfig();
  }

  @Override
  protected final void signalStatus(int status) {
    super.signalStatus(status);
    // LEDs change only when the status differs from the last one, and lastLedState moves even when
    // ledMode is not 1; status must be 0 to 3 to index ledPatterns.
    if (status != lastLedState) {
      switch (ledMode) {
        case 1:
          setLeds(ledPatterns[status]);
          break;
      }
      lastLedState = status;
    }
  }

  @Override
  protected final Map readPixInfo(Card card, CardChannel channel) {
    // The reader's answer replaces the ATR-based "pix" entry when it is exactly five bytes, three
    // PIX bytes and two status bytes; any other length stores null there. A CardException leaves
    // the base map as it was.
    Map map = super.readPixInfo(card, channel);
    try {
      PixInfo pix = null;
      CardChannel fastChannel = card.getBasicChannel();
      byte[] pixResponse = transmitBytes(pixCommand, fastChannel);
      if (pixResponse != null && pixResponse.length == 5) {
        pix = new PixInfo(pixResponse[0], pixResponse[1], pixResponse[2]);
        log.log(Level.FINE, "PIX: {0}{1}{2}", new Object[]{pixResponse[0], pixResponse[1], pixResponse[2]});
      }
      map.put("pix", pix);
    } catch (Exception ex) {
      // transmitBytes rethrows CardException unchecked
      if (!(ex instanceof CardException)) {
        throw ex;
      }
      log.log(Level.WARNING, "CardException during PIX reading");
    }
    return map;
  }

  @Override
  protected final String readUid(Card card, Map map) {
    // Picopass cards on ISO 14443 B must answer with at least 10 bytes, of which the first 8 form
    // a 16-digit UID; other cards use every byte but the status pair, so a 9-byte reply gives 14
    // hex digits. Replies under 4 bytes give null; createTarget validates the result afterwards.
    String uid = null;
    PixInfo pix = (PixInfo) map.get("pix");
    CardChannel channel = card.getBasicChannel();
    byte[] uidResponse = null;
    boolean picopassUid = false;
    picopassUid = pix != null && pix.getStandard() == IsoStandard.ISO14443_B_3_4 && pix.getCardFamily() == CardFamily.INSIDE_PICOPASS;
    if (picopassUid) {
      uidResponse = transmitBytes(picopassUidCommand, channel);
    } else {
      uidResponse = transmitBytes(uidCommand, channel);
    }
    if (uidResponse != null && uidResponse.length >= 4) {
      uid = "";
      if (!picopassUid) {
        for (int i = 0; i < uidResponse.length - 2; i++) {
          uid += String.format("%02X", uidResponse[i]);
        }
      } else {
        if (uidResponse.length < 10) {
          log.log(Level.FINE, "Error getting Picopass UID");
          uid = null;
        } else {
          for (int i = 0; i < 8; i++) // UID is the first 8 bytes
          {
            uid += String.format("%02X", uidResponse[i]);
          }
        }
      }
    } else {
      log.log(Level.INFO, "Error getting UID: {0}", CardUtils.bytesToHex(uidResponse));
    }
    return uid;
  }

  @Override
  public final byte[] readCommandLength(Card card, byte command, int length) {
    byte[] response = null;
    byte[] answer = null;
    int tries = 0;
    try {
      CardChannel channel = card.getBasicChannel();
      // Writes the block address into the inherited static template, so every later user of
      // readCommand sees it until the next write.
      readCommand[3] = command;
      // No cache or buildCommand here. A two-byte reply starting 0x6F is resent up to 10 more
      // times, 11 sends at most, and a final status-only reply yields null.
      do {
        CommandAPDU cmd = new CommandAPDU(readCommand);
        ResponseAPDU responseAPDU = channel.transmit(cmd);
        response = responseAPDU.getBytes();
        String hex = CardUtils.bytesToHex(responseAPDU.getBytes());
        log.log(Level.FINE, "response: {0}", hex);
      } while (tries++ < 10 && response != null && response.length == 2 && response[0] == 0x6f);
      if (response != null && response.length > 2) {
        answer = Arrays.copyOfRange(response, 0, Math.min(response.length - 2, length));
      }
    } catch (CardException ex) {
      log.log(Level.FINE, "", ex);
    } catch (Exception ex) {
      log.log(Level.WARNING, "", ex);
    }
    return answer;
  }

  protected boolean applyConfig() {
    // Returns true once the Windows branch has sent both commands, even if setBuzzer or setLeds
    // reported failure; elsewhere nothing is sent and false is returned.
    boolean ok = false;
    try {
      Preferences prefs = Preferences.userNodeForPackage(ProxNRollReader.class);
      ledMode = prefs.getInt("proxNRollLeds", 1);
      log.log(Level.FINE, "Prox'N'Roll config: Buzzer {0}, LED {1}", new Object[]{buzzerMode, ledMode});
      if (CardUtils.isWindows()) {
        setBuzzer(buzzerMode);
        switch (ledMode) {
          case 1:
            setLeds(ledPatterns[0]);
            break;
          default:
            setLeds(new byte[]{});
        }
        ok = true;
      } else {
        log.log(Level.FINE, "Prox'N'Roll config only on windows");
      }
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Unable to change Prox''N''Rolls'' config: {0} - {1}", new Object[]{ex.getClass().getName(), ex.getMessage()});
    }
    return ok;
  }

  public boolean setBuzzer(int state) {
    boolean ok = false;
    Card card = null;
    try {
      // A DIRECT connection reaches the reader with no card present; it is closed without reset in
      // finally, and any exception makes the method return false.
      card = terminal.connect("DIRECT");
      byte[] result;
      // SCARD_CTL_CODE(2048)
      int controlCode = 0x312000;

      // State 1 sends only the two-byte prefix; 0 and any other value append two bytes, the last
      // being the state cast to a byte.
      switch (state) {
        case 0:
          result = card.transmitControlCommand(controlCode, new byte[]{0x58, 0x1c, 0x0, 0x0});
          break;
        case 1:
          result = card.transmitControlCommand(controlCode, new byte[]{0x58, 0x1c});
          break;
        default:
          result = card.transmitControlCommand(controlCode, new byte[]{0x58, 0x1c, 0x0, (byte) state});
      }
      log.log(Level.FINE, "Control command buzzer result: {0}", CardUtils.bytesToHex(result));
      ok = true;
    } catch (CardException ex) {
      log.log(Level.WARNING, "setBuzzerState CardException", ex);
    } catch (Exception ex) {
      log.log(Level.WARNING, "setBuzzerState Exception", ex);
    } finally {
      try {
        if (card != null) {
          card.disconnect(false);
        }
      } catch (CardException ex) {
      }
    }
    return ok;
  }

  public boolean setLeds(byte[] state) {
    boolean ok = false;
    Card card = null;
    try {
      card = terminal.connect("DIRECT");
      // SCARD_CTL_CODE(2048)
      int controlCode = 0x312000;
      // The two fixed bytes precede the pattern, so an empty pattern, as applyConfig sends when
      // ledMode is not 1, sends only the prefix.
      byte[] cmd = new byte[2 + state.length];
      cmd[0] = 0x58;
      cmd[1] = 0x1e;
      System.arraycopy(state, 0, cmd, 2, state.length);
      byte[] result = card.transmitControlCommand(controlCode, cmd);
      log.log(Level.FINE, "Control command LED result: {0}", CardUtils.bytesToHex(result));
      ok = true;
    } catch (CardException ex) {
      log.log(Level.WARNING, "setLedsState CardException");
    } catch (Exception ex) {
      log.log(Level.WARNING, "setLedsState Exception", ex);
    } finally {
      try {
        if (card != null) {
          card.disconnect(false);
        }
      } catch (CardException ex) {
      }
    }
    return ok;
  }

}
