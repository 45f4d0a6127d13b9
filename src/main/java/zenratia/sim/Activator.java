package zenratia.sim;

/**
 * What starts an action, the first type argument of the shell's ActionEnvironment.
 */
public interface Activator {
}
