/* Stand-in for Fabric Loader's ClientModInitializer (not the real class). */
package net.fabricmc.api;

/** The {@code client} entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
