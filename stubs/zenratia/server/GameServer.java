package zenratia.server;

import com.simsilica.net.ChatSessionListener;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's network server (a host program, not rebuilt). It opens no game port; it
 * holds the systems with a ShellService, the admin shell and the chat listeners.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    private WorldManager world;
    private int port;
    private String description;
    private Map<String, Object> startupSettings;
    private GameSystemManager systems = new GameSystemManager();
    private CommandShell adminShell = new CommandShell(null, null, null);
    private List<ChatSessionListener> chatListeners = new CopyOnWriteArrayList<>();

    public GameServer( WorldManager world, Object hostArg1, Object hostArg2, int port,
                       String description, Map<String, Object> startupSettings ) throws IOException {
        this.world = world;
        this.port = port;
        this.description = description;
        this.startupSettings = startupSettings;
        systems.register(ShellService.class, new ShellService());
    }

    public void start() {
        log.info("Game server started (stand-in, no game port opened):" + description);
    }

    public void close( String reason ) {
        log.info("Game server closed:" + reason);
    }

    public void logStats() {
        log.info("Stats: world=" + world + " port=" + port + " description=" + description
                 + " startupSettings=" + startupSettings + " chatListeners=" + chatListeners.size());
    }

    public CommandShell getAdminShell() {
        return adminShell;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    /**
     * Hands the message to every chat listener. The stand-in has no network clients, so the
     * client id is always 0.
     */
    public void postChatMessage( String userId, String text ) {
        for( ChatSessionListener l : chatListeners ) {
            l.newMessage(0, userId, text);
        }
    }

    public void addChatSessionListener( ChatSessionListener l ) {
        chatListeners.add(l);
    }

    public void removeChatSessionListener( ChatSessionListener l ) {
        chatListeners.remove(l);
    }
}
