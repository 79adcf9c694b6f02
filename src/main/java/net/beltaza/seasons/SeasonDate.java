package net.beltaza.seasons;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date in a season's window: {@code 10-31} is October 31st,
 * {@code easter} moves with the real Easter Sunday - the Computus
 * below - and {@code easter-7} or {@code easter+1} are offsets from it.
 *
 * <p>Month first, day second. Fixed dates resolve against java.time;
 * {@code 02-29} falls back to the 28th in years without a leap day.</p>
 *
 * <p>Resolving is pure date arithmetic.</p>
 */
final class SeasonDate {

    /**
     * matches() needs the whole string: "1-5" and "10-31" pass, but "10-31-2024" does not.
     */
    private static final Pattern FIXED = Pattern.compile("(\\d{1,2})-(\\d{1,2})");
    /**
     * Spaces are allowed around the sign, as in "easter - 7"; up to three digits parse, so 999
     * reaches the range check.
     */
    private static final Pattern EASTER = Pattern.compile("easter\\s*(?:([+-])\\s*(\\d{1,3}))?");
    /** Largest allowed offset from Easter, in days. */
    private static final int MAX_OFFSET = 120;

    private final String text;
    private final boolean easter;
    private final int month;
    private final int day;
    private final int offset;

    private SeasonDate(String text, boolean easter, int month, int day, int offset) {
        this.text = text;
        this.easter = easter;
        this.month = month;
        this.day = day;
        this.offset = offset;
    }

    /**
     * Parses a date expression.
     *
     * @throws IllegalArgumentException when the expression is not a date,
     *         so a typo is reported at load
     */
    static SeasonDate parse(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("the date is missing");
        }
        String normalised = raw.trim().toLowerCase(Locale.ROOT);

        Matcher fixed = FIXED.matcher(normalised);
        if (fixed.matches()) {
            int month = Integer.parseInt(fixed.group(1));
            int day = Integer.parseInt(fixed.group(2));
            if (month < 1 || month > 12) {
                throw new IllegalArgumentException("'" + raw
                        + "': the month comes first (MM-DD) and must be 1-12");
            }
            // Checked against the leap year 2024, so 02-29 is accepted and 02-30 is rejected.
            int longest = YearMonth.of(2024, month).lengthOfMonth();
            if (day < 1 || day > longest) {
                throw new IllegalArgumentException("'" + raw + "': month " + month
                        + " has no day " + day);
            }
            // Keeps the trimmed text in its original case for toString.
            return new SeasonDate(raw.trim(), false, month, day, 0);
        }

        Matcher dynamic = EASTER.matcher(normalised);
        if (dynamic.matches()) {
            int offset = 0;
            if (dynamic.group(1) != null) {
                offset = Integer.parseInt(dynamic.group(2));
                if ("-".equals(dynamic.group(1))) {
                    offset = -offset;
                }
            }
            if (Math.abs(offset) > MAX_OFFSET) {
                throw new IllegalArgumentException("'" + raw
                        + "': at most " + MAX_OFFSET + " days before or after Easter");
            }
            return new SeasonDate(raw.trim(), true, 0, 0, offset);
        }

        throw new IllegalArgumentException("'" + raw + "' is neither MM-DD (like 10-31) nor easter,"
                + " easter-7, easter+1");
    }

    /** The concrete date of this expression in {@code year}. */
    LocalDate in(int year) {
        if (easter) {
            // The offset may cross months: Easter 2024 is March 31, so easter-7 is March 24.
            return easter(year).plusDays(offset);
        }
        YearMonth yearMonth = YearMonth.of(year, month);
        // Clamps the day: 02-29 in 2023 gives February 28.
        return yearMonth.atDay(Math.min(day, yearMonth.lengthOfMonth()));
    }

    /** Easter Sunday - the anonymous Gregorian Computus (Meeus/Jones/Butcher). */
    static LocalDate easter(int year) {
        // Example for 2024: a=10, b=20, c=24, h=4, l=5, m=0, giving (4+5+114)=123, month 123/31=3,
        // day 123%31+1=31, so March 31.
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(year, month, day);
    }

    @Override
    public String toString() {
        return text;
    }
}
