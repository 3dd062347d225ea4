/*
 * Writes iCalendar lines, joined with CRLF, to a temporary file, parses the file through
 * ICalendarParser by its file Uri and checks the CalendarEvent fields. The cases cover a VTIMEZONE
 * offset, folded lines, quoted-printable and base64 values, a TZ line with a VTODO, and a
 * description folded over many lines. The last case is a set of files the parser must reject with
 * null.
 */
package com.ralsalia.calendar.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ICalendarParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call takes a new file from the rule's folder, which is removed after the test.
     */
    private CalendarEvent parse(String... lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
        return new ICalendarParser(RuntimeEnvironment.getApplication()).parse(Uri.fromFile(file));
    }

    @Test
    public void eventWithTimeZoneFoldedAndEncodedLines() throws Exception {
        // The summary is folded, so its continuation's leading space is dropped when lines are
        // joined. The location's quoted-printable value ends in a soft break "=" that joins the
        // next line. The VALARM's own DESCRIPTION must not replace the event's.
        CalendarEvent event = parse("BEGIN:VCALENDAR", "VERSION:2.0",
                "BEGIN:VTIMEZONE", "TZID:India", "BEGIN:STANDARD", "DTSTART:19700101T000000",
                "TZOFFSETFROM:+0530", "TZOFFSETTO:+0530", "END:STANDARD", "END:VTIMEZONE",
                "BEGIN:VEVENT", "DTSTART:20240305T093000", "DTEND:20240305T110000",
                "SUMMARY:Team mee", " ting",
                "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9 =", "Central",
                "DESCRIPTION;ENCODING=BASE64:QnJpbmcgc2xpZGVz",
                "BEGIN:VALARM", "DESCRIPTION:Reminder", "END:VALARM",
                "END:VEVENT", "END:VCALENDAR");
        // 19800000 ms is 5 h 30 min, the zone's +0530, so 09:30 and 11:00 local are 04:00 and
        // 05:30 UTC.
        assertEquals(19800000, TimeZone.getTimeZone(event.getTimezone()).getRawOffset());
        assertEquals(Instant.parse("2024-03-05T04:00:00Z").toEpochMilli(), (long) event.getStart());
        assertEquals(Instant.parse("2024-03-05T05:30:00Z").toEpochMilli(), (long) event.getEnd());
        assertEquals("Team meeting", event.getSummary());
        assertEquals("Café Central", event.getLocation());
        assertEquals("Bring slides", event.getDescription());
        assertEquals(1, event.getType());
    }

    @Test
    public void plainDescriptionAndUtcOffsetLine() throws Exception {
        CalendarEvent event = parse("BEGIN:VCALENDAR", "VERSION:1.0", "TZ:-05:00",
                "BEGIN:VTODO", "DTSTART:20240305T093000", "DESCRIPTION:Agenda -- review=0D\\nplan",
                "END:VTODO", "END:VCALENDAR");
        // -18000000 ms is the TZ line's minus five hours, so 09:30 local is 14:30 UTC.
        assertEquals(-18000000, TimeZone.getTimeZone(event.getTimezone()).getRawOffset());
        assertEquals(Instant.parse("2024-03-05T14:30:00Z").toEpochMilli(), (long) event.getStart());
        // The text up to and including "Agenda -- " is left out. Without a quoted-printable
        // parameter, "=0D" stays as written, while the escaped \n becomes a newline.
        assertEquals("review=0D\nplan", event.getDescription());
    }

    @Test
    public void longFoldedDescriptionIsReadWholeWithTheLineAfterIt() throws Exception {
        // 9000 characters; with the 22-character "DESCRIPTION:Agenda -- " in front, the unfolded
        // line is 9022 characters long.
        String description = "0123456789".repeat(900);
        String unfolded = "DESCRIPTION:Agenda -- " + description;
        List<String> lines = new ArrayList<>(List.of("BEGIN:VCALENDAR", "BEGIN:VEVENT", "DTSTART:20240305T093000",
                unfolded.substring(0, 75)));
        // folded at 75 columns
        for (int i = 75; i < unfolded.length(); i += 74) {
            // After the 75-character first line, each chunk is 74 characters behind one space, 75
            // columns in all; the remaining 8947 characters make 121 continuations, the last one
            // 67 characters long.
            lines.add(" " + unfolded.substring(i, Math.min(i + 74, unfolded.length())));
        }
        lines.addAll(List.of("LOCATION:Room 4", "END:VEVENT", "END:VCALENDAR"));
        CalendarEvent event = parse(lines.toArray(new String[0]));
        assertEquals(description, event.getDescription());
        // The LOCATION right after the last continuation must still be read as its own property.
        assertEquals("Room 4", event.getLocation());
    }

    @Test
    public void journalAndUnfinishedCalendarGiveNull() throws Exception {
        // Null is expected for a VJOURNAL, a file that ends before END:VCALENDAR, one without
        // BEGIN:VCALENDAR, and a VEVENT that is never closed.
        assertNull(parse("BEGIN:VCALENDAR", "BEGIN:VEVENT", "SUMMARY:a", "END:VEVENT",
                "BEGIN:VJOURNAL", "END:VJOURNAL", "END:VCALENDAR"));
        assertNull(parse("BEGIN:VCALENDAR", "BEGIN:VEVENT", "SUMMARY:a", "END:VEVENT", ""));
        assertNull(parse("BEGIN:VEVENT", "END:VEVENT", "END:VCALENDAR"));
        assertNull(parse("BEGIN:VCALENDAR", "BEGIN:VEVENT", "SUMMARY:a", "END:VCALENDAR"));
    }
}
