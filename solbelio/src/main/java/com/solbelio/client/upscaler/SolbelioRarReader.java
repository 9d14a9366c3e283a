package com.solbelio.client.upscaler;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * RAR support, isolated to use the {@code com.github.junrar} types. {@link SolbelioUpscalerRegistry}
 * catches any {@link Throwable} around calls into this class, so a missing junrar library only
 * skips the pack.
 */
final class SolbelioRarReader {
    private SolbelioRarReader() {}

    static void read(Path file, Consumer<UpscalePackReader> consumer) throws Exception {
        // Buffer the decompressed file contents by name up front so the reader can be queried
        // freely (in any order), without holding an open RAR archive afterwards.
        Map<String, String> files = new HashMap<>();
        try (Archive archive = new Archive(file.toFile())) {
            for (FileHeader header : archive.getFileHeaders()) {
                if (header.isDirectory()) continue;
                // Backslash separators become forward slashes so lookups match the reader's
                // forward-slash path rule.
                String name = header.getFileName().replace('\\', '/');
                try (InputStream in = archive.getInputStream(header)) {
                    // Each entry is decoded as UTF-8. If two entries share a name, the later one
                    // replaces the earlier.
                    files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // A path not in the archive yields null rather than an exception.
        consumer.accept(files::get);
    }
}
