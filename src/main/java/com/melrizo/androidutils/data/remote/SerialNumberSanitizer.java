/*
 * Reduces a raw serial string to a trimmed value, or to null when it is unusable. Checks run in a
 * fixed order: null, length bounds, placeholder lookup, and finally the repeated-character scan.
 */
package com.melrizo.androidutils.data.remote;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Sanitizes serial numbers by rejecting known placeholder values.
 *
 * Returns the trimmed serial if it is 6 to 128 characters long, is not a known placeholder
 * and is not a single repeated character; otherwise null.
 */
public abstract class SerialNumberSanitizer {

    /**
     * Known placeholder / invalid serial number values (lowercase).
     * Matched case-insensitively after trimming whitespace.
     */
    public static final Set invalidSerials;

    static {
        // The set is built once when the class loads and is shared by every call.
        invalidSerials = SetsKt.setOf(new String[]{
                "1234567890",
                "0123456789abcdef",
                "unknown",
                "to be filled by o.e.m.",
                "to be filled by oem",
                "default string",
                "default",
                "system serial number",
                "base board serial number",
                "chassis serial number",
                "serial number",
                "not specified",
                "not applicable",
                "not available",
                "not settable",
                "not defined",
                "not present",
                "invalid",
                "none",
                "oem",
                "0123456789",
                "123456789",
                "12345678",
                "sn12345678",
                "null",
                "n/a",
        });
    }


    public static final String sanitizeSerial(final String raw) {
        if (raw != null) {
            // Trimming happens before the length check, so surrounding whitespace does not count
            // toward the 6 to 128 bounds.
            String serial = StringsKt.trim((CharSequence) raw).toString();
            if (serial != null) {
                if (serial.length() < 6) {
                    return null;
                } else if (serial.length() > 128) {
                    return null;
                } else {
                    // Locale.ROOT keeps lowercasing independent of the device locale; for example,
                    // "Unknown" becomes "unknown" and is rejected, while the returned serial keeps
                    // its original case.
                    String lower = serial.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                    if (invalidSerials.contains(lower)) {
                        return null;
                    } else {
                        int i = 0;

                        // Each character is compared with the first, and the method returns at the
                        // first difference; for example, "AAAAAB" is returned when index 5 is
                        // reached.
                        for(int l = serial.length(); i < l; ++i) {
                            if (serial.charAt(i) != serial.charAt(0)) {
                                return serial;
                            }
                        }

                        // Reaching here means every character matched the first, as in "AAAAAA",
                        // so the serial is rejected.
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
