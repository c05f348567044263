/*
 * Stores user settings and a short update history in one private preferences file. Each getter
 * supplies a default when its key is absent, and each setter saves with apply(), which does not
 * wait for the disk write.
 */
package com.sylaza.games;

import android.content.Context;
import android.content.SharedPreferences;

public class Store {
    private final SharedPreferences p;
    public Store(Context c){ p=c.getSharedPreferences("wadesgames",Context.MODE_PRIVATE); }

    public int getTheme(){ return p.getInt("theme",0); }
    public void setTheme(int t){ p.edit().putInt("theme",t).apply(); }

    public boolean getAnimations(){ return p.getBoolean("anim",true); }
    public void setAnimations(boolean v){ p.edit().putBoolean("anim",v).apply(); }

    public boolean getHaptics(){ return p.getBoolean("haptic",true); }
    public void setHaptics(boolean v){ p.edit().putBoolean("haptic",v).apply(); }

    /** Time of the last update check; 0 = never. */
    public long getLastUpdateCheck(){ return p.getLong("lastCheck",0); }
    public void setLastUpdateCheck(long t){ p.edit().putLong("lastCheck",t).apply(); }

    /** Prepend an entry to the update history (newest first, capped at 30). */
    public void logUpdate(String name, String version, long ts){
        // Each record is one line, "ts|name|version", and it is put before the old text so the
        // newest entry comes first.
        String h = ts + "|" + name + "|" + version + "\n" + p.getString("updhist","");
        String[] lines = h.split("\n");
        StringBuilder sb = new StringBuilder();
        // The loop keeps at most 30 lines, so a 31st record drops the oldest one; split discards
        // the trailing empty piece, so an empty history gives one line.
        for(int i=0;i<Math.min(30, lines.length);i++) sb.append(lines[i]).append('\n');
        p.edit().putString("updhist", sb.toString()).apply();
    }
}
