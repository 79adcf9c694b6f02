// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration: the root section,
// read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        // Files.readString reports a missing file as NoSuchFileException, while Bukkit's
        // YamlConfiguration opens a FileInputStream and throws FileNotFoundException; both are
        // IOExceptions, so only a catch for the narrower type sees the difference.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * The reader is read to its end but left open, whereas Bukkit's load(Reader) closes it once it
     * is done.
     */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            // Comments in the text, the header among them, are dropped here and options keep
            // whatever header they had, unlike Bukkit's YamlConfiguration, which reads the header
            // and comments back from the loaded text.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("the top level is not a mapping");
        }
        // Parsed first, so a broken text leaves the previous content in place.
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> set(String.valueOf(k), v));
    }

    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options.header) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!options.header.isEmpty()) out.append('\n');
        if (!map.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            out.append(new Yaml(dump).dump(plain(this)));
        }
        return out.toString();
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return out;
    }
}
