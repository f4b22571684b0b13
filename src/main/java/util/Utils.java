package util;

import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public final class Utils {
    private Utils() {
    }

    /** A system property such as ro.boot.slot_suffix, or def when it is not set. */
    public static String getSystemProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static List<String> readLines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }
}
