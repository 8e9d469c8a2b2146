/*
 * Builds CardReader objects for the PC/SC terminals of the default TerminalFactory, choosing the
 * subclass, name and flags by matching each terminal's name in createReader. listReaders and
 * getReader both go through createReader and both also honour a reader registered with
 * setOverrideReader, held in static state and matched by its terminal name. When listing throws on
 * a system whose OS name starts with "Windows 8" or "Windows 1", listReaders resets the JDK
 * provider's PC/SC context through reflection, at most once until a later listing succeeds.
 */
package com.obrorix.reader;

import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;
import com.obrorix.reader2.AccReader;
import com.obrorix.reader2.AcsReader;
import com.obrorix.reader2.BleReader;
import com.obrorix.reader2.CardReader;
import com.obrorix.reader2.CrzwReader;
import com.obrorix.reader2.IdentiveCloud4700Reader;
import com.obrorix.reader2.OmnikeyReader;
import com.obrorix.reader2.ProxNRollReader;
import com.obrorix.reader2.Reader3700;
import com.obrorix.reader2.SclReader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class ReaderFactory {
    private static final Logger logger = LoggerFactory.getLogger(ReaderFactory.class.getName());

    /**
     * Reader registered from outside; null means none, otherwise it is appended by listReaders and
     * returned first by getReader for its terminal name.
     */
    private static CardReader overrideReader = null;
    /**
     * Gates the Windows context reset: cleared after one reset attempt and set again by the next
     * listing that gets a terminal list, so repeated failures trigger only one reset.
     */
    private static boolean resetAllowed = true;

    public static List listReaders() {
        // The cast picks the Collection overload; null means no terminal is skipped.
        return listReaders((Collection) null);
    }

    /**
     * Entries are in terminal order with the override reader last; a terminal with a null name
     * adds a null entry, because createReader returns null for it.
     */
    public static List listReaders(Collection ignored) {
        List ltreaders = new ArrayList();

        try {
            // Listing holds the lock on the CardReader class object, so it does not interleave
            // with other code synchronised on that same object.
            synchronized (CardReader.class) {
        	TerminalFactory factory = TerminalFactory.getDefault();
        	List terminals = factory.terminals().list();

        	if (terminals == null) {
                    logger.fine("Terminals is null");
        	} else {
                    // Re-arms the reset only once a terminal list was actually obtained.
                    resetAllowed = true;
                    for (Iterator it = terminals.iterator(); it.hasNext(); ) {
                        CardTerminal cterm = (CardTerminal) it.next();
                        // ignored holds terminal names to leave out, compared by exact match with
                        // getName.
                        if ((ignored == null) || (! ignored.contains(cterm.getName()))) {
                            ltreaders.add(createReader(cterm));
                        }
                    }
        	}
            }
        } catch (CardException ex) {
            logger.log(Level.FINE, "Unable to get readers list: {0}", ex.getMessage());
            String sosname = CardUtils.getOsName();
            // The "Windows 1" prefix covers names such as "Windows 10" and "Windows 11"; on other
            // systems the failure is only logged and an empty list of real readers results.
            if (sosname.startsWith("Windows 8") | sosname.startsWith("Windows 1")) {
                if (resetAllowed) {
                    boolean breset = resetPcscContext();
                    logger.log(Level.INFO, "Spe Windows 8/10 reset PC/SC context: {0}", breset);
                    resetAllowed = false;
                }
            }
        }

        // The override reader is appended even when listing threw, so a failed listing can still
        // return it.
        if ((overrideReader != null) && ((ignored == null) || (! ignored.contains(overrideReader.getTerminalName())))) {
            ltreaders.add(overrideReader);
        }
        
	return ltreaders;
    }
    
    public static CardReader getReader(String sreader) {
        // Returns null when no terminal has that name, when createReader returns null, or when any
        // exception is thrown, since every exception is only logged at FINE.
        CardReader cdreader = null;
        
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            CardTerminal cardterminal = factory.terminals().getTerminal(sreader);
            // The override is checked before the real terminal, so it wins over a terminal of the
            // same name.
            if (overrideReader != null && overrideReader.getTerminalName().equals(sreader)) {
                cdreader = overrideReader;
            } else if (cardterminal == null) {
                logger.log(Level.FINE, "Unable to find reader with name: {0}", sreader);
            } else {
                cdreader = createReader(cardterminal);
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Unable to get reader: {0}", ex.getMessage());
        }
        
        return cdreader;
    }
    
    /**
     * Branch order decides the result, since the first matching test wins: specific names come
     * before broader ones, e.g. "ACS ACR1252U" reaches the ACR1252 branch before the generic "ACS
     * ACR" prefix test, and any name containing "contactless" in any case falls into the generic
     * contactless branch only if nothing above matched.
     */
    private static CardReader createReader(CardTerminal terminal) {
        CardReader ocreader;
        String sprodinstance = terminal.getName();
        logger.log(Level.FINEST, "Terminal name: {0}", sprodinstance);

        if (sprodinstance == null) {
            // A nameless terminal yields null and skips loadSettings.
            ocreader = null;
        } else if (sprodinstance.contains("Inside Contactless USB reader")) {
            ocreader = new AccReader(terminal);
        } else if (sprodinstance.contains("OMNIKEY CardMan 5x21-CL") | 
                 sprodinstance.contains("OMNIKEY CardMan 5x21 CL") | 
                 sprodinstance.contains("OMNIKEY CardMan 5x21 00 01") |
                 sprodinstance.startsWith("OMNIKEY CardMan (076B:5321) 5321")) {
            ocreader = new OmnikeyReader(terminal);
        } else if (sprodinstance.equals("OMNIKEY CardMan 5x21") | 
                 sprodinstance.equals("OMNIKEY CardMan 5x21 0") | 
                 sprodinstance.equals("OMNIKEY CardMan 5x21 00 00")) {
            // Exact names only: "OMNIKEY CardMan 5x21 00 01" was already taken by the contains
            // tests above, while "OMNIKEY CardMan 5x21 00 00" lands here as a plain CardReader
            // named HIDc.
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(false);
            ocreader.setExclusiveMode(true);
            ocreader.setReaderName("HIDc");
        } else if (sprodinstance.contains("SCL010 Contactless Reader 0") | 
                 sprodinstance.contains("SCM Microsystems Inc. SCL011G Contactless Reader 0") |
                 sprodinstance.contains("SCL01x Contactless") |
                 sprodinstance.matches("SCL01\\d.*Contactless.*")) {
            // matches needs the whole name to fit, e.g. "SCL012 Contactless Reader 1" matches the
            // pattern though it fails the three contains tests.
            ocreader = new SclReader(terminal);
        } else if (sprodinstance.contains("SpringCard Prox'N'Roll")) {
            ocreader = new ProxNRollReader(terminal);
        } else if (sprodinstance.startsWith("SpringCard CrazyWriter Contactless")) {
            ocreader = new CrzwReader(terminal);
        } else if (sprodinstance.contains("CLOUD 4700 F Contactless") | 
                 sprodinstance.equals("CLOUD 4700 F Smart Card Reader 00 01") |
                 sprodinstance.contains("CLOUD 4700 F Smart Card Reader(2)") |
                 sprodinstance.contains("CLOUD 4700 F Dual")) {
            ocreader = new IdentiveCloud4700Reader(terminal);
        } else if (sprodinstance.contains("CLOUD 4700 F")) {
            // Any other CLOUD 4700 F name, e.g. "CLOUD 4700 F Smart Card Reader 00 00", reaches
            // this branch and gets the class's default reader name with "c" appended, plus
            // alternate protocol turned off.
            ocreader = new IdentiveCloud4700Reader(terminal);
            ocreader.setAlternateProtocol(false);
            ocreader.setReaderName(ocreader.getReaderName() + "c");
        } else if (sprodinstance.contains("CLOUD 3700 F") | sprodinstance.contains("uTrust 3700 F")) {
            ocreader = new Reader3700(terminal);
        } else if (sprodinstance.startsWith("HID OMNIKEY 5127 CK") |
                 sprodinstance.startsWith("HID OMNIKEY 5427 CK")) {
            ocreader = new BleReader(terminal);
        } else if (sprodinstance.startsWith("VASCO DP905")) {
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(false);
            ocreader.setExclusiveMode(true);
            ocreader.setReaderName("V905");
        } else if (sprodinstance.contains("Neowave Weneo NFC Reader")) {
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(true);
            ocreader.setExclusiveMode(true);
            ocreader.setReaderName("WEN");
        } else if (sprodinstance.contains("ASK LoGO")) {
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(true);
            ocreader.setExclusiveMode(true);
            ocreader.setReaderName("ASK");
        } else if (sprodinstance.startsWith("ACS ACR1255U")) {
            // ACR1255U and ACR1252 are tested before the generic ACS branch, which would otherwise
            // catch every "ACS ACR" name as a plain CardReader.
            ocreader = new AcsReader(terminal);
            ocreader.setReaderName("ACR1255U");
        } else if (sprodinstance.startsWith("ACS ACR1252")) {
            ocreader = new AcsReader(terminal);
            ocreader.setReaderName("ACR1252");
        } else if (sprodinstance.contains("ACS ACR122") | sprodinstance.startsWith("ACS ACR")) {
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(true);
            ocreader.setExclusiveMode(false);
            ocreader.setReaderName("ACS");
        } else if (sprodinstance.contains("SCL3711")) {
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(true);
            ocreader.setExclusiveMode(false);
            ocreader.setReaderName("3711");
        } else if (sprodinstance.toLowerCase().contains("Contactless".toLowerCase())) {
            ocreader = new CardReader(terminal);
            ocreader.setAlternateProtocol(true);
            ocreader.setExclusiveMode(false);
        } else {
            ocreader = new CardReader(terminal);
        }
        if (ocreader != null) {
            // Settings are loaded last, after the branch has set the reader name and flags.
            ocreader.loadSettings();
        }
        return ocreader;
    }

    /**
     * Passing null removes the override; it is read on the next listReaders or getReader call.
     */
    public static void setOverrideReader(CardReader reader) {
        overrideReader = reader;
    }

    // Re-establishes the PC/SC context of the JDK provider through reflection and clears its cached terminals
    private static boolean resetPcscContext() {
        // Returns true only when every reflective step succeeds; any exception is logged as a
        // warning and gives false.
        boolean bsuccess = false;
        
        try {
            Class<?> native_terminals = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field fcontext = native_terminals.getDeclaredField("contextId");
            fcontext.setAccessible(true);
            // Only a non-zero stored context id is replaced; with zero nothing changes and the
            // method returns false.
            if (fcontext.getLong(native_terminals) != 0) {
                Class<?> native_pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method fpcsc_estab_context = native_pcsc.getDeclaredMethod("SCardEstablishContext", Integer.TYPE);
                fpcsc_estab_context.setAccessible(true);
                Field fidscope = native_pcsc.getDeclaredField("SCARD_SCOPE_USER");
                fidscope.setAccessible(true);
                long lcontid = (Long) fpcsc_estab_context.invoke(native_pcsc, fidscope.getInt(native_pcsc));
                // The new handle is written into contextId, so later provider calls use the fresh
                // context.
                fcontext.setLong(native_terminals, lcontid);
                CardTerminals cterminals = TerminalFactory.getDefault().terminals();
                Field fld_terminals = native_terminals.getDeclaredField("terminals");
                fld_terminals.setAccessible(true);
                Class<?> class_map = Class.forName("java.util.Map");
                Method mth_clear = class_map.getDeclaredMethod("clear");
                // Empties the map read from the terminals field, so entries created under the old
                // context are dropped before the next listing.
                mth_clear.invoke(fld_terminals.get(cterminals));
                bsuccess = true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to reset PC/SC context", ex);
        }
        
        return bsuccess;
    }
}
