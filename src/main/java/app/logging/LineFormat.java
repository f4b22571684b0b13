package app.logging;

/**
 * Formats one optlog line: time (the delta from prevMs when prevMs is not 0), level letter,
 * event code, signing tag ('S' signed, '?' unsigned), then the k=v attributes.
 * Whitespace in values becomes '_' so that a line stays one line of space-separated fields.
 */
public final class LineFormat {
    private LineFormat() {
    }

    public static void format(StringBuilder sb, LogRecord record, char tag, long prevMs) {
        long t = record.timestampMs;
        sb.append(prevMs != 0L ? "+" + (t - prevMs) : Long.toString(t));
        sb.append(' ').append(record.level.letter);
        sb.append(' ').append(record.event != null ? record.event.code : "--");
        sb.append(' ').append(tag);
        for (int i = 0; i < record.size; i++) {
            sb.append(' ').append(record.keys[i]).append('=');
            if (record.longFlags[i]) {
                sb.append(record.longValues[i]);
            } else {
                String v = record.values[i];
                sb.append(v == null ? "-" : v.replaceAll("\\s", "_"));
            }
        }
    }
}
