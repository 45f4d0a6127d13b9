/*
 * Keeps the server's settings in one process-wide instance that is read from and written to a
 * pretty-printed JSON file through Gson. getInstance loads "<name>.server-config". If that fails,
 * or in init mode, it builds defaults with initializeDefaults, and in init mode it also writes a
 * sample file with store. load runs upgrade after parsing, and initializeDefaults creates an empty
 * map, so startupSettings is non-null on both paths. getStartupSetting and getStartupSettingInt
 * read typed values from that free-form map.
 */
package zenratia.server;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig {
    
    public static final String DEFAULT_WORLD_LIBRARY = "worlds";
 
    static Logger log = LoggerFactory.getLogger(ServerConfig.class);
 
    /**
     * Marked transient, so Gson neither writes nor reads it. It is set from the file actually
     * loaded or stored, and stays null when a load failed and defaults were used.
     */
    private transient File configFile;
 
    private File configDir;
 
    private String worldLibrary;
 
    private String worldDir;
 
    /**
     * Gson builds the object through the no-argument constructor, so these initial values remain
     * when the file omits the keys.
     */
    private String serverDescription = "This is my server.";
 
    private int port = 4234;
 
    /**
     * Free-form key/value settings. Gson reads JSON numbers here as Double, which is why
     * getStartupSettingInt goes through Number.
     */
    private Map<String,Object> startupSettings;

    private static ServerConfig instance;

     
 
    private ServerConfig() {
    }

     
 
    /**
     * Used when no config file could be loaded; creates the user's .zenratia2 directory if it is
     * missing.
     */
    protected void initializeDefaults( String serverName ) {
        // Look for default config dir as user.home/.zenratia2
        String userHome = System.getProperty("user.home");        
        configDir = new File(new File(userHome) + "/.zenratia2/");			
        if( !configDir.exists() ) {
            // Try to create it
            configDir.mkdirs();
        }
 
        worldLibrary = DEFAULT_WORLD_LIBRARY;
 
        // For example, server name "alpha" gives the world directory name "alpha.world".
        worldDir = serverName + ".world";
 
        startupSettings = new HashMap<>();
    }

     
 
    /**
     * Called by load after parsing. A file without a startupSettings key leaves the map null, and
     * this replaces it with an empty one so lookups need no null check.
     */
    protected void upgrade() {
        if( startupSettings == null ) {
            startupSettings = new HashMap<>();            
        }
    }

     
 
    public File getConfigFile() {
        return configFile;
    }

 
    /**
     * Resolved against configDir, e.g. the default gives .zenratia2/worlds under the user's home.
     */
    public File getWorldLibrary() {
        return new File(configDir, worldLibrary);
    }

 
    public String getWorldDir() {
        return worldDir;
    }

 
    public String getServerDescription() {
        return serverDescription;
    }

 
    public int getPort() {
        return port;
    }

 
    public Map<String, Object> getStartupSettings() {
        return startupSettings;
    }

 
    @SuppressWarnings({"unchecked"})
    public <T> T getStartupSetting( String key, T defaultValue ) {
        // Uses containsKey rather than a null check, so a key stored with a null value returns
        // null, not defaultValue.
        if( startupSettings.containsKey(key) ) {
            return (T)startupSettings.get(key);
        }
        return defaultValue;
    }

 
    /**
     * For example, "sshd.port": 2222 in the file is read as Double 2222.0 and returned as 2222. A
     * fractional value is truncated by intValue. The stored value must be a Number, or the
     * assignment below fails with ClassCastException.
     */
    public int getStartupSettingInt( String key, int defaultValue ) {
        if( !startupSettings.containsKey(key) ) {
            return defaultValue;
        }
        Number result = getStartupSetting(key, null);
        if( result == null ) {
            return defaultValue;
        }
        return result.intValue();
    }

 
    /**
     * The first call wins; later calls return the same instance whatever serverName or init they
     * pass. The file is "<serverName>.server-config" in the working directory; without it and
     * without init this throws.
     */
    public static ServerConfig getInstance( String serverName, boolean init ) {
        if( instance != null ) {
            return instance;
        }
 
        File f = new File(serverName + ".server-config");
        if( f.exists() ) {
            try {
                instance = ServerConfig.load(f);
                // load does not know the path, so the config file is recorded here. On the init
                // path, store records it itself.
                instance.configFile = f; 
            }catch( Exception e ) {
                log.error("Error loading config file.  Initializing defaults.", e);
                instance = new ServerConfig();
                instance.initializeDefaults(serverName);
            }            
        } else if( init ) {   
            instance = new ServerConfig();
            instance.initializeDefaults(serverName);
            // Write one out for people to see
            if( !f.exists() ) {
                try {
                    ServerConfig.store(instance, f);
                } catch( Exception e ) {
                    log.error("Error storing sample config file", e);
                }
            }
        } else {
            log.error("Server config does not exist:" + f);
            log.info("Try the -init option.");
            throw new RuntimeException("Server config does not exist:" + f);
        }

        // A loaded file may omit configDir. Falling back to the working directory gives
        // getWorldLibrary a base.
        if( instance.configDir == null ) {          
            instance.configDir = new File(".");            
        }
        log.info("Using config dir:" + instance.configDir);

        return instance;
    }

 
    public static ServerConfig load( File f ) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();

        try {
            String json = Files.toString(f, Charsets.UTF_8);
            ServerConfig config = gson.fromJson(json, ServerConfig.class);
            config.upgrade();
            return config;                      
        } catch( IOException e ) {    
            // Only I/O errors are wrapped here. Gson parse errors are runtime exceptions that pass
            // through, and getInstance catches both and falls back to defaults.
            throw new RuntimeException( "Error loading:" + f, e );
        }
    }

 
    public static void store( ServerConfig config, File f ) {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create();

        try {
            log.info("Storing:" + f);
            String json = gson.toJson(config);
            Files.write(json, f, Charsets.UTF_8);
            // Set only after a successful write, so getConfigFile then reports this file.
            config.configFile = f;
        } catch( IOException e ) {    
            throw new RuntimeException( "Error storing:" + f, e );
        }
    }

    
}
