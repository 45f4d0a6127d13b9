package zenratia.world;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The folder of worlds, each one a "<name>.world" directory holding a world.info JSON file.
 */
public class WorldLibrary {

    public static final String WORLD_INFO = "world.info";

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    private static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private File root;

    public WorldLibrary( File root ) {
        this.root = root;
    }

    /**
     * The new info is not written until store() is called.
     */
    public WorldInfo createWorldInfo( String name, String type, long seed ) {
        return new WorldInfo(new File(root, name + ".world"), name, type, seed);
    }

    /**
     * Fails naming the file when the world has no world.info.
     */
    public WorldInfo loadWorldInfo( String worldDir ) {
        File f = new File(new File(root, worldDir), WORLD_INFO);
        if( !f.exists() ) {
            throw new RuntimeException("World info does not exist:" + f);
        }
        try {
            WorldInfo info = gson.fromJson(Files.toString(f, Charsets.UTF_8), WorldInfo.class);
            info.directory = f.getParentFile();
            return info;
        } catch( IOException e ) {
            throw new RuntimeException("Error loading:" + f, e);
        }
    }

    /**
     * Creates the world's directory if needed and writes its world.info.
     */
    public static void store( WorldInfo info ) {
        File f = new File(info.getDirectory(), WORLD_INFO);
        try {
            log.info("Storing:" + f);
            info.getDirectory().mkdirs();
            Files.write(gson.toJson(info), f, Charsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException("Error storing:" + f, e);
        }
    }
}
