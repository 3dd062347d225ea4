package com.ralsalia.calendar.ics;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a property value by the ENCODING parameter of iCalendar and vCalendar files.
 */
public class ContentDecoder {

    /**
     * QUOTED-PRINTABLE ("=XX" bytes) and BASE64 (or "B") values are decoded as UTF-8 text; any
     * other encoding, such as 8BIT or 7BIT, leaves the value as it is. Soft line breaks are
     * joined by the parser before this.
     */
    public static String decode(String value, String encoding) {
        if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '=' && i + 2 < value.length()) {
                    int high = Character.digit(value.charAt(i + 1), 16);
                    int low = Character.digit(value.charAt(i + 2), 16);
                    if (high >= 0 && low >= 0) {
                        out.write(high * 16 + low);
                        i += 2;
                        continue;
                    }
                }
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        if ("BASE64".equalsIgnoreCase(encoding) || "B".equalsIgnoreCase(encoding)) {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        return value;
    }
}
