/*
 * Converts Dates to and from UTC text for Simple XML. match() hands Date fields to a
 * DateTransform, while read() and write() serve the Converter role, and both routes share parse()
 * and format(). Parsing checks the whole trimmed text against WIRE, reads the seconds part in UTC,
 * then adds milliseconds and removes any zone offset.
 */
package com.vellevan.rdmscollect.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes java.util.Date values in the web service's form, yyyy-MM-dd'T'HH:mm:ss in UTC
 * (for example 2024-05-01T10:20:30). On reading, fractional seconds and a zone suffix (Z, +hh:mm)
 * are accepted too. Used as a Matcher (new Persister(new DateMatcher())) and as the Converter of
 * Date in a Registry.
 */
public class DateMatcher implements Matcher, Converter<Date> {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Group 1 is the time to the second, group 2 the optional fraction digits and group 3 the
     * optional zone; the colon of an offset may be left out, so +0130 also matches.
     */
    private static final Pattern WIRE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    @Override
    @SuppressWarnings("rawtypes")
    public Transform match(Class type) throws Exception {
        if (Date.class.equals(type))
            return new DateTransform();
        // Other types keep Simple XML's own transforms.
        return null;
    }

    @Override
    public Date read(InputNode node) throws Exception {
        String value = node.getValue();
        // A blank element reads as null rather than failing to parse.
        if (value == null || value.trim().length() == 0)
            return null;
        return parse(value);
    }

    @Override
    public void write(OutputNode node, Date value) throws Exception {
        // A null date leaves the node without a value.
        if (value != null)
            node.setValue(format(value));
    }

    private static SimpleDateFormat utcFormat() {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    private static String format(Date value) {
        return utcFormat().format(value);
    }

    private static Date parse(String text) throws ParseException {
        java.util.regex.Matcher m = WIRE.matcher(text.trim());
        if (!m.matches())
            throw new ParseException("Unparseable date: " + text, 0);
        long time = utcFormat().parse(m.group(1)).getTime();
        String fraction = m.group(2);
        if (fraction != null)
            time += Integer.parseInt((fraction + "00").substring(0, 3));
        String zone = m.group(3);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.replace(":", "");
            int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            // Subtracting the offset gives UTC, so 10:00:00+01:30 becomes 08:30:00; a '-' sign
            // adds the offset instead.
            time -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
        }
        return new Date(time);
    }

    private static class DateTransform implements Transform<Date> {

        @Override
        public Date read(String value) throws Exception {
            return parse(value);
        }

        @Override
        public String write(Date value) throws Exception {
            return format(value);
        }
    }
}
