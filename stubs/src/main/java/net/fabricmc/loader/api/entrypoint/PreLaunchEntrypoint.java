/* Stand-in for Fabric Loader's PreLaunchEntrypoint (not the real class). */
package net.fabricmc.loader.api.entrypoint;

/** The {@code preLaunch} entrypoint, run before the game classes are set up. */
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
