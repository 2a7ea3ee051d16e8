// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: folders inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** PLAYER_DATA_DIR */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** getId */
    public String m_78187_() {
        return id;
    }
}
