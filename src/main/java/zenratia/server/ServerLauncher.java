/*
 * Command-line entry point that turns its arguments into one of three runs: writing a sample
 * server config (-init), creating a world directory for it (-create), or running the server. A
 * normal run builds a ServerLauncher from the ServerConfig, calls initialize to load the world,
 * then start to bring up GameServer and the SSH console. It then feeds stdin lines to the admin
 * shell until "exit" or end of input, and finally calls stop and terminate. A JVM shutdown hook
 * does the same stop and terminate when the process ends another way.
 */
package zenratia.server;

import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;
import com.simsilica.sim.SimEvent;
import com.simsilica.util.LogAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import zenratia.GameConstants;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLauncher {
    
    static Logger log = LoggerFactory.getLogger(ServerLauncher.class);
 
   
    public static final String[] HELP = {
        "Zenratia-server [-init] <server name>",
        "",
        "Where:",
        "  [-init] - specifies that a new server config should be initialized",
        "            with the specified server name.",
        "  <server name> - The name of the server to load if already initialized", 
        "            or to initialize if running -init mode.",
        "            The server name is used to look for a server name.config",
        "            file that contains the server settings, world info, etc..",
        "            -init will create this file."};
 
    private ServerConfig config;
    private WorldManager world;
    private GameServer server;
    /**
     * The same map object the config holds; start hands it to GameServer.
     */
    private Map<String,Object> startupSettings;
 
    private SshdConsoleServer sshd;

     
 
    public ServerLauncher( ServerConfig config ) {
        this.config = config;
        this.startupSettings = config.getStartupSettings();
    }

     
 
    /**
     * Must run before start, which hands the loaded world to GameServer. The world directory is
     * the configured name inside the world library, e.g. "alpha.world" under .zenratia2/worlds
     * with the defaults.
     */
    public void initialize() {
        // Load the world
        WorldLibrary library = new WorldLibrary(config.getWorldLibrary());

        log.info("Loading info for:" + config.getWorldDir());
 
        WorldInfo info = library.loadWorldInfo(config.getWorldDir());

        log.info("Loading world:" + info);

        world = WorldManager.loadWorld(info);
 
        world.getModManager().setGlobalBinding("singlePlayer", false);
    }

     
 
    public void start(){
        log.info("start()");
        // Registered here and removed in stop with the same event type.
        EventBus.addListener(this, new EventType[] { SimEvent.simFailed });

        try {
            server = new GameServer(world, null, null, config.getPort(), config.getServerDescription(), startupSettings);
        } catch( IOException e ) {
            throw new RuntimeException("Error creating game server", e);
        }
        server.start();

        // Created after server.start and given the server's own admin shell, so SSH users and the
        // stdin loop share its commands.
        sshd = new SshdConsoleServer(this, server, server.getAdminShell());
 
        int sshdPort = config.getStartupSettingInt("sshd.port", 2222);
        sshd.setPort(sshdPort);
        
        sshd.start();
    }

     
 
    public void stop(){
        // Returns at once when the server was never started or is already stopped. This lets both
        // the stdin path and the shutdown hook call it, which is why server is cleared at the end.
        if( server == null ) {
            return;
        }
        log.info("stop()");
 
        if( sshd != null ) {
            sshd.stop();
        }

        EventBus.removeListener(this, new EventType[] { SimEvent.simFailed });

        server.close("Server is shutting own.");
        server = null;
    }

     
 
    /**
     * Needs start to have run, since server is null before it and after stop.
     */
    public void logStats() {
        server.logStats();
    }

     
 
    public void terminate(){                
        log.info("terminate()");
        world.close();
    }

     
 
    protected void simFailed( SimEvent event ) {
        log.info("Simulation failed to start:" + event);
    }

     
 
    /**
     * Any exception is logged instead of thrown, so a bad command typed on stdin does not end the
     * read loop in main.
     */
    protected void execute( String cmd ) {
        try {
            Object result = server.getAdminShell().execute(cmd);
            if( result != null ) {
                log.info("result:" + result);
            }
        } catch( Exception e ) {
            log.error("Error executing:" + cmd, e);
        }
    }

     
 
    public static void print( String... lines ) {
        for( String l : lines ) {
            System.out.println(l);
        }
    }

     
 
    public static void main( String... args ) throws Exception {
        log.info("Zenratia Server Launcher");

        LogAdapter.initialize();
 
        if( args.length == 0 ) {
            print(HELP);
            return;
        }
        StringBuilder sb = new StringBuilder();
        boolean init = false;
        boolean create = false;
 
        // Every argument other than the two flags becomes part of the server name, joined by
        // single spaces. For example, "-init my server" gives init true and the name "my server",
        // so the config file is "my server.server-config".
        for( String s : args ) {
            if( s.equals("-init") ) {
                init = true;
            } else if( s.equals("-create") ) {
                create = true;
            } else {
                if( sb.length() > 0 ) {
                    sb.append(" ");
                }
                sb.append(s);
            }
        }
        String serverName = sb.toString();

        if( init ) {
            log.info("Initializing server:" + serverName);
            // Creates the config and writes the sample file. The later getInstance call returns
            // this same instance.
            ServerConfig config = ServerConfig.getInstance(serverName, init);
            log.info("To setup the server, edit file:" + config.getConfigFile());

            // With -create as well, the run goes on to create the world for the new config.
            if( !create ) {
                log.info("Then for new worlds run with the -create option to create a new world config.");
                return;
            }
        }

        // Without -init, a missing config file makes this throw.
        ServerConfig config = ServerConfig.getInstance(serverName, false);

        log.info("Running server with config:" + config.getConfigFile());
        if( create ) {
            log.info("Creating world directory and initial config...");
            WorldLibrary library = new WorldLibrary(config.getWorldLibrary());
            WorldInfo info = library.createWorldInfo(serverName, "default", 0L);
            info.setWorldDbVersions(GameConstants.WORLD_DB_VERSIONS);
            WorldLibrary.store(info);

            log.info("To setup the world seed, etc. edit file:" + info.getDirectory() + "/world.info");
            return;
        }
        ServerLauncher launcher = new ServerLauncher(config);
        launcher.initialize();

        log.info("Registering shutdown hook...");
        // Covers ends other than typing "exit" or closing stdin. One example is the admin
        // "shutdown" command, whose System.exit runs this hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override 
            public void run() {
                try {
                    log.info("ShutdownHook: Stopping server...");
                    launcher.stop();
                } finally {
                    log.info("ShutdownHook: terminating");
                    launcher.terminate();
                }
            }
        });

        try {
            log.info("Starting server...");
            launcher.start();

            // Now spin and read commands from System.in
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Reading ends at end of input or on an "exit" line. Blank lines are skipped, "stats"
            // logs server statistics, and every other line goes to the admin shell.
            while( (line = in.readLine()) != null ) {
                if( line.length() == 0 ) {
                    continue;
                }
                if( "exit".equals(line) ) {
                    break;
                }
                if( "stats".equals(line) ) {
                    launcher.logStats();
                    continue;
                }
                launcher.execute(line);
            }
            log.info("Stopping server...");
            // If the shutdown hook runs later, its stop call returns immediately because server
            // has been cleared here.
            launcher.stop();
        } finally {
            launcher.terminate();
        }
    }

}
