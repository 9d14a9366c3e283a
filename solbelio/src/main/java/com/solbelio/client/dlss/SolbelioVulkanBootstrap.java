package com.solbelio.client.dlss;

import com.solbelio.Solbelio;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.system.Configuration;

/**
 * DLSS Frame Generation for Vulkan — the opt-in bootstrap.
 *
 * <p>Streamline sits in front of the Vulkan loader, so LWJGL has to resolve the Streamline
 * interposer instead of the system {@code vulkan-1}. LWJGL picks that library up through the
 * {@code org.lwjgl.vulkan.libname} setting when the Vulkan natives are first touched, so this must
 * run before that happens.
 *
 * <p>Policy: <strong>strict opt-in</strong>. The redirect is engaged only when the option below is
 * on AND the Streamline interposer DLL is present on disk. With it off we return immediately and
 * change nothing.
 */
public final class SolbelioVulkanBootstrap {

    /**
     * Folder under the game directory ({@code <gameDir>/solbelio_natives/dlssg}) the opt-in
     * Streamline DLLs are dropped into.
     */
    private static final String NATIVES_DIR = "solbelio_natives";
    private static final String SL_SUBDIR = "dlssg";

    /** The Streamline Vulkan interposer DLL — its presence is what gates engagement. */
    private static final String INTERPOSER = "sl.interposer.dll";

    /** LWJGL {@code Vulkan} library-name override read by {@code org.lwjgl.system.Configuration}. */
    private static final String LWJGL_VK_LIBNAME_PROP = "org.lwjgl.vulkan.libname";

    /**
     * JVM-arg opt-in. Passing {@code -Dsolbelio.dlssg=true} enables the Vulkan bootstrap without
     * editing the config; read via {@link Boolean#getBoolean}.
     */
    private static final String OPT_IN_PROP = "solbelio.dlssg";

    private SolbelioVulkanBootstrap() {}

    private static boolean installed = false;

    /**
     * Engages the Streamline-over-Vulkan redirect if — and only if — the user opted in (config or
     * the {@code -Dsolbelio.dlssg} JVM flag) and the Streamline interposer is present. Only the
     * first opted-in call does anything; it should run before LWJGL touches {@code vulkan-1}.
     * Returns immediately and leaves everything untouched otherwise.
     */
    public static synchronized void tryInstall(boolean configEnabled) {
        // The flag check, opt-in test and flag write all run under the class lock, so concurrent
        // callers cannot both engage.
        if (installed) return;

        // Strict opt-in: off by default.
        boolean optIn = configEnabled || Boolean.getBoolean(OPT_IN_PROP);
        if (!optIn) return;

        // The flag is set before the DLL check. After the first opted-in call, a missing
        // interposer, a failed redirect or a failed Streamline start is never retried in this JVM.
        // A call without opt-in leaves the flag clear, so a later opted-in call can still install.
        installed = true; // consume the single shot whether or not we engage below

        Path dir = FabricLoader.getInstance().getGameDir()
                .resolve(NATIVES_DIR).resolve(SL_SUBDIR);
        Path interposer = dir.resolve(INTERPOSER);
        // Only the interposer is checked here. The other runtime DLLs named in the warning are
        // not. A directory with that name fails the regular-file test just like a missing file.
        if (!Files.isRegularFile(interposer)) {
            Solbelio.LOGGER.warn("[Solbelio] DLSS-G opt-in is on but {} is missing - cannot bootstrap Streamline for Vulkan. "
                    + "Drop the Streamline DLSS-G runtime (sl.interposer/common/dlss_g/reflex/pcl.dll + nvngx_dlssg.dll) into {} and see native/solbelio_dlssg/README.md.",
                    interposer, dir);
            return;
        }

        // Redirect LWJGL's Vulkan loader to the Streamline interposer. Skipped if the user already
        // pinned a loader themselves.
        redirectVulkanLoader(interposer);

        // Hand the DLL directory to Streamline.
        boolean ok = SolbelioDLSSG.bootstrapStreamline(dir.toAbsolutePath().toString());

        // ok reflects only bootstrapStreamline, so a skipped or failed redirect still reports
        // completed.
        Solbelio.LOGGER.info("[Solbelio] DLSS-G Vulkan bootstrap {}. Remember to launch Minecraft on the Vulkan backend "
                + "(--graphicsBackend vulkan) for frame generation to engage.",
                ok ? "completed" : "did not complete (see warnings above)");
    }

    /**
     * If {@link #LWJGL_VK_LIBNAME_PROP} is unset, point LWJGL at the interposer via
     * {@link Configuration#VULKAN_LIBRARY_NAME} so its Vulkan module resolves the Streamline loader
     * instead of the system {@code vulkan-1}.
     */
    private static void redirectVulkanLoader(Path interposer) {
        String existing = System.getProperty(LWJGL_VK_LIBNAME_PROP);
        // A blank value counts as unset and gets replaced by the interposer path. A non-blank
        // value is kept even if it names a different library.
        if (existing != null && !existing.isBlank()) {
            Solbelio.LOGGER.info("[Solbelio] Vulkan loader already pinned via -D{}={}; using it for Streamline.",
                    LWJGL_VK_LIBNAME_PROP, existing);
            return;
        }
        try {
            String path = interposer.toAbsolutePath().toString();
            Configuration.VULKAN_LIBRARY_NAME.set(path);
            Solbelio.LOGGER.info("[Solbelio] Redirected LWJGL Vulkan loader to {} (programmatic). If DLSS-G does not engage, this ran too late - relaunch with -D{}={}",
                    path, LWJGL_VK_LIBNAME_PROP, path);
        } catch (Throwable t) {
            // A failed programmatic redirect is only logged, and tryInstall still goes on to
            // bootstrapStreamline.
            Solbelio.LOGGER.warn("[Solbelio] Could not set LWJGL VULKAN_LIBRARY_NAME programmatically; relaunch with -D{}=<path to {}>",
                    LWJGL_VK_LIBNAME_PROP, INTERPOSER, t);
        }
    }
}
