package com.myapp.util.text;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders strings the way a person reads them: runs of digits compare by their numeric value, the
 * other parts alphabetically, so "2x'a'" comes before "10x'a'".
 */
public class NumericStringComparator implements Comparator<String> {

    /**
     * A zero-width split at each digit/non-digit border, so "ab12c" gives "ab", "12", "c".
     */
    private static final String CHUNK_BORDER = "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)";

    @Override
    public int compare(String a, String b) {
        String[] chunksA = a.split(CHUNK_BORDER);
        String[] chunksB = b.split(CHUNK_BORDER);
        for (int i = 0; i < Math.min(chunksA.length, chunksB.length); i++) {
            String x = chunksA[i];
            String y = chunksB[i];
            // BigInteger handles digit runs of any length; "007" and "7" compare equal here.
            int result = isNumber(x) && isNumber(y)
                    ? new BigInteger(x).compareTo(new BigInteger(y))
                    : x.compareTo(y);
            if (result != 0) {
                return result;
            }
        }
        int result = Integer.compare(chunksA.length, chunksB.length);
        // Chunks equal in value, as "007" and "7", fall back to plain order, so only equal strings
        // give 0.
        return result != 0 ? result : a.compareTo(b);
    }

    private static boolean isNumber(String chunk) {
        return !chunk.isEmpty() && Character.isDigit(chunk.charAt(0));
    }
}
