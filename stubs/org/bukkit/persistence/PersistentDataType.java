// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataType: only the two types the
// plugin stores; a container tells them apart by identity.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() { };
    PersistentDataType<String, String> STRING = new PersistentDataType<>() { };
}
