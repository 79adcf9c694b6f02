/*
 * Contract for small records of text fields stored under a namespace and key. Writes are held
 * until flush persists them, and close ends use.
 */
package net.beltaza.seasons.lib.storage;

import java.util.Map;

/** Records of text fields, by namespace and key. */
public interface Storage {

    /** The stored fields; empty when there are none. */
    Map<String, String> read(String namespace, String key);

    void write(String namespace, String key, Map<String, String> fields);

    /** Writes what changed to disk. */
    void flush();

    void close();
}
