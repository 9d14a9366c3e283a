/* Stand-in for Minecraft's Identifier (namespace:path); not the real class. */
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** {@code "ns:path"}, or {@code "path"} for the minecraft namespace. */
    public static Identifier parse(String id) {
        int c = id.indexOf(':');
        // Unlike Minecraft, no characters are checked, and ":x" gives an empty namespace instead
        // of minecraft.
        return c < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, c), id.substring(c + 1));
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
