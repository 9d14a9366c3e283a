/* Stand-in for Sodium's config API ModOptionsBuilder (not the real class). */
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

/** One mod's entry in Sodium's options: a name, a version and its pages. */
public class ModOptionsBuilder {
    public final String modId;
    public String name;
    public String version;
    public final List<OptionPageBuilder> pages = new ArrayList<>();

    ModOptionsBuilder(String modId) { this.modId = modId; }

    public ModOptionsBuilder setName(String name) { this.name = name; return this; }

    public ModOptionsBuilder setVersion(String version) { this.version = version; return this; }

    public ModOptionsBuilder addPage(OptionPageBuilder page) { pages.add(page); return this; }
}
