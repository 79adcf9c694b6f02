package net.beltaza.seasons;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One season's bat burst, read from a section of {@code seasons.yml}.
 *
 * @param enabled         master switch; {@code false} is {@link #OFF}
 * @param chance          per qualifying kill
 * @param count           bats per burst
 * @param seconds         lifetime before they vanish
 * @param onlyPlayerKills {@code false} counts every cause of death
 * @param maxAlive        live bats allowed across all bursts
 * @param sound           may be blank
 * @param particle        may be {@code null} (absent or not a simple particle)
 */
record BatEffect(boolean enabled, double chance, int count, int seconds, boolean onlyPlayerKills,
                 int maxAlive, String sound, Particle particle) {

    /** Used when no season defines one. */
    static final BatEffect OFF = new BatEffect(false, 0, 0, 0, true, 0, "", null);

    /**
     * Parses a section. {@code path} is only for the warnings.
     */
    static BatEffect read(ConfigurationSection section, String path, Logger log) {
        // An absent section yields OFF, so callers always get an effect and never null.
        if (section == null) {
            return OFF;
        }
        Particle particle = null;
        String configured = section.getString("particle", "");
        if (configured != null && !configured.isBlank()) {
            try {
                particle = Particle.valueOf(configured.trim().toUpperCase(Locale.ROOT));
                // Particles that need extra data cannot be spawned without it.
                if (particle.getDataType() != Void.class) {
                    log.warning(path + ".particle " + particle + " needs extra data - use one "
                            + "without, like LARGE_SMOKE or POOF. No particle is shown.");
                    particle = null;
                }
            } catch (IllegalArgumentException e) {
                // An unknown name only leaves the particle null; the rest of the section is still
                // read.
                log.warning(path + ".particle '" + configured + "' does not exist on this server "
                        + "version - none is shown.");
            }
        }
        String sound = section.getString("sound", "");
        // Clamped ranges: chance 0 to 1, count 1 to 10, seconds 1 to 30, max-alive 0 or more. A
        // count of 50 becomes 10, and a max-alive of 0 means no bat ever spawns.
        return new BatEffect(
                section.getBoolean("enabled", false),
                Math.max(0D, Math.min(1D, section.getDouble("chance", 0.25))),
                Math.max(1, Math.min(10, section.getInt("count", 3))),
                Math.max(1, Math.min(30, section.getInt("seconds", 4))),
                section.getBoolean("only-player-kills", true),
                Math.max(0, section.getInt("max-alive", 24)),
                sound == null ? "" : sound.trim(),
                particle);
    }
}
