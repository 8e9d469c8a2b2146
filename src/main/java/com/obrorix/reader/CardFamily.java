/*
 * Lists the card families PixInfo can name from an ATR's PIX bytes; each constant keeps a display
 * label, and toString returns that label instead of the constant name.
 */
package com.obrorix.reader;

public enum CardFamily {
    UNKNOWN("Unknown"),
    MIFARE_1K("Mifare Classic 1K"),
    MIFARE_4K("Mifare Classic 4K"),
    MIFARE_UL("Mifare Ultralight"),
    INSIDE_PICOPASS("Inside Picopass"),
    CALYPSO_INNOVATRON("Calypso B'"),
    ISO15693("ISO 14443 B 3 or 4");
    
    private String label = "";
    
    private CardFamily(String label) {
        this.label = label;
    }
    
    @Override
    public final String toString() {
        return label;
    }
}
