/*
 * Converts bytes to and from Base64 text, three bytes to four symbols of six bits each, taking the
 * symbol table and the pad character from Shared.
 */
package com.zenmebex.common.encypt;

/**
 * Base64 text form (RFC 4648 alphabet and padding, from Shared) of the encrypted request and
 * reply bodies. encode writes no line breaks; decode skips whitespace.
 */
class Base64 {

    static String encode(byte[] data) {
        // Exact output size: every started group of three bytes yields four symbols, so 5 bytes
        // give (5+2)/3*4 = 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            // Missing trailing bytes count as zero here; the pad checks below decide whether their
            // symbols are written.
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            int group = (b0 << 16) | (b1 << 8) | b2;
            sb.append(Shared.chars.charAt((group >> 18) & 0x3f));
            sb.append(Shared.chars.charAt((group >> 12) & 0x3f));
            // For 5 bytes the last group starts at index 3. Index 4 exists, so the third symbol is
            // real; index 5 does not, so the fourth symbol is the pad.
            sb.append(i + 1 < data.length ? Shared.chars.charAt((group >> 6) & 0x3f) : Shared.pad);
            sb.append(i + 2 < data.length ? Shared.chars.charAt(group & 0x3f) : Shared.pad);
        }
        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException on a symbol outside the alphabet, a symbol after the
     *                                  padding, or a length that is not a whole number of groups
     */
    static byte[] decode(String text) {
        // An upper bound: whitespace only lengthens the text, and every four counted symbols give
        // at most three bytes. The array is trimmed to len at the end.
        byte[] out = new byte[text.length() / 4 * 3];
        int len = 0;
        int group = 0;
        int count = 0;
        int pads = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int value;
            if (c == Shared.pad) {
                pads++;
                value = 0;
            } else {
                value = Shared.chars.indexOf(c);
                // Once any pad has been seen, every later symbol must also be a pad, so padding
                // can only close the text.
                if (value < 0 || pads > 0) {
                    throw new IllegalArgumentException("bad Base64 symbol '" + c + "' at " + i);
                }
            }
            group = (group << 6) | value;
            if (++count == 4) {
                if (pads > 2) {
                    throw new IllegalArgumentException("bad Base64 padding");
                }
                out[len++] = (byte) (group >> 16);
                // One pad means the group carried two bytes; two pads mean it carried one.
                if (pads < 2) {
                    out[len++] = (byte) (group >> 8);
                }
                if (pads < 1) {
                    out[len++] = (byte) group;
                }
                group = 0;
                count = 0;
            }
        }
        if (count != 0) {
            throw new IllegalArgumentException("Base64 text ends inside a group");
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
