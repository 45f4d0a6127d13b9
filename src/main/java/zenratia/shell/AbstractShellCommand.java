package zenratia.shell;

/**
 * A command that a CommandShell runs by name, with the text after the name as its args.
 */
public abstract class AbstractShellCommand {

    private String description;

    protected AbstractShellCommand( String description ) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The shell is the one that the line was typed into. A non-null result is shown by the caller.
     */
    public abstract Object execute( CommandShell shell, String args );
}
