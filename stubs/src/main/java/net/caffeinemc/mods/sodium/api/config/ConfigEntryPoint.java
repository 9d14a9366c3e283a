/* Stand-in for Sodium's config API entrypoint (not the real class). */
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** The {@code sodium:config_api_user} entrypoint. */
public interface ConfigEntryPoint {
    default void registerConfigEarly(ConfigBuilder builder) {}

    default void registerConfigLate(ConfigBuilder builder) {}
}
