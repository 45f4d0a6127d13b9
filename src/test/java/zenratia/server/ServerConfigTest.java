/*
 * Checks ServerConfig's startup settings and its handling of an unreadable config, writing each
 * config as a file in the working directory and loading it through ServerConfig.
 */
package zenratia.server;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class ServerConfigTest {

    /**
     * Overwrites the same rules.server-config on each call, so each load reads only the JSON just
     * passed.
     */
    static ServerConfig load( String json ) throws Exception {
        File f = new File("rules.server-config");
        Files.write(json, f, Charsets.UTF_8);
        return ServerConfig.load(f);
    }

    @Test
    public void startupSettings() throws Exception {
        assertTrue(load("{\"worldDir\": \"x.world\"}").getStartupSettings().isEmpty());

        ServerConfig config = load("{\"startupSettings\": {\"port\": 2222, \"none\": null}}");
        assertEquals(2222, config.getStartupSettingInt("port", 1));
        // A key set to JSON null gives the default, as a missing key does.
        assertEquals(7, config.getStartupSettingInt("none", 7));
        assertEquals(9, config.getStartupSettingInt("missing", 9));
    }

    @Test
    public void brokenFileGivesDefaultsAndIsKept() throws Exception {
        ServerLauncherTest.resetConfig();
        File f = new File("broken.server-config");
        Files.write("not json {", f, Charsets.UTF_8);

        ServerConfig config = ServerConfig.getInstance("broken", true);
        // With no readable config, the world directory falls back to the name plus .world.
        assertEquals("broken.world", config.getWorldDir());
        // The broken file is left as it was, not replaced by the defaults.
        assertEquals("not json {", Files.toString(f, Charsets.UTF_8));
    }
}
