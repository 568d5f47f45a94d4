/*
 * Walks upward from min and cuts the range into runs that share a prefix, vary one digit and end
 * in free digits, with one alternative per run. For 25 to 47 the runs 25-29, 30-39 and 40-47 give
 * (2[5-9]|3\d{1}|4[0-7]).
 */
package com.lorrovia.sdk.android.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a regex that matches exactly the decimal integers of a range, without sign or leading
 * zeros. For example 2000-2100 gives (20\d{2}|2100).
 */
public class NumericRangeRegexGenerator {

    public static String rangeRegex(String min, String max) {
        long lo = Long.parseLong(min.trim());
        long hi = Long.parseLong(max.trim());
        List<String> parts = new ArrayList<>();
        // Numbers of each length are covered separately, so no pattern allows a leading zero.
        for (long end = 9; lo <= hi; end = end * 10 + 9) {
            if (lo > end) continue;
            long to = Math.min(hi, end);
            while (lo <= to) {
                // Step becomes the largest power of ten that divides lo and whose full block still
                // fits within to. The lo > 0 test keeps 0 at step 1, where block would otherwise
                // index digit -1.
                long step = 1;
                while (lo > 0 && lo % (step * 10) == 0 && lo + step * 10 - 1 <= to) step *= 10;
                // Stops at the next carry of the step's digit: from 25 at step 1, 10 - 5 allows
                // only 25-29.
                long count = Math.min((to - lo + 1) / step, 10 - (lo / step) % 10);
                parts.add(block(lo, lo + count * step - 1, step));
                lo += count * step;
            }
        }
        // (?!) never matches; it is returned when min exceeds max.
        return parts.isEmpty() ? "(?!)" : "(" + String.join("|", parts) + ")";
    }

    /**
     * One block shares every digit before the step's digit, which runs over a range, and ends in
     * free digits.
     */
    private static String block(long from, long to, long step) {
        String a = String.valueOf(from), b = String.valueOf(to);
        int free = String.valueOf(step).length() - 1, at = a.length() - free - 1;
        char d1 = a.charAt(at), d2 = b.charAt(at);
        return a.substring(0, at) + (d1 == d2 ? String.valueOf(d1) : "[" + d1 + "-" + d2 + "]")
                + (free > 0 ? "\\d{" + free + "}" : "");
    }
}
