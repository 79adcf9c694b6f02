// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfigurationOptions: only the
// header that saveToString writes.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions {

    List<String> header = List.of();

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }
}
