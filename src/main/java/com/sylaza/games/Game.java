/*
 * Defines the app's fixed catalogue of games as immutable records. Each record holds a package id,
 * display text, colour, glyph, version, download location and expected file hash, and byPackage
 * finds an entry in that catalogue.
 */
package com.sylaza.games;

public class Game {
    /**
     * color is a packed ARGB int, so values like 0xFF7C4DFF carry a fully opaque alpha byte in the
     * top eight bits.
     */
    public final String pkg, name, desc; public final int color; public final String glyph;
    /** Human-readable version string shown in the UI. */
    public final String version;
    /** Numeric version code. */
    public final long versionCode;
    /** Download link for the APK. */
    public final String url;
    /** Expected SHA-256 of the downloaded APK file. */
    public final String sha256;

    /**
     * The constructor is package-private, so only code in this package can create entries, and it
     * checks none of its arguments.
     */
    Game(String pkg,String name,String desc,int color,String glyph,String version,long versionCode,String url,String sha256){
        this.pkg=pkg;this.name=name;this.desc=desc;this.color=color;this.glyph=glyph;this.version=version;this.versionCode=versionCode;this.url=url;this.sha256=sha256; }

    /** Package name of this app itself. */
    public static final String SELF_PKG = "com.sylaza.games";

    /** Curated games offered in the library. */
    public static final Game[] ALL = {
        new Game("com.brioagent.nexusarcade","Nexus Arcade","95 mixed-reality games and utilities", 0xFF7C4DFF, "✦", "0.6.5", 11,"https://gofile.io/d/spkofzkw", "ab17749eea9193eb1093d2d42a619bfd21793f05451173e5c18a439dc739be26"),
        new Game("com.soldelio.play","Wonder Room","AR games for kids",             0xFFFFB300, "◆", "4.0", 5,"https://files.catbox.moe/66vyoq.apk", "e8224a1c01872c820ef2e21bf93dc43812e3f14d0d81e2839189db5ecd1e2f67"),
        new Game("com.branolin.showcase","Aqua Reef","AR aquarium",                      0xFF29B6F6, "≈", "4.0", 5,"https://files.catbox.moe/d8odok.apk", "9a7cdbb687fb003e16aa62119e6d920ef77c59148f31faa7bd54c1362040e0c0"),
        new Game("com.weldavo.ar","Stark Lab","Iron Man-style lab",                   0xFFEF5350, "▲", "5.0", 6,"https://files.catbox.moe/glip7s.apk", "e29bc564772e9088a8907663f47883c6ae3687ba36d99cc831c60f7fcf134906"),
        new Game("com.priritra.player","Orbit Theater","360° video theater",     0xFF26A69A, "◉", "2.3", 5,"https://files.catbox.moe/adizjc.apk", "165d0bb008d90bb1c3e4bc7b30a7ccf70953ffbfd7a6d7116e2e14dab24ef3f5"),
        new Game("com.prism.showcase","PRISM","VR / mixed-reality graphics showcase",  0xFFAB47BC, "◎", "1.0", 1,"https://files.catbox.moe/pbwxvi.apk", "c5e8331d480616d1baec43af37b0fe551467fc901ab6299f33051c281420a5aa"),
    };

    /** Lookup a known game by package; returns null if unknown. */
    public static Game byPackage(String pkg) {
        // This is a linear scan in array order, and the first match wins; a null pkg matches
        // nothing because g.pkg.equals(null) is false.
        for (Game g : ALL) if (g.pkg.equals(pkg)) return g;
        // A null result is handled by the ManifestEntry effective helpers, which fall back to an
        // empty string when given no Game.
        return null;
    }
}
