/*
 * Runs ServerLauncher.main with captured standard input and output, then checks the files and log
 * text it leaves. Each main call first clears ServerConfig's static instance by reflection, so
 * every run loads the config from disk again. setUpServer runs -init and -create, then edits the
 * saved config so the SSH console listens on a free port. Files written by one call stay on disk
 * for the next, which the delta test relies on when it runs -init before its second run.
 */
package zenratia.server;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.simsilica.event.EventBus;
import com.simsilica.sim.SimEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.*;

/**
 * The launcher's jobs, run through main() as a user runs them. Tests run in target/test-run,
 * which is also user.home.
 */
public class ServerLauncherTest {

    static File home = new File(System.getProperty("user.home"));

    /**
     * Each call starts with no ServerConfig instance, as a new process would.
     */
    static void resetConfig() throws Exception {
        // The field is looked up by name, so renaming it in ServerConfig makes every caller fail
        // with NoSuchFieldException.
        Field f = ServerConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Returns what the runnable printed and logged while reading the given standard input.
     */
    static String capture( String input, ThrowingRunnable r ) throws Throwable {
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, and standard error shares this buffer, so text written to either stream is
        // returned together.
        PrintStream p = new PrintStream(buffer, true);
        System.setOut(p);
        System.setErr(p);
        System.setIn(new ByteArrayInputStream(input.getBytes(Charsets.UTF_8)));
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        // Reached only if the runnable returned; an exception from it propagates after the streams
        // are restored.
        return buffer.toString("UTF-8");
    }

    static String main( String input, String... args ) throws Throwable {
        resetConfig();
        return capture(input, () -> ServerLauncher.main(args));
    }

    /**
     * Initializes and creates the server and puts the SSH console on a free port.
     */
    static int setUpServer( String name ) throws Throwable {
        // Deleting first means no config from an earlier run is left over for -init to meet.
        new File(name + ".server-config").delete();
        main("", "-init", "-create", name);
        int port;
        // Binding port 0 lets the OS pick a free port, and closing the socket releases it for the
        // console.
        try( ServerSocket s = new ServerSocket(0) ) {
            port = s.getLocalPort();
        }
        File f = new File(name + ".server-config");
        String json = Files.toString(f, Charsets.UTF_8);
        // Relies on the saved config containing exactly this text for an empty map; if the text
        // differs, replace changes nothing and the port is not set.
        Files.write(json.replace("\"startupSettings\": {}", "\"startupSettings\": {\"sshd.port\": " + port + "}"), f, Charsets.UTF_8);
        return port;
    }

    @Test
    public void noArgumentsPrintsHelp() throws Throwable {
        // The HELP lines must appear as one block joined by the platform's line separator.
        assertTrue(main("").contains(String.join(System.lineSeparator(), ServerLauncher.HELP)));
    }

    @Test
    public void initWritesConfig() throws Throwable {
        main("", "-init", "alpha");
        ServerConfig config = ServerConfig.load(new File("alpha.server-config"));
        assertEquals(new File(home, ".zenratia2/worlds"), config.getWorldLibrary());
        assertTrue(new File(home, ".zenratia2").isDirectory());
        assertEquals("alpha.world", config.getWorldDir());
        assertEquals(4234, config.getPort());
        assertTrue(config.getStartupSettings().isEmpty());
    }

    @Test
    public void createWritesWorldInfo() throws Throwable {
        main("", "-init", "beta");
        main("", "-create", "beta");
        String info = Files.toString(new File(home, ".zenratia2/worlds/beta.world/world.info"), Charsets.UTF_8);
        // (?s) lets .* cross the pretty printer's line breaks; the order checked is name, type,
        // seed, then the terrain version.
        assertTrue(info, info.matches("(?s).*\"name\": \"beta\".*\"type\": \"default\".*\"seed\": 0.*\"terrain\": 1.*"));

        // A name containing a space works when one run does both -init and -create.
        main("", "-init", "-create", "beta two");
        assertTrue(new File("beta two.server-config").exists());
        assertTrue(new File(home, ".zenratia2/worlds/beta two.world/world.info").exists());
    }

    @Test
    public void runReadsConsoleUntilExit() throws Throwable {
        int port = setUpServer("gamma");
        // The port in the log shows that setUpServer's edit of the config took effect.
        String log = main("help\n\nstats\nbogus\nexit\nbogus2\n", "gamma");
        assertTrue(log, log.contains("SSH server started on port " + port));
        assertTrue(log, log.contains("help - lists the commands"));
        assertTrue(log, log.contains("Stats:"));
        assertTrue(log, log.contains("Unknown command:bogus"));
        // bogus2 comes after exit, so its absence shows that no line after exit is run.
        assertFalse(log, log.contains("bogus2"));
        assertTrue(log, log.contains("Closed world:"));
    }

    @Test
    public void runWithoutConfigOrWorldInfoNamesTheFile() throws Throwable {
        new File("delta.server-config").delete();
        try {
            main("", "delta");
            fail("no config");
        } catch( RuntimeException e ) {
            // The exception escapes main, and its message must contain the config file's name.
            assertTrue(e.getMessage(), e.getMessage().contains("delta.server-config"));
        }
        main("", "-init", "delta");
        try {
            main("", "delta");
            fail("no world.info");
        } catch( RuntimeException e ) {
            // Built with File.separator, so the expected path matches on any platform.
            assertTrue(e.getMessage(), e.getMessage().contains("delta.world" + File.separator + "world.info"));
        }
    }

    @Test
    public void simFailedIsLoggedOnlyWhileStarted() throws Throwable {
        // setUpServer leaves the config on disk; resetConfig then makes getInstance load it
        // afresh.
        setUpServer("epsilon");
        resetConfig();
        ServerLauncher launcher = new ServerLauncher(ServerConfig.getInstance("epsilon", false));
        String log = capture("", () -> {
            launcher.initialize();
            launcher.start();
            // Published between start and stop, so it must be logged; the one after stop must not
            // be, which the count of exactly one checks.
            EventBus.publish(SimEvent.simFailed, new SimEvent());
            launcher.stop();
            EventBus.publish(SimEvent.simFailed, new SimEvent());
            launcher.terminate();
        });
        // With limit -1, split keeps trailing empty strings, so the piece count minus one equals
        // the number of occurrences even when the text ends the log.
        assertEquals(log, 1, log.split("Simulation failed to start:", -1).length - 1);
    }
}
