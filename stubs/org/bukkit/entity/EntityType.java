// Stand-in for the Bukkit API's org.bukkit.entity.EntityType: the entity types the plugin's files
// and tests name.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, ZOMBIE_VILLAGER, HUSK, DROWNED, SKELETON, STRAY, BOGGED, WITHER_SKELETON, CREEPER, SPIDER,
    WITCH, PIG, COW, SHEEP, BAT, PLAYER, ITEM
}
