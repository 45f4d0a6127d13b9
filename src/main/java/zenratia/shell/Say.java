package zenratia.shell;

import java.util.function.Consumer;

/**
 * Posts its args as a chat message through the given consumer.
 */
public class Say extends AbstractShellCommand {

    private Consumer<String> chat;

    public Say( Consumer<String> chat ) {
        super("posts a chat message: say <text>");
        this.chat = chat;
    }

    @Override
    public Object execute( CommandShell shell, String args ) {
        chat.accept(args);
        return null;
    }
}
