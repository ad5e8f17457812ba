/*
 * Converts between text and long amounts in minor units, so a currency with 2 decimals holds 12.34
 * as 1234. parse reads user input that may contain grouping commas, underscores and k/m/b/t
 * suffixes. fromStored reads saved values. plain, exact and shortForm turn units back into text,
 * and plus adds without passing MAX. Both readers return -1 for unreadable text and cut extra
 * decimals instead of rounding them.
 */
package net.beltaza.currencies;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

final class Amounts {
    private Amounts() { }

    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);
    /**
     * Upper bound for amounts: parse rejects anything above it, while fromStored and plus clamp to
     * it.
     */
    static final long MAX = Long.MAX_VALUE / 4;
    // A single comma followed by one or two digits is read as a decimal separator.
    private static final Pattern DECIMAL_COMMA = Pattern.compile("^\\d+,\\d{1,2}[kmbtKMBT]?$");

    /**
     * Returns 10 to the power of decimals, so 2 gives 100.
     */
    static long scale(int decimals) {
        long result = 1;
        for (int index = 0; index < decimals; index++) {
            result *= 10;
        }
        return result;
    }

    static long parse(String value, int decimals) {
        if (value == null) return -1;
        String text = value.trim();
        // "12,5k" becomes "12.5k". "1,250" has three digits after its comma, so the comma is
        // dropped as a grouping separator below, giving 1250.
        if (DECIMAL_COMMA.matcher(text).matches()) text = text.replace(',', '.');
        text = text.replace(",", "").replace("_", "").toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return -1;
        BigDecimal multiplier = BigDecimal.ONE;
        switch (text.charAt(text.length() - 1)) {
            case 'k' -> multiplier = BigDecimal.valueOf(1_000L);
            case 'm' -> multiplier = BigDecimal.valueOf(1_000_000L);
            case 'b' -> multiplier = BigDecimal.valueOf(1_000_000_000L);
            case 't' -> multiplier = BigDecimal.valueOf(1_000_000_000_000L);
            default -> {
            }
        }
        // The reference comparison works because the default branch leaves the ONE constant itself
        // in place.
        if (multiplier != BigDecimal.ONE) {
            text = text.substring(0, text.length() - 1).trim();
        }
        // Rejects signs, exponents and a bare suffix such as "k", which is empty once the suffix
        // is stripped.
        if (!text.matches("\\d+(\\.\\d+)?|\\.\\d+")) return -1;
        try {
            // With 2 decimals, "1.5k" gives 1500, which is scaled to 1500.00 and shifted to
            // 150000. Digits past decimals are cut, not rounded.
            BigDecimal result = new BigDecimal(text).multiply(multiplier)
                    .setScale(decimals, RoundingMode.DOWN)
                    .movePointRight(decimals);
            if (result.signum() < 0 || result.compareTo(BigDecimal.valueOf(MAX)) > 0) return -1;
            return result.longValueExact();
        } catch (ArithmeticException | NumberFormatException invalid) {
            return -1;
        }
    }

    static long fromStored(String value, int decimals) {
        if (value == null || value.isBlank()) return -1;
        try {
            BigDecimal amount = new BigDecimal(value.trim())
                    .setScale(decimals, RoundingMode.DOWN)
                    .movePointRight(decimals);
            // Unlike parse, this clamps out-of-range stored values: negatives become 0 and
            // oversized values become MAX.
            if (amount.signum() < 0) return 0;
            return amount.compareTo(BigDecimal.valueOf(MAX)) > 0 ? MAX : amount.longValueExact();
        } catch (ArithmeticException | NumberFormatException invalid) {
            return -1;
        }
    }

    static String plain(long units, int decimals) {
        // 150000 units with 2 decimals give "1500", since trailing zeros are dropped.
        return BigDecimal.valueOf(units, decimals).stripTrailingZeros().toPlainString();
    }

    static String exact(long units, int decimals) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) pattern.append('.').append("0".repeat(decimals));
        DecimalFormat formatter = new DecimalFormat(pattern.toString(), SYMBOLS);
        formatter.setRoundingMode(RoundingMode.DOWN);
        return formatter.format(BigDecimal.valueOf(units, decimals));
    }

    static String shortForm(long units, int decimals) {
        BigDecimal amount = BigDecimal.valueOf(units, decimals);
        String[] suffix = {"T", "B", "M", "K"};
        long[] divisor = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L};
        for (int index = 0; index < divisor.length; index++) {
            BigDecimal threshold = BigDecimal.valueOf(divisor[index]);
            // Thresholds are tried from largest down, so the first one met picks the suffix.
            // Amounts under 1,000 fall back to exact.
            if (amount.compareTo(threshold) >= 0) {
                DecimalFormat formatter = new DecimalFormat("#,##0.##", SYMBOLS);
                formatter.setRoundingMode(RoundingMode.DOWN);
                // 1234567.89 divided by a million truncates to 1.2345 and formats as 1.23M.
                return formatter.format(amount.divide(threshold, 4, RoundingMode.DOWN)) + suffix[index];
            }
        }
        return exact(units, decimals);
    }

    // Saturating addition: caps at MAX on overflow or when the sum exceeds MAX.
    static long plus(long first, long second) {
        long result = first + second;
        // Overflow shows as a result whose sign differs from the signs of both operands.
        if (((first ^ result) & (second ^ result)) < 0 || result > MAX) return MAX;
        return result;
    }

}
