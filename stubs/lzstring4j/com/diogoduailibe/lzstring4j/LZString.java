// Stand-in for the lzstring4j library, which no registry serves; see README.md.
package com.diogoduailibe.lzstring4j;

import blazing.chain.LZSEncoding;

/**
 * Stand-in for the lzstring4j library, which no registry serves here: the two calls the app makes,
 * handed on to blazingchain's LZSEncoding.
 */
public class LZString {

    public static String compressToUTF16(String text) {
        return LZSEncoding.compressToUTF16(text);
    }

    public static String decompressFromUTF16(String compressed) {
        return LZSEncoding.decompressFromUTF16(compressed);
    }
}
