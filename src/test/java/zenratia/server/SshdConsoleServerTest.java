/*
 * Starts an SshdConsoleServer on a free port with a GameServer's admin shell, generates an EC key
 * pair, writes its public key to authorized_keys in the working directory, then logs three
 * sessions in with an Apache MINA SSHD client. It types raw bytes, including ANSI escape sequences
 * for cursor keys, and polls each session's captured output for expected text. The checks cover
 * chat between users, line editing, a command that throws, an unknown command, and exit, after
 * which bob's shell is gone from the ShellService while alice's remains.
 */
package zenratia.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.Test;

import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;

import static org.junit.Assert.*;

/**
 * Users log in over a real SSH connection with a key listed in authorized_keys.
 */
public class SshdConsoleServerTest {

    /**
     * Milliseconds allowed for each connect, authentication, channel open and waitFor.
     */
    static final long TIMEOUT = 10000;

    SshClient client = SshClient.setUpDefaultClient();
    KeyPair keys;
    int port;

    /**
     * A terminal of a logged-in user: what is typed and what the server has written.
     */
    class Terminal {
        ChannelShell channel;
        OutputStream keyboard;
        /**
         * Both the channel's stdout and stderr write here; ByteArrayOutputStream's methods are
         * synchronized, so polling it while the channel thread writes is consistent.
         */
        ByteArrayOutputStream screen = new ByteArrayOutputStream();

        Terminal( String user ) throws Exception {
            ClientSession session = client.connect(user, "localhost", port).verify(TIMEOUT).getSession();
            session.addPublicKeyIdentity(keys);
            session.auth().verify(TIMEOUT);
            channel = session.createShellChannel();
            channel.setOut(screen);
            channel.setErr(screen);
            channel.open().verify(TIMEOUT);
            // The inverted input is the stream the client writes into to send keystrokes to the
            // server.
            keyboard = channel.getInvertedIn();
            // Waiting for the prompt means typing starts only once the shell is ready.
            waitFor(">");
        }

        void type( String keys ) throws Exception {
            keyboard.write(keys.getBytes(StandardCharsets.UTF_8));
            keyboard.flush();
        }

        void waitFor( String text ) throws Exception {
            // Polls every 20 ms; on timeout the assertion message shows the whole screen.
            for( long end = System.currentTimeMillis() + TIMEOUT; !screen.toString("UTF-8").contains(text)
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertTrue(screen.toString("UTF-8"), screen.toString("UTF-8").contains(text));
        }
    }

    @Test
    public void chatLineEditingErrorsAndExit() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        Files.write(new File("authorized_keys").toPath(), List.of(PublicKeyEntry.toString(keys.getPublic())));
        try( ServerSocket s = new ServerSocket(0) ) {
            port = s.getLocalPort();
        }
        GameServer server = new GameServer(null, null, null, 0, "test", new HashMap<>());
        server.getAdminShell().updateCommand("boom", new AbstractShellCommand("fails") {
            @Override
            public Object execute( CommandShell shell, String args ) {
                throw new IllegalStateException("boom failed");
            }
        });
        SshdConsoleServer sshd = new SshdConsoleServer(null, server, server.getAdminShell());
        sshd.setPort(port);
        sshd.start();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try {
            Terminal alice = new Terminal("alice");
            Terminal bob = new Terminal("bob");
            // A second login under the same user name gets its own terminal.
            Terminal alice2 = new Terminal("alice");

            // Chat is posted as the user who typed it, and lines end in CR LF.
            alice.type("say hello\r");
            // The leading CR returns to column 0 over bob's prompt before the message, and a fresh
            // prompt follows it.
            bob.waitFor("\rchat> alice@0 said:hello\r\n>");

            // Home, right, End, Backspace, left and Delete edit "sy editedx!" into "say edited".
            bob.type("sy editedx!\u001b[1~\u001b[Ca\u001b[4~\u007f\u001b[D\u001b[3~\r");
            alice.waitFor("chat> bob@0 said:edited\r\n");

            bob.type("boom\r");
            // The exception text is written to the terminal and the session stays open, since bob
            // types again right after.
            bob.waitFor("java.lang.IllegalStateException: boom failed\r\n");
            bob.type("bogus\r");
            bob.waitFor("Unknown command:bogus");
            // A user's second session leaves the first one's output on the first terminal.
            alice.type("nope\r");
            alice.waitFor("Unknown command:nope");

            bob.type("exit\r");
            bob.waitFor("Exiting.");
            // Waits for the channel to close after exit.
            bob.channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TIMEOUT);
            ShellService shells = server.getSystems().get(ShellService.class);
            // The shell entry can go after the channel closes, so the map is polled until bob is
            // gone or time runs out.
            for( long end = System.currentTimeMillis() + TIMEOUT; shells.getShell("bob") != null
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertNull(shells.getShell("bob"));
            // Shells are kept by user id, and alice still has open sessions.
            assertNotNull(shells.getShell("alice"));
        } finally {
            client.stop();
            // Runs even after a failed assertion, stopping the client before the server so the
            // port and threads are freed.
            sshd.stop();
        }
    }
}
