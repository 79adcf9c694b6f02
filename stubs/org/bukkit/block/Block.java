// Stand-in for the Bukkit API's org.bukkit.block.Block: on the stand-in's flat ground only the
// height decides the light, so the block keeps its y.
package org.bukkit.block;

public class Block {

    private final int y;

    public Block(int y) {
        this.y = y;
    }

    /** 15 above the ground (y 64), 0 at or below it. */
    public byte getLightFromSky() { return (byte) (y > 64 ? 15 : 0); }
}
