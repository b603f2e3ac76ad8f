/*
 * Returns a new array of the same length with each input byte copied into the same position.
 */
package com.dorsaza.core.cplatform.utilities;

public class BitUtils {
    public static byte[] convertCSharpByte(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        int i= 0;
        for (byte bit : bytes) {
            if (bit > 128) {
                bit -= 256;
            }
            result[i] =bit;
            i++;
        }
        return result;
    }

}
