/*
 * Builds tourism card objects from transit card data. readOtToulouse selects an application, reads
 * an environment record and a contract record, and walks their bit strings with step machines.
 * From them it gets an issuer id, a contract serial, a tariff and a sale agent, formatted as a
 * 19-digit number. readOtcm instead reads four bytes of block 6 through the reader and accepts a
 * small range of decimal codes. Each public method returns null when no number is found or the
 * card object can't be built.
 */
package com.obrorix.transit;

import com.obrorix.card2.CardCommands;
import com.obrorix.reader.PixInfo;
import com.obrorix.reader2.CardReader;
import com.obrorix.card.TourismIdCard;
import com.obrorix.card.TourismPassCard;
import com.obrorix.diagnostics.BitString;
import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;

public class TransitCards {

    private static final Logger logger = LoggerFactory.getLogger(TransitCards.class.getName());

    /**
     * Returns null when no tourism number is read; a failure building the card, such as a null
     * pixInfo or a non-PixInfo "pix" entry, is logged and also gives null.
     */
    public static TourismIdCard readOtToulouse(CardChannel channel, String cardNumber, Map pixInfo) {
        TourismIdCard otToulouseCard = null;

        String cartePlus = readOtTourismNumber(channel);
        if (cartePlus != null) {
            try {
                otToulouseCard = new TourismIdCard(cardNumber, cartePlus);
                otToulouseCard.setAccessor((PixInfo) pixInfo.get("pix"));

            } catch (Exception e) {
                logger.log(Level.WARNING, "OT Toulouse error", e);
            }
        }


        return otToulouseCard;
    }

    /**
     * Reads block 6 through the reader rather than a channel and returns null unless the bytes
     * hold one of the accepted codes.
     */
    public static TourismPassCard readOtcm(CardReader reader, Card card, String cardNumber, Map pixInfo) {
        TourismPassCard otcmCard = null;

        String cartePlus = null;
        byte[] resp;
        if ((resp = reader.readCommandLength(card, (byte) 6, 4)) == null) {
            cartePlus = null;

        } else {
            // The bytes are reversed before the bit view is built, so the bit range below is taken
            // from the reversed order.
            BitString bitStr = new BitString(reverse(resp));
            byte[] b = bitStr.substring(1, 16).toByteArray();
            // A result of any other length leaves cartePlus null. Two bytes are read big-endian as
            // a signed short, so 0x3C29 gives 15401, which is accepted and returned as "15401".
            if (b.length == 2) {
                ByteBuffer bb = ByteBuffer.wrap(b);
                short val = bb.getShort();
                if (val >= 15401 && val <= 15409) {
                    cartePlus = Short.toString(val);

                } else {
                    cartePlus = null;
                }
            }
        }

        if (cartePlus != null) {
            try {
                otcmCard = new TourismPassCard(cardNumber, cartePlus);
                otcmCard.setAccessor((PixInfo) pixInfo.get("pix"));

            } catch (Exception e) {
                logger.log(Level.WARNING, "OTCM RTM error", e);
            }
        }


        return otcmCard;
    }

