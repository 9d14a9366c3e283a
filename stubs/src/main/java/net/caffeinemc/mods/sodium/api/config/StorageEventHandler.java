/* Stand-in for Sodium's config API StorageEventHandler (not the real class). */
package net.caffeinemc.mods.sodium.api.config;

/** Called after options that share this handler were applied. */
@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
