/*
 * Carries a world's name, type, seed and database versions, which Gson writes to and reads from
 * world.info, while the directory stays out of the JSON and is set by the constructor or by
 * WorldLibrary after a load.
 */
package zenratia.world;

import java.io.File;
import java.util.Map;

/**
 * A world's settings, kept as world.info in the world's directory.
 */
public class WorldInfo {

    /**
     * Gson skips transient fields; WorldLibrary sets the directory.
     */
    transient File directory;

    private String name;

    private String type;

    private long seed;

    /**
     * Stays null until setWorldDbVersions is called, and Gson leaves a null field out of the JSON
     * by default.
     */
    private Map<String, Integer> worldDbVersions;

    WorldInfo( File directory, String name, String type, long seed ) {
        this.directory = directory;
        this.name = name;
        this.type = type;
        this.seed = seed;
    }

    public void setWorldDbVersions( Map<String, Integer> worldDbVersions ) {
        this.worldDbVersions = worldDbVersions;
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return "WorldInfo[name=" + name + ", type=" + type + ", seed=" + seed
                + ", worldDbVersions=" + worldDbVersions + ", directory=" + directory + "]";
    }
}
