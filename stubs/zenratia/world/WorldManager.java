package zenratia.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's world engine (a host program, not rebuilt): it keeps the world info and
 * the mod bindings, and loads no terrain.
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    private WorldInfo info;
    private ModManager modManager = new ModManager();

    private WorldManager( WorldInfo info ) {
        this.info = info;
    }

    public static WorldManager loadWorld( WorldInfo info ) {
        log.info("Loaded world (stand-in):" + info.getDirectory());
        return new WorldManager(info);
    }

    public ModManager getModManager() {
        return modManager;
    }

    public void close() {
        log.info("Closed world:" + info.getDirectory());
    }

    @Override
    public String toString() {
        return "WorldManager[" + info.getDirectory() + ", " + modManager.bindings + "]";
    }

    public static class ModManager {

        private Map<String, Object> bindings = new ConcurrentHashMap<>();

        public void setGlobalBinding( String name, Object value ) {
            bindings.put(name, value);
        }
    }
}
