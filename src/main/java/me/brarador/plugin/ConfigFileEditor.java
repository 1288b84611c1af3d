/*
 * Sets one key in a properties file in place and keeps every other line as it was.
 */
package me.brarador.plugin;

import java.io.IOException;
import java.nio.file.*;
import java.util.List;

public final class ConfigFileEditor {
    private ConfigFileEditor() {
    }

    public static void setProperty(Path path, String key, String value) throws IOException {
        List<String> lines = Files.readAllLines(path);
        String entry = key + "=" + value;
        // The key is the stripped text before the first = or :, so each duplicate line is
        // replaced. If no line has the key, the entry is appended below.
        lines.replaceAll(line -> line.strip().split("\\s*[=:]", 2)[0].equals(key) ? entry : line);
        if (!lines.contains(entry)) {
            lines.add(entry);
        }
        Files.write(path, lines);
    }
}
