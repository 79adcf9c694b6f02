package net.beltaza.seasons;

import java.time.LocalDate;
import java.util.List;

import org.bukkit.Material;

/**
 * One season as it exists at runtime: its calendar window and its effects.
 */
record Season(
        String id,
        boolean enabled,
        String name,
        Material icon,
        Window window,
        boolean announce,
        List<String> onStart,
        List<String> onEnd,
        HeadsEffect heads,
        ParticleEffect particles,
        SoundEffect sounds,
        BatEffect bats) {

    /** Whether the season runs at {@code date} (disabled seasons never do). */
    boolean onCalendar(LocalDate date) {
        // A null window means never on the calendar, even when enabled.
        return enabled && window != null && window.contains(date);
    }
}
