/*
 * Detects and reads contactless cards on one javax.smartcardio terminal. waitForTarget polls until
 * any card already on the reader is lifted and a new one is placed. detectTarget then connects up
 * to maxTries times and passes each Card to createTarget, which walks a numbered order of steps
 * until one yields an AbstractCard. Presence checks and connections lock on CardReader.class, so
 * reader instances in one process take turns. Subclasses change the UID read, PIX lookup, block
 * reads and status signalling by overriding the protected hooks.
 */
package com.obrorix.reader2;

import com.obrorix.CardReaderHost;
import com.obrorix.reader.PixInfo;
import com.obrorix.card.AbstractCard;
import com.obrorix.card.AuthCard;
import com.obrorix.card.BleCard;
import com.obrorix.card.MifareClassicCard;
import com.obrorix.diagnostics.CardChannelLogger;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.JsBridge;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.diagnostics.RequestParams;
import com.obrorix.transit.CalypsoCardFactory;
import com.obrorix.transit.CardNumberFactory;
import com.obrorix.transit.CreditTargetFactory;
import com.obrorix.transit.LoyaltyAveCardFactory;
import com.obrorix.transit.PixTargetFactory;
import com.obrorix.transit.TransitCards;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CardReader {

  private static final Logger logger = LoggerFactory.getLogger(CardReader.class.getName());

  /**
   * Five-byte APDU templates; buildCommand copies readCommand and puts the block address at index
   * 3, while ProxNRollReader writes that index in place.
   */
  protected static final byte[] uidCommand = {(byte) 0xff, (byte) 0xCA, 0, 0, 0};
  protected static final byte[] readCommand = {(byte) 0xff, (byte) 0xB0, 0, 0, 0};

  private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS");

  protected CardTerminal terminal = null;

  private boolean alternateProtocol = false;
  private boolean exclusiveMode = false;

  /**
   * When true, the card is disconnected after it has been read.
   */
  protected boolean disconnectAfterRead = false;

  /**
   * maximum number of tries to connect a card
   */
  protected int maxTries = 3;

  /**
   * Cleared by cancelWait and set again by waitForTarget; both polling loops test it between 100
   * ms sleeps, and volatile lets a cancel from another thread reach them.
   */
  private volatile boolean waiting = true;

  private String readerName = "UKN";

  /**
   * Block-read replies keyed by the boxed command byte, filled by readCommandLength and emptied at
   * the start of every detectTarget, so cached blocks last for one detection pass.
   */
  private final Map responseCache = new HashMap();

  /**
   * Stays null until setContext; while it is null, signalStatus forwards nothing.
   */
  private CardReaderHost context;

  /**
   * Rejects a null terminal at once, since every presence check, connect and getTerminalName call
   * dereferences it.
   */
  public CardReader(CardTerminal terminal) {
    if (terminal == null) {
      throw new NullPointerException();
    }
    this.terminal = terminal;
  }

  /**
   * Empty hook; ProxNRollReader overrides it to load buzzer and LED preferences.
   */
  public void loadSettings() {
  }

  /**
   * Waits for any present card to be removed, then for a card to be placed, then reads it. Returns AbstractCard if something was read from
   * the card, null otherwise. Returns null when .cancelWait is called
   */
  public final AbstractCard waitForTarget(boolean autoProcess) {
    // Set first so a cancelWait from an earlier call does not end this one.
    waiting = true;

    logger.log(Level.FINE, "Call to waitForCard. Is card present={0}", isCardPresent());

    signalStatus(0);

    // Waiting for any present card to be removed
    waitForCardReleased();

    // Waiting for the user to place the card on the reader
    waitForCardPresent();
    // Either wait loop exits once cancelWait clears the flag; returning here keeps a cancelled
    // call from connecting to a card.
    if (!waiting) {
      return null;
    }
    AbstractCard target = detectTarget();

    return target;
  }

  /**
   * Retries while the card stays present and nothing was recognised: with maxTries 3, an
   * unsupported card is connected three times and null is returned. Checked CardExceptions leave
   * through rethrow unchecked. The final status is 2 when a target was read, 3 when a card is
   * present but unsupported, 0 when it is gone.
   */
  public AbstractCard detectTarget() {
    Card card = null;
    AbstractCard target = null;
    try {
      try {
        boolean cardPresent = isCardPresent();
        if (cardPresent) {
          signalStatus(1);
        }
        responseCache.clear();
        int tries = 0;
        while (isCardPresent() && target == null && tries++ < maxTries) {
          // Same class-wide lock as isCardPresent, so no other reader instance polls or connects
          // while this card is read.
          synchronized (CardReader.class) {
            if (tries > 1) {
              logger.log(Level.INFO, "TRY {0}", tries);
            }
            card = terminal.connect("*");
            logger.log(Level.INFO, "A card is present. Protocol: {0}", card.getProtocol());
            target = createTarget(card);
            if (target != null) {
              target.setDisplayName(CardUtils.findCardDescription(card.getATR().getBytes()));
            }
            try {
              // Nulling card stops the finally block from disconnecting again; a failure here is
              // ignored so it cannot lose a target already built.
              if (disconnectAfterRead) {
                card.disconnect(true);
                card = null;
                logger.log(Level.INFO, "Card disconnected");
              }
            } catch (Exception ex) {
            }
          }
        }
      } catch (CardNotPresentException e) {
        logger.log(Level.FINE, "CardNotPresentException");
        throw e;
      } catch (CardException e) {
        throw e;
      } finally {
        // Covers paths where an exception left the card connected.
        try {
          synchronized (CardReader.class) {
            if (disconnectAfterRead && card != null) {
              card.disconnect(true);
              logger.log(Level.INFO, "Card disconnected");
            }
          }
        } catch (Exception ex) {
        }
      }
      boolean cardPresent = isCardPresent();
      if (cardPresent && target != null) {
        signalStatus(2);
      } else if (cardPresent) {
        signalStatus(3);
      } else {
        signalStatus(0);
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
    return target;
  }

  /**
   * ends a wait call
   */
  public final void cancelWait() {
    waiting = false;
  }

  /**
   * Reads one card under exclusive access and returns the first target any step produces. Step 0
   * only reads the UID, so steps run before it get null uid and rawUid; steps 1 and 2 get the
   * validated UID, while 5, 8, 9 and 10 get the raw one. An exception is logged and the method
   * returns null.
   */
  private AbstractCard createTarget(Card card) {
    AbstractCard target = null;
    try {
      logger.log(Level.INFO, "Card ATR {0}", CardUtils.bytesToHex(card.getATR().getBytes()));

      card.beginExclusive();
      CardChannel channel = card.getBasicChannel();
      if (logger.isLoggable(Level.FINER)) {
        // Wrapped only at FINER level, so the factories below then exchange APDUs through the
        // logging channel.
        channel = new CardChannelLogger(channel);
      }

      // reading embedded tags, used by Prox'N'Roll
      Map tagMap = readPixInfo(card, channel);

      // Example: with no configured order and alternateProtocol true, steps run 0, 1, 8, 9, 2, 3,
      // 4, 5, 7, 10, then 999, which lands in the default branch.
      int[] order = RequestParams.getCardOrder(context);
      if (order == null) {
        if (alternateProtocol) {
          order = new int[]{0, 1, 8, 9, 2, 3, 4, 5, 7, 10, 999};
        } else {
          order = new int[]{6, 0, 1, 2, 3, 4, 5, 7, 999};
        }
      }

      String uid = null;
      String rawUid = null;
      for (int i = 0; target == null && i < order.length; i++) {
        switch (order[i]) {
          case 0:
            rawUid = readUid(card, tagMap);
            uid = validateUid(rawUid);
            break;
          case 1:
            target = CardNumberFactory.createSixteenDigitCard(this, card, uid, tagMap);
            break;
          case 2:
            target = CardNumberFactory.createFourteenDigitCard(this, card, uid, tagMap);
            break;
          case 3:
            String codeGroup = RequestParams.getCodeGroup(context);
            RequestParams.getTagId(context);
            target = CreditTargetFactory.createCreditTarget(channel, codeGroup, RequestParams.getRetailerIds(context));
            break;
          case 4:
            target = LoyaltyAveCardFactory.createLoyaltyCard(card, RequestParams.getCodeGroup(context), RequestParams.getTagId(context));
            break;
          case 5:
            target = CalypsoCardFactory.createCalypsoCard(channel, rawUid, tagMap);
            break;
          case 6:
            target = PixTargetFactory.createPixTarget(this, card, channel);
            break;
          case 8:
            target = TransitCards.readOtToulouse(channel, rawUid, tagMap);
            break;
          case 9:
            target = TransitCards.readOtcm(this, card, rawUid, tagMap);
            break;
          case 10:
            target = createExtraTarget(card, channel, rawUid, tagMap);
            break;
          // An 8-hex-digit raw UID, which validateUid always rejects, is accepted only when short
          // UIDs are enabled and the ATR has at least 19 bytes with the listed values; the number
          // is the UID plus eight zeros, e.g. 04A1B2C3 becomes 04A1B2C300000000.
          case 7:
            if (rawUid != null && rawUid.length() == 8 && RequestParams.isShortUids(context)) {
              byte[] atr = card.getATR().getBytes();
              if (atr != null && atr.length >= 19) {
                if (atr[0] == 0x3B & atr[5] == 0x4f & atr[12] == 0x3 & atr[13] == 0x0 & atr[14] == 0x1) {
                  MifareClassicCard shortUidCard = new MifareClassicCard(rawUid + "00000000");
                  shortUidCard.setAccessor((PixInfo) tagMap.get("pix"));
                  target = shortUidCard;
                }
              }
            }
            break;
          // Reached by 999 or any unlisted code: a UID that passed validateUid becomes an AuthCard
          // carrying the stored PIX, if any.
          default:
            if (uid != null) {
              AuthCard authCard = new AuthCard(uid);
              authCard.setAccessor((PixInfo) tagMap.get("pix"));
              target = authCard;
            }
            break;
        }
      }

    } catch (Exception ex) {
      logger.log(Level.SEVERE, "createTarget", ex);
    } finally {
      try {
        // A target counts as BLE when it is a BleCard or its serial starts with 424C45; a null
        // target always takes the release branch.
        if (target == null || (!(target instanceof BleCard || (target.getSerialNumber() != null && (target.getSerialNumber().startsWith("424C45")))))) {
          card.endExclusive();
        } else {
          // 424C45 is "BLE" in hex
          // BLE cards are disconnected instead of released from exclusive access
          card.disconnect(true);
          if (target instanceof BleCard && "-1".equals(((BleCard) target).getNumber())) {
            // A BLE card without mobile id is ignored
            target = null;
            logger.log(Level.WARNING, "Maybe BLEDevice but no MobileID, we ignore it.");
          }
        }
      } catch (CardException e) {
        logger.log(Level.SEVERE, "createTarget", e);
      }
    }
    return target;
  }

  /**
   * The base map holds at most one entry, "pix", set only when PixInfo derives one from the ATR;
   * subclasses may replace it before the factories read it.
   */
  protected Map readPixInfo(Card card, CardChannel channel) {
    Map map = new HashMap();
    PixInfo pix = null;
    if ((pix = PixInfo.fromAtr(card.getATR())) != null) {
      map.put("pix", pix);
    }
    return map;
  }

  /**
   * Hook for step 10; returning null lets the loop go on to the next step.
   */
  protected AbstractCard createExtraTarget(Card card, CardChannel channel, String uid, Map tagMap) {
    // No extra targets
    return null;
  }

  /**
   * Drops the last four hex characters, the status bytes: a reply 04 A1 B2 C3 90 00 gives
   * "04A1B2C3". A reply under two bytes gives null.
   */
  protected String readUid(Card card, Map tagMap) {
    String uid = null;
    CardChannel channel = card.getBasicChannel();
    byte[] uidResponse = transmitBytes(uidCommand, channel);

    String hex = CardUtils.bytesToHex(uidResponse);
    hex = hex != null && hex.length() >= 4 ? hex.substring(0, hex.length() - 4) : null;

    uid = hex;
    return uid;
  }

  /**
   * Nulls a UID with a leading 0000, only zeros, only uppercase F, exactly 8 hex digits, or a
   * trailing 00000000. Example: "04A1B2C3D4E5F6" passes, while "04A1B2C3" and "04A1B2C300000000"
   * are rejected as too short.
   */
  protected String validateUid(String uid) {
    if (uid != null && uid.startsWith("0000")) {
      logger.log(Level.WARNING, "Wrong UID {0}", uid);
      uid = null;
    }
    if (uid != null) {
      if ("".equals(uid.replace('0', ' ').trim())) {
        uid = null;
      } else if ("".equals(uid.replace('F', ' ').trim())) {
        uid = null;
      } else if (uid.length() == 8 || uid.endsWith("00000000")) { // 4 byte UID, alone or padded with zeros
        logger.log(Level.WARNING, "UID too short {0}", uid);
        uid = null;
      }
    }
    return uid;
  }

  public byte[] readCommand(Card card, byte command) {
    return readCommandLength(card, command, Integer.MAX_VALUE);
  }

  /**
   * Returns the reply's data bytes trimmed to length, or null on a status-only reply or any
   * exception, which is only logged. A cached block is reused only when its length equals length:
   * a 16-byte request answered with 18 bytes caches 16 data bytes, so a second such request sends
   * nothing.
   */
  public byte[] readCommandLength(Card card, byte command, int length) {
    byte[] response = null;
    byte[] cache = null;
    if ((cache = (byte[]) responseCache.get(command)) != null && cache.length == length) {
      return cache;
    }
    try {
      CardChannel channel = card.getBasicChannel();
      CommandAPDU cmd = buildCommand(command, length);
      String hex;
      if (logger.isLoggable(Level.FINE)) {
        hex = CardUtils.bytesToHex(cmd.getBytes());
        logger.log(Level.FINE, "question: {0}", hex);
      }
      ResponseAPDU answer = channel.transmit(cmd);
      response = answer.getBytes();
      if (logger.isLoggable(Level.FINE)) {
        hex = CardUtils.bytesToHex(answer.getBytes());
        logger.log(Level.FINE, "response: {0}", hex);
      }
      if (response != null && response.length > 2) {
        response = Arrays.copyOfRange(response, 0, Math.min(response.length - 2, length));
        responseCache.put(command, response);
      } else {
        response = null;
      }
    } catch (CardException e) {
      logger.log(Level.FINE, "", e);
    } catch (Exception e) {
      logger.log(Level.WARNING, "", e);
    }

    return response;
  }

  /**
   * Creates the command to read a block.
   *
   * @param command The block address
   * @param maxLen The expected response length, unused here.
   * @return the read command APDU
   */
  protected CommandAPDU buildCommand(byte command, int maxLen) {
    byte[] cmd = Arrays.copyOf(readCommand, 5);
    cmd[3] = command;
    return new CommandAPDU(cmd);
  }

  /**
   * Block until a card present on the terminal.
   */
  private void waitForCardPresent() {
    // An interrupted sleep is only logged, so polling continues until a card arrives, cancelWait
    // runs or an exception occurs.
    try {
      while (waiting && !isCardPresent()) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          logger.log(Level.FINE, "waitForCardPresent() sleep interrupted");
        }
      }
    } catch (Exception ex) {
      // isCardPresent rethrows CardException unchecked
      if (!(ex instanceof CardException)) {
        throw ex;
      }
      // A CardException ends the wait after a 50 ms pause, and waitForTarget goes on to
      // detectTarget, which checks presence again.
      try {
        logger.log(Level.INFO, "Caught exception: {0} - {1}", new Object[]{ex.getClass().getName(), ex.getMessage()});
        Thread.sleep(50);
      } catch (InterruptedException ie) {
      }
    }
  }

  /**
   * Block until card is not present on the terminal.
   */
  public final void waitForCardReleased() {
    try {
      try {
        while (waiting && isCardPresent()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            logger.log(Level.FINE, "waitForCardReleased() sleep interrupted");
          }
        }
      } catch (Exception ex) {
        // isCardPresent rethrows CardException unchecked
        if (!(ex instanceof CardException)) {
          throw ex;
        }
        logger.log(Level.FINE, "", ex);
      }
      // Only a wait that was not cancelled reports status 0, after one more presence check whose
      // result is only logged.
      if (waiting) {
        if (isCardPresent()) {
          logger.log(Level.FINE, "Error card still present !");
        } else {
          logger.log(Level.FINE, "OK card released !");
        }
        signalStatus(0);
      }
    } catch (Exception ex) {
      if (!(ex instanceof CardException)) {
        throw ex;
      }
      logger.log(Level.FINE, "", ex);
    }
  }

  /**
   * Checks if a card is on the terminal.
   *
   * @return true if card is present
   * @throws CardException
   */
  protected final boolean isCardPresent() {
    boolean present = false;
    Card card;
    synchronized (CardReader.class) {
      try {
        // on Mac with Java 1.7 or 1.8, presence is checked by connecting and disconnecting
        if (CardUtils.getOsName().startsWith("Mac") && (CardUtils.getJavaVersion().startsWith("1.7")
          || CardUtils.getJavaVersion().startsWith("1.8"))) {
          card = terminal.connect("*");
          if (card != null) {
            card.disconnect(false);
          }
          present = card != null;
        } else {
          present = terminal.isCardPresent();
        }
      } catch (CardException ex) {
        // Failures are sorted by the cause's message: no smart card means absent, a timeout counts
        // as present, and any other CardException is thrown on unchecked through rethrow.
        if (ex.getCause() != null && "SCARD_E_NO_SMARTCARD".equals(ex.getCause().getMessage())) {
          present = false;
        } else if (ex.getCause() != null && "SCARD_E_TIMEOUT".equals(ex.getCause().getMessage())) {
          present = true;
        } else {
          throw rethrow(ex);
        }
      }
    }
    return present;
  }

  /**
   * Returns the reply including its two status bytes. The 258-byte buffer fits the longest short
   * reply, 256 data bytes plus the status word; a CardException leaves unchecked.
   */
  public static byte[] transmitBytes(byte[] cmd, CardChannel channel) {
    byte[] responseData = new byte[258];
    int responseLength;
    ByteBuffer apdu = ByteBuffer.wrap(cmd);
    ByteBuffer response = ByteBuffer.wrap(responseData);
    try {
      responseLength = channel.transmit(apdu, response);
    } catch (CardException ex) {
      throw rethrow(ex);
    }
    byte[] responseBytes = Arrays.copyOf(responseData, responseLength);
    return responseBytes;
  }

  /**
   * Status: 0 no card, 1 card detected, 2 card read, 3 card not supported. Only 1 and 3 are forwarded to the host.
   */
  protected void signalStatus(int status) {
    if (context != null && (status == 1 || status == 3)) {
      new JsBridge(context.getWindow()).notifyCardReaderState(status);
    }
  }

  public final String getTerminalName() {
    return terminal.getName();
  }

  public final void setReaderName(String readerName) {
    this.readerName = readerName;
  }

  public final String getReaderName() {
    return readerName;
  }

  public final boolean isAlternateProtocol() {
    return alternateProtocol;
  }

  public final void setAlternateProtocol(boolean alternateProtocol) {
    this.alternateProtocol = alternateProtocol;
  }

  public final void setContext(CardReaderHost context) {
    this.context = context;
  }

  public final boolean isExclusiveMode() {
    return exclusiveMode;
  }

  public final void setExclusiveMode(boolean exclusiveMode) {
    this.exclusiveMode = exclusiveMode;
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site and the erased cast checks nothing, so
    // the checked exception propagates as is; the return type lets callers write throw rethrow(ex)
    // so the branch counts as ending.
    throw (T) thrown;
  }

}
