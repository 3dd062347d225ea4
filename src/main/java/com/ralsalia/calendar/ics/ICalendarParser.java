/*
 * Reads an iCalendar or vCalendar text from a file path or content URI fully into memory and fills
 * one CalendarEvent from it. parse checks for a leading BEGIN:VCALENDAR, then hands TZ lines,
 * VTIMEZONE blocks and VEVENT or VTODO blocks to helpers that all consume the shared reader and
 * write into the shared event field. Timezone data is applied as it is met, so it only affects
 * DTSTART and DTEND lines after it. readAll stores the input length in streamLength, which bounds
 * the mark and reset lookahead used to unfold lines.
 */
package com.ralsalia.calendar.ics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ICalendarParser {
    private Context mContext;
    private BufferedReader reader;
    private CalendarEvent event = new CalendarEvent();
    private int streamLength = 0;

    ICalendarParser(Context context) {
        mContext = context;
    }

    /**
     * Trims the value and turns the literal escapes \r, \n and \t into control characters; other
     * backslash escapes such as \, and \; stay as they are, e.g. a\nb becomes a, newline, b.
     */
    private String unescape(String str) {
        return str.trim().replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
    }

    /**
     * Returns the first colon's position only when something precedes it; a line starting with ':'
     * or lacking one gives -1, which callers treat as having no property value.
     */
    private int findColonIndex(String line) {
        int index = line.indexOf(":");
        if (index > 0 && index < line.length()) {
            return index;
        }
        return -1;
    }

    /**
     * Same rule as findColonIndex, applied to the first "--"; parseEvent uses it to cut an
     * unencoded DESCRIPTION at that marker.
     */
    private int findDashIndex(String line) {
        int index = line.indexOf("--");
        if (index > 0 && index < line.length()) {
            return index;
        }
        return -1;
    }

    /**
     * Converts a signed HHMM or HH:MM offset to milliseconds: "-05:30" becomes "-0530", giving
     * 5*3600000 + 30*60000 = 19800000, negated to -19800000. Null, a missing sign or non-digit
     * hours or minutes yield 0.
     */
    private int parseUtcOffset(String s) {
        int off = 0;
        if (s != null) {
            s = s.replace(":", "");
            boolean sign = false;
            if (s.charAt(0) == '+') {
                sign = true;
            } else if (s.charAt(0) == '-') {
                sign = false;
            } else {
                return off;
            }
            try {
                off = Integer.parseInt(s.substring(1, 3)) * 60 * 60 * 1000
                        + Integer.parseInt(s.substring(3, 5)) * 60 * 1000;
                if (!sign) {
                    off = -off;
                }
            } catch (NumberFormatException numberFormatException) {
                return off;
            }
        }
        return off;
    }

    /**
     * Handles a vCalendar TZ property: the text after the first colon is parsed as an offset and
     * applied to the event. Unlike findColonIndex, a colon at position 0 is accepted; the result
     * is true once an offset was applied.
     */
    private boolean parseTimezoneLine(String str) {
        str = str.trim();
        boolean result = false;
        int i = str.indexOf(":");
        if (i >= str.length() || i < 0) {
            return result;
        }
        str = str.substring(i + 1, str.length()).trim();
        event.setTimezoneOffset(parseUtcOffset(str));
        result = true;
        return result;
    }

    /**
     * Consumes lines up to END:VTIMEZONE and returns true there, or false at end of input or on
     * any exception. Only TZOFFSETTO inside a STANDARD subcomponent is used; DAYLIGHT contents
     * fall through to the outer loop's skip, so daylight offsets never change the event, and with
     * several STANDARD blocks the last one wins.
     */
    private boolean parseTimezoneBlock() {

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int index = findColonIndex(line);
                if (index == -1)
                    continue;
                if (line.startsWith("TZID")) {
                    continue;
                }
                if (line.startsWith("BEGIN:STANDARD")) {
                    while ((line = reader.readLine()) != null) {
                        index = findColonIndex(line);
                        if (index == -1)
                            continue;
                        if (line.startsWith("DTSTART") || line.startsWith("TZOFFSETFROM"))
                            continue;
                        if (line.startsWith("TZOFFSETTO")) {
                            String daylightUTCOffset = line.substring(index + 1, line.length())
                                    .trim();
                            event.setTimezoneOffset(parseUtcOffset(daylightUTCOffset));
                            continue;
                        }
                        if (line.startsWith("END:STANDARD"))
                            break;

                    }

                    continue;
                }

                else if (line.startsWith("BEGIN:DAYLIGHT")) {
                    continue;
                }
                else if (line.startsWith("END:VTIMEZONE")) {
                    return true;
                } else {
                    continue;
                }
            }
        } catch (Exception exception) {
            return false;
        }
        return false;

    }

    // Counts the folded lines (starting with a space or a tab) that follow the current one.
    private int countContinuationLines() {
        String line = "";
        int count;

        count = 0;
        try {
            line = reader.readLine();
            // Each call reads one line ahead and recurses while that line begins with a space (32)
            // or tab (9), so two folded lines followed by an ordinary one return 2 after consuming
            // all three; the caller must reset the reader afterwards.
            if (line != null && !line.isEmpty() && (32 == (byte) line.charAt(0) || 9 == (byte) line.charAt(0))) {
                count += countContinuationLines() + 1;
            }
        } catch (IOException e) {
            return count;
        }

        return count;
    }

    /**
     * Marks the reader with streamLength, the input's byte length, as the read-ahead limit before
     * countContinuationLines looks ahead, then resets and re-reads exactly that many lines,
     * appending each trimmed, e.g. SUMMARY:Team plus the folded line " meeting" becomes
     * SUMMARY:Teammeeting before unescape.
     */
    private String readUnfoldedLine(String line) {
        int len = 0;
        try {
            reader.mark(streamLength);
            len = countContinuationLines();
            reader.reset();

            for (int i = 1; i <= len; i++) {
                String tmp = reader.readLine();
                if (tmp != null) {
                    line += tmp.trim();
                }
            }

        } catch (IOException ex) {
            return unescape(line);
        }

        return unescape(line);
    }

    /**
     * Reads properties until END:VEVENT or END:VTODO, which set type 1 and return true; end of
     * input or any exception returns false. Matching uses the untrimmed line, and fields set by an
     * earlier component stay unless overwritten here.
     */
    private boolean parseEvent() {
        boolean result = true;
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // DTSTART and DTEND take everything after the first colon, so parameters such as
                // TZID=... before it are ignored and the time is read in the event's current
                // timezone.
                if (line.startsWith("DTSTART")) {
                    line = line.trim();
                    int index = findColonIndex(line);
                    if (index != -1) {
                        event.setStart(line.substring(index + 1, line.length()));
                    }
                } else if (line.startsWith("DTEND")) {
                    line = line.trim();
                    int index = findColonIndex(line);
                    if (index != -1) {
                        event.setEnd(line.substring(index + 1, line.length()));
                    }
                } else if (line.startsWith("SUMMARY")) {
                    // readPropertyValue yields a value only for ENCODING-declared properties;
                    // otherwise the line is unfolded and the text after its first colon is kept,
                    // so colons inside the value survive.
                    String tmp = readPropertyValue(line);
                    if (tmp == null) {
                        tmp = readUnfoldedLine(line);
                        int index = findColonIndex(tmp);
                        if (index != -1) {
                            event.setSummary(tmp.substring(index + 1, tmp.length()));
                        }
                    } else {
                        event.setSummary(tmp);
                    }
                } else if (line.startsWith("LOCATION")) {
                    String tmp = readPropertyValue(line);
                    if (tmp == null) {
                        tmp = readUnfoldedLine(line);
                        int index = findColonIndex(tmp);
                        if (index != -1) {
                            event.setLocation(tmp.substring(index + 1, tmp.length()));
                        }
                    } else {
                        event.setLocation(tmp);
                    }
                } else if (line.startsWith("DESCRIPTION")) {
                    String tmp = readPropertyValue(line);
                    if (tmp == null) {
                        tmp = readUnfoldedLine(line);
                        // An unencoded description keeps only the trimmed text after the first
                        // "--", e.g. DESCRIPTION:Notes -- bring slides gives bring slides; without
                        // "--" the description is left unchanged.
                        int index = findDashIndex(tmp);
                        if (index != -1) {
                            event.setDescription(tmp.substring(index + 2, tmp.length()).trim());
                        }
                    } else {
                        event.setDescription(tmp);
                    }
                } else if (line.startsWith("BEGIN:VALARM")) {
                    // Alarm contents are skipped so a VALARM's own DESCRIPTION or SUMMARY cannot
                    // overwrite the event's fields.
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("END:VALARM")) {
                            break;
                        }
                    }
                } else if (line.startsWith("END:VEVENT")) {
                    event.setType(1);
                    return result;
                } else if (line.startsWith("END:VTODO")) {
                    event.setType(1);
                    return result;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // Returns the decoded value when the property declares an ENCODING parameter, otherwise null.
    private String readPropertyValue(String line) {
        String ret;

        String value = joinSoftBreaks(line);
        ret = null;
        int tmp = 0;
        String encoding = null;
        // After soft breaks are joined, ';' and ':' split the line into segments, with tmp holding
        // the previous delimiter's index; a segment containing ENCODING= sets encoding to the text
        // from the first ENCODING= up to the current delimiter. The value is whatever follows the
        // last delimiter, e.g. SUMMARY;ENCODING=QUOTED-PRINTABLE:Hello gives encoding
        // QUOTED-PRINTABLE and value Hello.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ';') {
                tmp++;

                if (value.substring(tmp, i).contains("ENCODING=")) {
                    encoding = value.substring(value.indexOf("ENCODING=") + "ENCODING=".length(), i);
                }
                tmp = i;
            } else if (c == ':') {
                tmp++;

                if (value.substring(tmp, i).contains("ENCODING=")) {
                    encoding = value.substring(value.indexOf("ENCODING=") + "ENCODING=".length(), i);
                }
                tmp = i;
            }
        }
        String retString = value.substring(tmp + 1, value.length());
        if (encoding != null) {
            return ContentDecoder.decode(retString, encoding);
        }
        return null;
    }

    // Joins soft line breaks (lines ending in '=') into a single value.
    private String joinSoftBreaks(String value) {
        try {
            reader.mark(streamLength);
            // A trailing '=' marks a soft break: it is dropped and the lines from readSoftLines
            // are appended, e.g. Hel= followed by lo gives Hello; on an IOException from mark the
            // line is returned unchanged.
            if (value.endsWith("=")) {
                value = value.substring(0, value.lastIndexOf("="));
                value = value + readSoftLines();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;

    }

    /**
     * Appends following lines, each without its final '=', until a line lacks a trailing '=',
     * which is appended whole and ends the value; end of input or an IOException returns what was
     * gathered so far.
     */
    private String readSoftLines() {
        String retString = "";
        try {
            String tmp = null;
            while ((tmp = reader.readLine()) != null) {
                if (tmp.endsWith("=")) {
                    retString += tmp.substring(0, tmp.lastIndexOf("="));
                } else {
                    retString += tmp;
                    return retString;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retString;
    }

    /**
     * Returns the event only when END:VCALENDAR was reached and the last VEVENT or VTODO ended
     * properly; null for a null URI, an unreadable source, a first line other than
     * BEGIN:VCALENDAR, a VJOURNAL or VFREEBUSY component, or any exception while reading.
     */
    public CalendarEvent parse(Uri uri) {
        boolean isVCALENDAR = false;
        boolean isVEVENT = false;
        if (uri == null) {
            return null;
        }

        try {
            String line = null;
            InputStream stream = null;
            stream = openStream(uri);
            if (stream == null)
                return null;
            reader = new BufferedReader(new InputStreamReader(stream));
            try {
                if ((line = reader.readLine()) == null || !line.trim().startsWith("BEGIN:VCALENDAR")) {
                    return null;
                }
                line = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("VERSION"))
                        continue;

                    // Matches the vCalendar TZ: property; BEGIN:VTIMEZONE lines start with BEGIN
                    // and reach the next branch instead.
                    if (line.startsWith("TZ")) {
                        parseTimezoneLine(line);
                    } else if (line.startsWith("BEGIN:VTIMEZONE")) {
                        parseTimezoneBlock();
                    } else if (line.startsWith("BEGIN:VEVENT")) {
                        // Each component overwrites isVEVENT, so the result reflects only the last
                        // one, and all components write into the same event, later ones replacing
                        // earlier fields.
                        isVEVENT = parseEvent();
                        continue;
                    } else if (line.startsWith("BEGIN:VJOURNAL") || line
                            .startsWith("BEGIN:VFREEBUSY")) {
                        return null;
                    } else if (line.startsWith("BEGIN:VTODO")) {
                        isVEVENT = parseEvent();
                        continue;
                    } else if (line.startsWith("END:VCALENDAR")) {
                        isVCALENDAR = true;
                        break;
                    }
                }
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on every exit from the inner try, including the early null returns, so the
                // reader is always closed.
                try {
                    reader.close();
                } catch (IOException e) {

                }

            }
        } catch (IOException e) {
            return null;
        }
        return isVCALENDAR & isVEVENT ? event : null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and stores the total in
     * streamLength, which later bounds the reader's mark; each path in openStream goes through
     * here, so the limit matches the data parse reads.
     */
    byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte result[];
        int nread;
        while (true) {
            nread = in.read(buffer);
            if (nread < 0) {
                result = bo.toByteArray();
                streamLength = result.length;
                break;
            }
            bo.write(buffer, 0, nread);
        }
        return result;
    }

    public InputStream openStream(Uri uri) throws IOException {

        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("file")) {
            AssetFileDescriptor afd = null;
            Cursor c = null;
            try {
                ContentResolver contentResolver = mContext.getContentResolver();
                c = contentResolver.query(uri, null, null, null, null);
                afd = contentResolver.openTypedAssetFileDescriptor(uri, "text/*", null);
                if (afd == null) {
                    return null;
                }
                byte[] streamdata = readAll(afd.createInputStream());
                return new ByteArrayInputStream(
                        streamdata);

            } catch (SecurityException e) {
                return null;
            } catch (FileNotFoundException e) {
                Log.e("ICalendarParser",
                        "uri = " + uri.toString() + " FileNotFoundException: " + e);
                // Fall back to a plain read-only descriptor; failures here are passed on to the caller.
                afd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (afd == null) {
                    return null;
                }
                byte[] streamdata = readAll(afd.createInputStream());
                return new ByteArrayInputStream(
                        streamdata);
            } catch (Exception ex) {
                return null;
            } finally {
                if (afd != null) {
                    afd.close();

                }
                if (c != null) {
                    c.close();
                }
            }
        } else {
            // try-with-resources closes the file; a missing file gives null, while other
            // IOExceptions reach parse, which returns null.
            try (InputStream file = new FileInputStream(uri.getPath())) {
                return new ByteArrayInputStream(readAll(file));
            } catch (FileNotFoundException fnf) {
                return null;
            }
        }

    }
}
