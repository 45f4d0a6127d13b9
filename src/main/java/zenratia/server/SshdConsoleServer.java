/*
 * Runs an SSH server that gives each logged-in user a command-line console onto the game. Each SSH
 * channel gets an SshdShellAdapter whose commands run in a per-session CommandShell. That shell is
 * a child of a per-user shell kept in ShellService, which is itself a child of the server's admin
 * shell. Each adapter also gets a ChatForwarder registered with GameServer, so game chat is
 * printed on its terminal. When the adapter's reading thread ends, cleanupShell unregisters the
 * forwarder and, if it is still current, the user shell.
 */
package zenratia.server;

import com.simsilica.action.ActionEnvironment;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.es.EntityId;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.sim.GameSystemManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;
import zenratia.shell.Say;
import zenratia.shell.ShellService;
import zenratia.sim.Activator;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshdConsoleServer {

    static Logger log = LoggerFactory.getLogger(SshdConsoleServer.class);

    private ServerLauncher launcher;
    private GameServer gameServer;
    private GameSystemManager systems;
    private CommandShell adminShell;
    private SshServer sshd;
    /**
     * Keyed by adapter so cleanupShell can find the forwarder to unregister. Entries are added
     * from the shell factory and removed from each adapter's own reading thread.
     */
    private Map<SshdShellAdapter, ChatForwarder> chatListeners = new ConcurrentHashMap<>();

    public SshdConsoleServer( ServerLauncher launcher, GameServer gameServer, CommandShell adminShell ) {
        this.launcher = launcher;
        this.gameServer = gameServer;
        this.systems = gameServer.getSystems();

        sshd = SshServer.setUpDefaultServer();
        this.adminShell = adminShell;

        // The host key lives in hostkey.ser in the working directory. The provider generates it
        // there when the file is absent, so clients see the same key across restarts.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("hostkey.ser")));

        File authorizedKeysFile = new File("authorized_keys");
        // Public keys are checked against authorized_keys in the working directory.
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeysFile.toPath()));

        // use the zenratia shell
        sshd.setShellFactory(channel -> {
            log.info("channel:" + channel);
            // The SSH login name becomes the userId that selects the user's shell and names the
            // chat posted through "say".
            return createShellAdapter(channel.getSession().getUsername());
        });
    }

    public void setPort( int port ) {
        sshd.setPort(port);
    }

    protected CommandShell getCommandShell( String userId ) {

        ObjectTypeRegistry objectTypes = systems.get(ObjectTypeRegistry.class);
        ActionEnvironment<Activator, EntityId> actionEnv = new ActionEnvironment<>(objectTypes, null);

        // A user's first session creates and registers that user's shell. Later sessions of the
        // same user reuse it until cleanupShell removes it.
        CommandShell shell = systems.get(ShellService.class).getShell(userId);
        if( shell == null ) {
            shell = new CommandShell(adminShell, actionEnv, null);
            systems.get(ShellService.class).setShell(userId, shell);

            // The user's own shell posts chat as this userId. The shared adminShell, used by the
            // stdin console, gets them too and posts as the user who logged in last.
            Say say = new Say(text -> gameServer.postChatMessage(userId, text));
            shell.updateCommand("say", say);
            shell.updateCommand("'", say);
            adminShell.updateCommand("say", say);
            adminShell.updateCommand("'", say);

            // System.exit ends the JVM, which runs the launcher's shutdown hook to stop the server
            // and close the world.
            adminShell.updateCommand("shutdown", new AbstractShellCommand("gracefully shuts down this server") {
                @Override
                public Object execute( CommandShell cmd, String args ) {
                    System.exit(0);
                    return null;
                }
            });

        }
        return shell;
    }

    protected SshdShellAdapter createShellAdapter( String userId ) {

        CommandShell shell = getCommandShell(userId);
        // Commands run in a child of the user's shell, so a user with two sessions gets each
        // command's output on the terminal that typed it.
        CommandShell sessionShell = new CommandShell(shell, null, null);
        // The close callback receives the adapter itself, which cleanupShell uses as the
        // chat-forwarder key. The captured per-user shell is compared later to decide whether to
        // unregister it.
        SshdShellAdapter adapter = new SshdShellAdapter(sessionShell::execute, closed -> cleanupShell(userId, shell, closed));
        // Command output goes only to this session's terminal, and adapter.println redraws the
        // prompt after it.
        sessionShell.setOutput(output -> {
            log.info("shell output:" + output);
            adapter.println(output);
        });
        ChatForwarder forwarder = new ChatForwarder(adapter);
        chatListeners.put(adapter, forwarder);
        gameServer.addChatSessionListener(forwarder);

        return adapter;
    }

    /**
     * Removes the closed session's chat forwarder. The shell is removed only if it is still the
     * one registered for the user, so a newer shell for the same user is left in place.
     */
    protected void cleanupShell( String userId, CommandShell shell, SshdShellAdapter adapter ) {

        // Make sure we are still the active shell for this user
        CommandShell current = systems.get(ShellService.class).getShell(userId);
        if( current == shell ) {
            log.info("Closing shell for:" + userId);
            systems.get(ShellService.class).removeShell(userId);
        }
        ChatForwarder forwarder = chatListeners.remove(adapter);
        if( forwarder != null ) {
            gameServer.removeChatSessionListener(forwarder);
        }

    }

    public void start() {
        try {
            sshd.start();
            log.info("SSH server started on port " + sshd.getPort());
        } catch( IOException e ) {
            // A start failure is logged, not thrown, so the game server keeps running without the
            // console, e.g. when the port is already taken.
            log.error("Error starting SSHD", e);
        }
    }

    public void stop() {
        try {
            log.info("Shutting down SSHD");
            sshd.stop();
        } catch( IOException e ) {
            log.error("Error shutton down SSHD", e);
        }
    }

    private class ChatForwarder implements ChatSessionListener {

        private SshdShellAdapter shellAdapter;

        public ChatForwarder( SshdShellAdapter shellAdapter ) {
            this.shellAdapter = shellAdapter;
        }

        /**
         * For example, player "pilot" on client 7 gives "chat> pilot@7".
         */
        protected String prefix( int clientId, String playerName ) {
            return String.format("chat> %s@%d", playerName, clientId);
        }

        @Override
        public void playerJoined( int clientId, String playerName ) {
            log.info(this + ":playerJoined(" + clientId + ", " + playerName + ")");
            shellAdapter.println(prefix(clientId, playerName) + " has joined.");
        }

        @Override
        public void newMessage( int clientId, String playerName, String message ) {
            shellAdapter.println(prefix(clientId, playerName) + " said:" + message);
        }

        @Override
        public void playerLeft( int clientId, String playerName ) {
            log.info(this + ":playerLeft(" + clientId + ", " + playerName + ")");
            shellAdapter.println(prefix(clientId, playerName) + " has left.");
        }
    }
}
