package com.sylaza.games;

/**
 * One APK record from a remote manifest.
 *
 * <p>{@code name}, {@code version}, {@code url} and {@code sha256} may individually
 * be missing in the manifest; the {@code effective*} helpers fall back to the
 * matching {@link Game#ALL} entry when one exists.
 */
public class ManifestEntry {
    public final String pkg, name, version, url, sha256;
    public final long   versionCode;

    public ManifestEntry(String pkg, String name, String version, long versionCode, String url, String sha256) {
        this.pkg = pkg; this.name = name; this.version = version;
        this.versionCode = versionCode; this.url = url;
        // A null sha256 is stored as "", so the field is never null. An empty value still falls
        // back in effectiveSha256.
        this.sha256 = sha256 == null ? "" : sha256;
    }

    /** The download URL, falling back to {@link Game#ALL} when the manifest omits it. */
    public String effectiveUrl(Game fallback) {
        // An empty string counts as missing, like null. With no fallback the result is "", never
        // null.
        if (url != null && !url.isEmpty()) return url;
        return fallback != null ? fallback.url : "";
    }
    /** The expected SHA-256, falling back to {@link Game#ALL} when the manifest omits it. */
    public String effectiveSha256(Game fallback) {
        if (sha256 != null && !sha256.isEmpty()) return sha256;
        return fallback != null ? fallback.sha256 : "";
    }
    /** The display version, falling back to {@link Game#ALL}. */
    public String effectiveVersion(Game fallback) {
        if (version != null && !version.isEmpty()) return version;
        return fallback != null ? fallback.version : "";
    }
}
