/* Stand-in for Minecraft's Util (not the real class): opening a URI only records it. */
package net.minecraft.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Util {
    private Util() {}

    private static final Platform PLATFORM = new Platform();

    public static Platform getPlatform() { return PLATFORM; }

    /** The desktop; there is no browser here, so opened URIs are kept for the host to print. */
    public static final class Platform {
        private final List<URI> opened = new ArrayList<>();

        public void openUri(URI uri) {
            opened.add(uri);
        }

        public List<URI> opened() { return opened; }
    }
}
