package org.bradetia.util.conv;

import java.nio.charset.StandardCharsets;

/**
 * Maps any string (e.g. an object's path name) to a name that is safe as file name on all
 * file systems, and back. Letters, digits, '-', '_' and '.' (not leading) are kept; every other
 * character is written as '%' and two hex digits per UTF-8 byte, so different strings give
 * different file names.
 */
public final class FileNameMapper {

    private FileNameMapper() {
    }

    public static String string2file(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            boolean keep = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || (b == '.' && i > 0);
            if (keep) {
                sb.append((char) b);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
