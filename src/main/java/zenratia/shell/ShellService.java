package zenratia.shell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open command shell of each user, by user id.
 */
public class ShellService {

    private Map<String, CommandShell> shells = new ConcurrentHashMap<>();

    public CommandShell getShell( String userId ) {
        return shells.get(userId);
    }

    public void setShell( String userId, CommandShell shell ) {
        shells.put(userId, shell);
    }

    public void removeShell( String userId ) {
        shells.remove(userId);
    }
}
