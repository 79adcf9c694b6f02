package net.beltaza.seasons;

import java.time.LocalDate;

/**
 * A season window over two {@link SeasonDate}s - possibly across New Year's Eve.
 *
 * A window whose end date comes before its start date runs into the next year,
 * e.g. November 15 to January 10.
 */
record Window(SeasonDate from, SeasonDate to) {

    /** One window, on real dates. */
    record Span(LocalDate start, LocalDate end) {

        boolean contains(LocalDate day) {
            // Both ends are inclusive.
            return !day.isBefore(start) && !day.isAfter(end);
        }
    }

    /** The window that starts in that year - and runs into the next one if it has to. */
    Span startingIn(int year) {
        LocalDate start = from.in(year);
        LocalDate end = to.in(year);
        // The window crosses the year. For Nov 15 to Jan 10 starting in year Y, the end moves to
        // Jan 10 of Y+1.
        if (end.isBefore(start)) {
            end = to.in(year + 1);
        }
        return new Span(start, end);
    }

    /** The window this day is in, if any. */
    Span at(LocalDate today) {
        // Only last year's and this year's starts are tried. A window that starts next year begins
        // after today and cannot contain it.
        for (int year = today.getYear() - 1; year <= today.getYear(); year++) {
            Span span = startingIn(year);
            if (span.contains(today)) {
                return span;
            }
        }
        return null;
    }

    /** The next window that starts after this day. */
    Span next(LocalDate today) {
        // Tries this year and the next two before the fallback.
        for (int year = today.getYear(); year <= today.getYear() + 2; year++) {
            Span span = startingIn(year);
            if (span.start().isAfter(today)) {
                return span;
            }
        }
        return startingIn(today.getYear() + 3); // fallback when none of the next years matched
    }

    boolean contains(LocalDate today) {
        return at(today) != null;
    }
}