    /**
     * Returns the 19-digit number, or null when the application can't be selected, either record
     * is missing, any check fails, or parsing throws.
     */
    private static String readOtTourismNumber(CardChannel channel) {
        String cartePlus = null;

        try {

            // Bit patterns are written as strings of '0' and '1' for BitString searches; the
            // network id is six hex characters.
            String E_ENV_HOLDER = "0000111";
            String E_CONTRACT_EVENT = "1110111";
            String CONTRACTSALEAGENT_CANCELED = "0000101000";
            String ENVNETWORKID = "250916";
            // Holds boxed Byte values, so contains below matches the Byte read from the
            // environment record by value.
            List APPLICATIONISSUERID = Arrays.asList(new Byte[]{
                        (byte) 1,
                        (byte) 80,
                        (byte) 81,
                        (byte) 82});


            boolean ok = CardCommands.selectApplication(channel);
            if (ok) {

                byte ENV_NETWORK = (byte) 0x000B;
                byte CONTRACTS_NETWORK = (byte) 0x0005;
                byte APPLICATIONISSUERID_ = (byte) 59;
                byte CONTRACTSALEAGENT = (byte) -1;


                byte[] envBytes = null;
                byte[] contractBytes = null;
                // The contract record is read only after an environment record is returned, so a
                // non-null contractBytes means both exist.
                envBytes = CardCommands.readRecord(ENV_NETWORK,
                        (byte) 0,
                        APPLICATIONISSUERID_,
                        channel);
                if (envBytes != null) {
                    contractBytes = CardCommands.readRecord(CONTRACTS_NETWORK,
                            (byte) 0,
                            CONTRACTSALEAGENT,
                            channel);
                }

                byte[] contractSerialNumber = null;
                Byte contractSaleAgent = null;
                Byte environnementApplicationIssuerId = null;
                byte[] contractTariff = null;

                if (contractBytes != null) {

                    BitString envBitString = new BitString(envBytes);
                    BitString contractBitString = new BitString(contractBytes);

                    // Environment record
                    int cursorenv = 0;
                    int stepenv = 1;
                    // Step 1 finds the holder pattern, step 2 checks the three bytes right after
                    // it, and step 3 checks the byte 24 bits further on. A negative cursor or a
                    // failed check (stepenv 999) ends the loop with the issuer id null. After step
                    // 3, one more pass hits default and the loop stops.
                    do {

                        switch (stepenv) {

                            case 1:

                                // A negative index here ends the loop at the condition below with
                                // no issuer id.
                                cursorenv = envBitString.indexOf(cursorenv, new BitString(E_ENV_HOLDER));
                                break;


                            case 2:

                                cursorenv += E_ENV_HOLDER.length();

                                // envNetworkId
                                int ENV_Network_Byte_position = cursorenv;

                                // The 24 bits after the pattern, compared as hex text with the
                                // expected id.
                                byte[] nwid = envBitString.getBytes(ENV_Network_Byte_position, 3);
                                String netwid = CardUtils.bytesToHex(nwid);

                                if (!ENVNETWORKID.equals(netwid)) {
                                    logger.log(Level.WARNING, "Incorrect envNetworkId. Found {0} expecting {1}", new Object[]{netwid, ENVNETWORKID});
                                    stepenv = 999;
                                    environnementApplicationIssuerId = null;
                                }
                                break;

                            case 3:
                                // envApplicationIssuerId

                                int application_Issuer_Byte_position = cursorenv + 24;

                                // The issuer byte sits just past the 24-bit network id.
                                environnementApplicationIssuerId = envBitString.getByte(application_Issuer_Byte_position);

                                if (!APPLICATIONISSUERID.contains(environnementApplicationIssuerId)) {
                                    logger.log(Level.WARNING, "Incorrect envApplicationIssuerId. Found {0}", new Object[]{environnementApplicationIssuerId});

                                    stepenv = 999;
                                    environnementApplicationIssuerId = null;
                                }
                                break;

                            default:
                                break;
                        }
                    } while (cursorenv >= 0 && stepenv++ <= 3);



                    // Contract records, one every contractsSize bits
                    int contractsSize = 232;

                    int cursorcontract = 0;

                    int stepcontract = 1;
                    int contractsConsumed = 0;
                    // Each contract starts contractsSize bits after the previous one. Any failed
                    // check sets stepcontract back to 1 so parsing moves to the next contract. The loop
                    // ends after step 8, on a cursor outside the record, or when no issuer id was
                    // accepted.
                    do {

                        switch (stepcontract++) {
                            case 1:

                                contractSerialNumber = null;
                                contractSaleAgent = null;
                                contractTariff = null;
                                // Contract k starts at bit 232*k: the first pass reads from 0, a
                                // retry after a failed check from 232, the next from 464.
                                cursorcontract = contractsConsumed++ * contractsSize;
                                break;

                            case 2:

                                // The event pattern must start exactly at the contract start; a
                                // match found further on counts as a miss.
                                if (contractBitString.indexOf(cursorcontract, new BitString(E_CONTRACT_EVENT)) != cursorcontract) {
                                    stepcontract = 1;
                                }
                                break;

                            case 3:
                                // Skips the 7-bit event pattern and 8 more bits, so for the
                                // contract at bit 232 the tariff starts at 247.
                                cursorcontract += E_CONTRACT_EVENT.length() + 8;
                                break;


                            // In that example the 16 tariff bits run from 247 and the 32 serial
                            // bits from 263, which leaves the cursor at 295.
                            case 4:
                                // contractTariff
                                contractTariff = contractBitString.getBytes(cursorcontract, 2);
                                cursorcontract += 16;

                                break;


                            case 5:
                                // contractSerialNumber


                                contractSerialNumber = contractBitString.getBytes(cursorcontract, 4);

                                cursorcontract += 32;
                                break;

                            case 6:

                                // Searches forward for the cancel pattern; a negative result ends
                                // the loop with no sale agent, so no number is returned.
                                cursorcontract = contractBitString.indexOf(cursorcontract, new BitString(CONTRACTSALEAGENT_CANCELED));

                                break;

                            case 7:

                                // Test if contract is not cancelled
                                byte canceled = contractBitString.getByte(cursorcontract - 8);

                                // The byte starting 8 bits before the pattern must be zero;
                                // otherwise parsing moves to the next contract, whose step 1
                                // clears the fields read so far.
                                if (canceled != 0) {
                                    stepcontract = 1;
                                }
                                break;

                            case 8:
                                // contractSaleAgent

                                cursorcontract += (CONTRACTSALEAGENT_CANCELED.length() + 14) + 16;

                                // The sale agent is the byte 40 bits past the start of the cancel
                                // pattern; stepcontract is now 9, which ends the loop with this
                                // contract's fields.
                                contractSaleAgent = contractBitString.getByte(cursorcontract);

                                break;

                        }
                    } while (environnementApplicationIssuerId != null && (cursorcontract >= 0 && cursorcontract < contractBitString.length()) && stepcontract <= 8);

                }


                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "envApplicationIssuerId={0} contractSerialNumber={1} contractDataSaleAgent={2} contractTarif={3}",
                            new Object[]{environnementApplicationIssuerId,
                                CardUtils.bytesToHex(contractSerialNumber),
                                contractSaleAgent,
                                CardUtils.bytesToHex(contractTariff)});
                }


                // A field is null when its step was not reached, so any early exit, or a move past
                // the last contract (step 1 clears them), gives no number.
                boolean result = environnementApplicationIssuerId != null & contractSerialNumber != null & contractSaleAgent != null & contractTariff != null;
                if (result) {

                    // Issuer and agent are masked to 0..255, so each fits three digits.
                    int emetteur = environnementApplicationIssuerId.byteValue() & 0xFF;
                    // The serial is read as signed and masked to unsigned 32 bits: FF FF FF FF
                    // gives -1, then 4294967295, which still fits ten digits.
                    long carte = new BigInteger(contractSerialNumber).longValue() & 0xFFFFFFFFL;
                    int mandataire = contractSaleAgent.byteValue() & 0xFF;
                    // 3 + 10 + 3 + 3 digits, e.g. issuer 1, serial 42, agent 7 and tariff 12 give
                    // "0010000000042007012". The tariff is read unsigned and capped at 999 to keep
                    // three digits.
                    String cardName = String.format("%1$03d%2$010d%3$03d%4$03d",
                            emetteur,
                            carte,
                            mandataire,
                            Math.min(new BigInteger(1, contractTariff).intValue(), 999));
                    cartePlus = cardName;
                }
            }
        } catch (Exception e) {
            // cartePlus is set only after every check passes, so any exception leaves it null.
            logger.log(Level.FINE, "Failed to read OT Tourism card", e);
        }

        return cartePlus;
    }

    /**
     * Returns a new array with the byte order reversed; an empty array gives an empty array.
     */
    private static byte[] reverse(byte[] bytes) {
        byte[] b = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            b[i] = bytes[bytes.length - i - 1];
        }

        return b;
    }

}
