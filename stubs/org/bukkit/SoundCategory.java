// Stand-in for the Bukkit API's org.bukkit.SoundCategory: the channels a sound plays on.
package org.bukkit;

public enum SoundCategory {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
