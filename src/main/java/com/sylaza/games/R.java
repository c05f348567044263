package com.sylaza.games;

/** Minimal R shim holding the launcher icon id. */
public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7F000000;
    }
}
