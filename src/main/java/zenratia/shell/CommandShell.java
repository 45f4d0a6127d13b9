package zenratia.shell;

import com.simsilica.action.ActionEnvironment;
import com.simsilica.es.EntityId;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import zenratia.sim.Activator;

/**
 * Runs command lines: the first word names the command and the rest is its args. Commands that
 * this shell lacks are looked up in its parent.
 */
public class CommandShell {

    private CommandShell parent;
    private ActionEnvironment<Activator, EntityId> actionEnv;
    private Consumer<String> output;
    private Map<String, AbstractShellCommand> commands = new ConcurrentHashMap<>();

    /**
     * A null output writes to System.out.
     */
    public CommandShell( CommandShell parent, ActionEnvironment<Activator, EntityId> actionEnv, Consumer<String> output ) {
        this.parent = parent;
        this.actionEnv = actionEnv;
        this.output = output;
        updateCommand("help", new AbstractShellCommand("lists the commands") {
            @Override
            public Object execute( CommandShell shell, String args ) {
                help();
                return null;
            }
        });
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    /**
     * Adds the command or replaces the one of the same name.
     */
    public void updateCommand( String name, AbstractShellCommand command ) {
        commands.put(name, command);
    }

    private void echo( String s ) {
        if( output == null ) {
            System.out.println(s);
        } else {
            output.accept(s);
        }
    }

    /**
     * Returns the command's result. An unknown command is reported on this shell's output.
     */
    public Object execute( String line ) {
        String[] parts = line.trim().split("\\s+", 2);
        for( CommandShell s = this; s != null; s = s.parent ) {
            AbstractShellCommand cmd = s.commands.get(parts[0]);
            if( cmd != null ) {
                return cmd.execute(this, parts.length > 1 ? parts[1] : "");
            }
        }
        echo("Unknown command:" + parts[0]);
        return null;
    }

    /**
     * Lists this shell's commands and its parents' with their descriptions.
     */
    public void help() {
        Map<String, AbstractShellCommand> all = new TreeMap<>();
        for( CommandShell s = this; s != null; s = s.parent ) {
            s.commands.forEach(all::putIfAbsent);
        }
        all.forEach((name, cmd) -> echo(name + " - " + cmd.getDescription()));
    }
}
