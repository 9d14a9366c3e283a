package com.solbelio.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.solbelio.Solbelio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Mod info gleaned from the author's CurseForge profile, cached locally:
 *
 *   - {@link #downloads()} — total-downloads stat ("1M+", "1.2M", …)
 *   - avatar PNG at {@link #AVATAR_ID} — rendered as a circular support card
 *   - {@link #openProfile()} opens the profile in the user's browser
 *
 * When the cache is stale or the avatar is missing, the profile page is
 * fetched in the background, the downloads value + avatar URL are regexed out,
 * both are persisted to the config dir, and the avatar is uploaded to a
 * NativeImage-backed texture. Otherwise everything is served from the on-disk
 * cache.
 */
public final class SolbelioSupport {
    /**
     * Inserted into the profile URL path without escaping.
     */
    public static final String AUTHOR      = "example-author";
    public static final String PROFILE_URL = "https://www.curseforge.com/members/" + AUTHOR + "/projects";

    /** The cached avatar as a registered GPU texture. */
    public static final Identifier AVATAR_ID = Solbelio.id("support_avatar");

    /** Used until the refresh lands. */
    private static final String FALLBACK_DOWNLOADS = "1M+";
    /**
     * 10 days: 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms.
     */
    private static final long REFRESH_MS = 10L * 24 * 60 * 60 * 1000;
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/126.0 Safari/537.36";
    /**
     * Captures the number and optional K/M/B suffix before the word Downloads; "1.2 M Downloads"
     * yields "1.2 M". Only the first match on the page is used.
     */
    private static final Pattern DOWNLOADS_RE = Pattern.compile(
            "([0-9][0-9.,]*\\s*[KMB]?)\\s*Downloads", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only when the og:image attribute is followed directly by content and the URL sits
     * under the avatars path.
     */
    private static final Pattern AVATAR_RE = Pattern.compile(
            "og:image\"\\s*content=\"(https://media\\.forgecdn\\.net/avatars/[^\"]+)\"",
            Pattern.CASE_INSENSITIVE);

    /**
     * Volatile because the fetch thread and the client thread write these while the render thread
     * reads them.
     */
    private static volatile String downloads = FALLBACK_DOWNLOADS;
    private static volatile boolean fetched = false;
    private static volatile boolean avatarReady = false;
    private static volatile int avatarW = 0;
    private static volatile int avatarH = 0;

    private SolbelioSupport() {}

    /** Current best-known downloads value (cache, fresh fetch, or fallback). */
    public static String downloads() { return downloads; }

    /** True once the avatar texture is registered and can be bound. */
    public static boolean avatarReady() { return avatarReady; }

    public static int avatarW() { return avatarW; }
    public static int avatarH() { return avatarH; }

    /** Opens the author's CurseForge profile in the user's default browser. */
    public static void openProfile() {
        try { Util.getPlatform().openUri(new URI(PROFILE_URL)); }
        catch (Exception e) { Solbelio.LOGGER.warn("[Solbelio] Could not open support link: {}", e.toString()); }
    }

    private static Path metaFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("solbelio-support.properties");
    }

    private static Path avatarFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("solbelio-support-avatar.png");
    }

    /**
     * Loads the cached values synchronously (no network) then - if the cache
     * is stale or absent - kicks off one background refresh. Safe to call once
     * from onInitializeClient; idempotent.
     */
    public static void fetchAsync() {
        if (fetched) return;
        // Set before any I/O, so even a call whose cache read fails blocks every later call.
        fetched = true;
        // Sync: read the cached values + the avatar bytes so the card is ready
        // immediately on first paint.
        long cachedTs = 0;
        try {
            if (Files.exists(metaFile())) {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(metaFile())) { p.load(in); }
                String d = p.getProperty("downloads");
                if (d != null && !d.isBlank()) downloads = d;
                // A missing ts reads as 0 and makes the cache stale; a non-numeric ts throws into
                // the catch, leaving cachedTs 0 with the same effect.
                cachedTs = Long.parseLong(p.getProperty("ts", "0"));
            }
        } catch (Exception e) {
            Solbelio.LOGGER.info("[Solbelio] Support cache read failed: {}", e.toString());
        }
        if (Files.exists(avatarFile())) {
            // uploadAvatar only queues work, so the texture becomes usable after the client thread
            // runs it, not on return.
            loadAvatarFromDisk();
        }
        // A refresh runs when the timestamp is at least REFRESH_MS old or the avatar file is
        // missing. A clock set backwards makes the difference negative, which counts as fresh.
        boolean fresh = (System.currentTimeMillis() - cachedTs) < REFRESH_MS;
        if (fresh && Files.exists(avatarFile())) return;
        Thread t = new Thread(SolbelioSupport::refresh, "Solbelio-Support-Fetch");
        // Daemon so an in-flight fetch never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    // --- Network refresh -----------------------------------------------------

    private static void refresh() {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(6))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            // Main profile HTML — grep total downloads + avatar URL.
            String html = get(client, PROFILE_URL);
            // A non-200 page ends the refresh before writeMeta, so the timestamp stays old and the
            // next launch tries again.
            if (html == null) return;
            String dl = null;
            Matcher m = DOWNLOADS_RE.matcher(html);
            if (m.find()) {
                dl = m.group(1).replaceAll("\\s+", "");
                if (!dl.isEmpty()) downloads = dl;
            }
            Matcher am = AVATAR_RE.matcher(html);
            if (am.find()) {
                byte[] png = getBytes(client, am.group(1));
                if (png != null && png.length > 0) {
                    try {
                        Files.write(avatarFile(), png);
                    } catch (Exception e) {
                        Solbelio.LOGGER.info("[Solbelio] Avatar cache write failed: {}", e.toString());
                    }
                    // Uploads even when writing the cache file failed.
                    uploadAvatar(png);
                }
            }
            // writeMeta keeps the current value when the downloads regex missed,
            // so a transient miss doesn't clobber the cache with an empty string.
            writeMeta(dl);
        } catch (Exception e) {
            Solbelio.LOGGER.info("[Solbelio] Support refresh failed ({}) - using fallback", e.toString());
        }
    }

    /**
     * Always stamps the current time, so a page where neither pattern matched still postpones the
     * next refresh by REFRESH_MS while the avatar file exists.
     */
    private static void writeMeta(String dl) {
        try {
            Properties p = new Properties();
            p.setProperty("ts", Long.toString(System.currentTimeMillis()));
            p.setProperty("downloads", (dl == null || dl.isEmpty()) ? downloads : dl);
            try (OutputStream out = Files.newOutputStream(metaFile())) {
                p.store(out, "Solbelio support-card cache");
            }
        } catch (Exception e) {
            Solbelio.LOGGER.info("[Solbelio] Support cache write failed: {}", e.toString());
        }
    }

    private static void loadAvatarFromDisk() {
        try {
            byte[] png = Files.readAllBytes(avatarFile());
            uploadAvatar(png);
        } catch (Exception e) {
            Solbelio.LOGGER.info("[Solbelio] Cached avatar load failed: {}", e.toString());
        }
    }

    /**
     * Decodes the PNG bytes into a NativeImage on the client thread, then
     * registers it as a texture under {@link #AVATAR_ID}.
     */
    private static void uploadAvatar(byte[] png) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance no texture is registered and avatarReady stays false.
        if (mc == null) return;
        // Decode, masking and registration run on the client thread. avatarW and avatarH are
        // written before avatarReady, so a reader that checks avatarReady first sees the matching
        // size.
        mc.execute(() -> {
            try {
                NativeImage img = NativeImage.read(png);
                // Round the avatar on the CPU before uploading.
                maskCircle(img);
                DynamicTexture tex = new DynamicTexture(() -> "solbelio-support-avatar", img);
                mc.getTextureManager().register(AVATAR_ID, tex);
                avatarW = img.getWidth();
                avatarH = img.getHeight();
                avatarReady = true;
            } catch (Exception e) {
                Solbelio.LOGGER.info("[Solbelio] Avatar decode/upload failed: {}", e.toString());
            }
        });
    }

    /**
     * Applies a smooth circular alpha mask in place - pixels outside the
     * inscribed circle become transparent. Anti-aliased over a 1-px band so
     * the edge stays smooth at any blit scale.
     */
    private static void maskCircle(NativeImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The radius uses the shorter side, so a non-square image keeps only its inscribed,
        // centred circle.
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Distances are measured from pixel centres. For a 64×64 image r is 32; a pixel
                // centre 31.6 away gets cover 0.4 and keeps 40% of its alpha.
                float dx = x + 0.5f - cx;
                float dy = y + 0.5f - cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // Coverage: 1 inside (r - 1), 0 outside r, linear ramp between.
                float cover = Math.max(0f, Math.min(1f, r - d));
                if (cover >= 1f) continue; // fully covered - keep as-is
                int p = img.getPixel(x, y);
                int a = (p >>> 24) & 0xff;
                int na = Math.round(a * cover);
                // Only the top 8 bits (alpha) change; the colour bits are kept.
                img.setPixel(x, y, (p & 0x00FFFFFF) | (na << 24));
            }
        }
    }

    // --- HTTP helpers --------------------------------------------------------

    private static String get(HttpClient client, String url) throws Exception {
        HttpResponse<String> res = client.send(request(url).build(),
                HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) {
            Solbelio.LOGGER.info("[Solbelio] Support fetch HTTP {} - using fallback", res.statusCode());
            return null;
        }
        return res.body();
    }

    private static byte[] getBytes(HttpClient client, String url) throws Exception {
        HttpResponse<byte[]> res = client.send(request(url).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        return res.statusCode() == 200 ? res.body() : null;
    }

    private static HttpRequest.Builder request(String url) {
        // Each request may take up to 8 s, separate from the client's 6 s connect timeout.
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", USER_AGENT)
                .header("Accept", "text/html,image/png,image/*")
                .GET();
    }
}
