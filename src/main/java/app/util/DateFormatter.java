/*
 * Converts server date strings into display text. A single private step parses the "yyyy-MM-dd"
 * prefix and formats the result with the given output format. The three public methods differ only
 * in that output pattern and in failure handling: two pass ParseException on to the caller, while
 * formatDate catches it and echoes the input.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Turns the dates of the served data into labels in the device locale. Dates come as "yyyy-MM-dd",
 * possibly followed by a time, as in "2024-07-12 10:30:00"; only the date part is read. New
 * formatters are made on every call because SimpleDateFormat is not thread-safe.
 */
public abstract class DateFormatter {

    private static String format(String date, DateFormat outputFormat) throws ParseException {
        // The parser is lenient by default, so "2024-13-01" rolls over to January 2025 instead of
        // failing. Parsing and formatting both use the default time zone, so the calendar day is
        // kept.
        return outputFormat.format(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date));
    }

    /**
     * Weekday, day, month and year: "2024-07-12" gives "Friday, 12 July 2024". Throws on a date it
     * cannot read.
     */
    public static String formatLongDate(String date) throws ParseException {
        // Weekday and month names come from the device locale, so the output is in English only on
        // an English device.
        return format(date, new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()));
    }

    /**
     * Weekday, day and month: "2024-07-12" gives "Friday, 12 July". Throws on a day it cannot
     * read.
     */
    public static String formatDay(String day) throws ParseException {
        return format(day, new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault()));
    }

    /**
     * The locale's medium date: "2024-07-12" gives "Jul 12, 2024" in English. A date it cannot
     * read, such as "", is returned as given.
     */
    public static String formatDate(String date) {
        try {
            return format(date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
        } catch (ParseException e) {
            return date;
        }
    }
}
