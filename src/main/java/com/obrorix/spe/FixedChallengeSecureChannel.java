package com.obrorix.spe;

import com.obrorix.diagnostics.CardUtils;

final class FixedChallengeSecureChannel extends HIDSecureChannel {

    @Override
    protected final byte[] generateHostChallenge() {
        // Fixed 8-byte challenge so cryptograms match the canned card replies.
        return CardUtils.hexToBytes("A0DBF8511987D9F0");
    }
}
