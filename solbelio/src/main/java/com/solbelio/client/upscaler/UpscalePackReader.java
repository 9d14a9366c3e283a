package com.solbelio.client.upscaler;

import java.io.IOException;

/** Reads a text file out of a community upscale pack by its relative path (forward slashes). */
@FunctionalInterface
interface UpscalePackReader {
    /**
     * Path separators are forward slashes. A RAR-backed reader returns null for absent files.
     */
    String read(String relativePath) throws IOException;
}
