package zenratia;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Constants shared by the server and the world.
 */
public class GameConstants {

    /**
     * The version of each of the world's databases, written into a new world's world.info.
     */
    public static final Map<String, Integer> WORLD_DB_VERSIONS = ImmutableMap.of("terrain", 1, "entities", 1);
}
