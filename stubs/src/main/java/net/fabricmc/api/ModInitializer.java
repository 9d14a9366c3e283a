/* Stand-in for Fabric Loader's ModInitializer (not the real class). */
package net.fabricmc.api;

/** The {@code main} entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
