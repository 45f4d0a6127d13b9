/*
 * Checks CommandShell lookup through a parent, the child's override of a shared name,
 * unknown-command output and the merged, sorted help list.
 */
package zenratia.shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class CommandShellTest {

    static AbstractShellCommand echo( String prefix ) {
        return new AbstractShellCommand("echoes " + prefix) {
            @Override
            public Object execute( CommandShell shell, String args ) {
                return prefix + args;
            }
        };
    }

    @Test
    public void commandsAreFoundThroughTheParent() {
        CommandShell parent = new CommandShell(null, null, null);
        parent.updateCommand("echo", echo("parent:"));
        parent.updateCommand("both", echo("parent:"));
        List<String> out = new ArrayList<>();
        // Only the child has an output; unknown commands are echoed by the shell execute was
        // called on, so the parent's null output isn't used.
        CommandShell shell = new CommandShell(parent, null, out::add);
        shell.updateCommand("both", echo("child:"));

        // The leading space is trimmed and the first run of spaces splits off the name, while "a
        // b" keeps its inner double space.
        assertEquals("parent:a  b", shell.execute(" echo a  b"));
        assertEquals("child:", shell.execute("both"));
        assertNull(shell.execute("nope x"));
        assertEquals(List.of("Unknown command:nope"), out);

        out.clear();
        shell.execute("help");
        // Both shells register help and the child's entry wins, while the TreeMap sorts the names.
        assertEquals(List.of("both - echoes child:", "echo - echoes parent:", "help - lists the commands"), out);
    }
}
