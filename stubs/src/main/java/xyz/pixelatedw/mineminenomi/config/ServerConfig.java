// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.config.ServerConfig: One Fruit per World modes.
package xyz.pixelatedw.mineminenomi.config;

public final class ServerConfig {
    private ServerConfig() {
    }

    /** NONE: any number of copies; SIMPLE: one copy of each fruit, freed when its user loses it; EXTENDED: as SIMPLE, tracking items too. */
    public enum OneFruitPerWorldLogic { NONE, SIMPLE, EXTENDED }

    public static boolean hasOneFruitPerWorldSimpleLogic() {
        return AbilitiesConfig.ONE_FRUIT_PER_WORLD.get() == OneFruitPerWorldLogic.SIMPLE;
    }
}
