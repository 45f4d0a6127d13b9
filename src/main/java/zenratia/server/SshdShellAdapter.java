/*
 * Serves one SSH shell channel as an Apache SSHD Command. The server calls the stream and
 * exit-callback setters, then start, which launches CommandThread and prints the first prompt.
 * CommandThread passes each input char to the current State. The states call the editing methods,
 * which change command and carat and redraw the terminal line, or lineFeed, which hands the
 * finished line to execute. execute runs the line through the constructor's commandProcessor. When
 * the thread ends, the exit callback and closeCallback are both called.
 */
package zenratia.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Line editor over a raw SSH channel. Input is read as UTF-8, one char at a time, and a small
 * state machine handles ANSI cursor keys. The adapter echoes input and keeps the command buffer
 * and caret.
 */
public class SshdShellAdapter implements Command {

    static Logger log = LoggerFactory.getLogger(SshdShellAdapter.class);

    private static final String STATE_COMMAND = "command";
    private static final String STATE_ANSI_PREFIX = "ansi-prefix";
    private static final String STATE_ANSI_CODE = "ansi-code";
    private static final String STATE_SWALLOW1 = "swallow1";

    private static final char CR = '\r';
    private static final char LF = '\n';
    private static final char ESCAPE = 0x1b;
    private static final char[] CURSOR_LEFT = new char[] { ESCAPE, '[', 'D' };
    private static final char[] CURSOR_RIGHT = new char[] { ESCAPE, '[', 'C' };
    private static final char[] ERASE_TO_EOL = new char[] { ESCAPE, '[', 'K' };

    private InputStream in;
    private OutputStream rawOut;
    private PrintWriter printer;
    private OutputStream err;
    private ExitCallback sshdExitCallback;
    private CommandThread thread;
    private ServerSession session;
    private Environment environment;

    /**
     * The current input line. carat is the cursor index into it and stays between 0 and
     * command.length() inclusive.
     */
    private StringBuilder command = new StringBuilder();
    private int carat = 0;

    private Map<String, State> states = new HashMap<>();
    private State defaultState;
    private State currentState;
    private Consumer<String> commandProcessor;
    private Consumer<SshdShellAdapter> closeCallback;

    /**
     * True only while commandProcessor runs, so lines the command prints through println are not
     * each followed by a prompt. lineFeed reprompts once the command returns.
     */
    private boolean commandRunning = false;

    public SshdShellAdapter( Consumer<String> commandProcessor, Consumer<SshdShellAdapter> closeCallback ) {
        this.commandProcessor = commandProcessor;
        this.closeCallback = closeCallback;

        defaultState = new CommandState();
        currentState = defaultState;
        states.put(STATE_COMMAND, defaultState);
        // Escape sequences are parsed as ESC, then '[', then a code char, sometimes followed by
        // one char that is dropped. For example, left arrow ESC [ D moves the cursor, and Home ESC
        // [ 1 ~ calls home and drops the '~'.
        states.put(STATE_ANSI_PREFIX, new AnsiPrefixState(STATE_COMMAND, STATE_ANSI_CODE));
        states.put(STATE_ANSI_CODE, new AnsiCodeState(STATE_COMMAND, STATE_SWALLOW1));
        states.put(STATE_SWALLOW1, new SwallowState(STATE_COMMAND));
    }

    @Override
    public void setInputStream( InputStream in ) {
        this.in = in;
    }

    @Override
    public void setOutputStream( OutputStream out ) {
        this.rawOut = out;
        // Lines end in CR LF on every platform, as terminals expect.
        this.printer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            @Override
            public void println() {
                print("\r\n");
            }
        };
    }

    @Override
    public void setErrorStream( OutputStream err ) {
        this.err = err;
    }

    @Override
    public void setExitCallback( ExitCallback sshdExitCallback ) {
        this.sshdExitCallback = sshdExitCallback;
    }

    @Override
    public void start( ChannelSession channel, Environment env ) {
        this.session = channel.getServerSession();
        this.environment = env;
        this.thread = new CommandThread();
        // Both the reader thread and the prompt write through printer, so setOutputStream must
        // have run before start.
        thread.start();
        reprompt();
    }

    public void println( String s ) {
        // The leading CR returns to column 0 so the message starts at the beginning of the line.
        // reprompt then redraws the prompt and the partly typed line below it.
        printer.println(CR + s);
        reprompt();
    }

    /**
     * For example, command "abc" with carat 1 prints ">abc" and then two cursor-left codes,
     * leaving the terminal cursor after "a".
     */
    protected void reprompt() {
        if( commandRunning ) {
            return;
        }
        printer.print(">");
        if( command.length() > 0 ) {
            printer.print(command);
            for( int i = carat; i < command.length(); i++ ) {
                printer.print(CURSOR_LEFT);
            }
        }
        printer.flush();
    }

    protected void execute( String command ) {
        log.info("command:" + command);
        // Blank or whitespace-only lines do nothing. "exit" must match exactly, so " exit" goes to
        // the processor instead.
        if( command.trim().length() == 0 ) {
            return;
        }
        if( "exit".equals(command) ) {
            log.info("exiting");
            printer.println("Exiting.");
            // Only clears the loop flag. Reading stops after the current char is handled, and the
            // thread then runs its exit callbacks.
            thread.exit();
            return;
        }

        commandRunning = true;
        try {
            commandProcessor.accept(command);
        } catch( Exception e ) {
            log.error("Error running:" + command, e);
            printer.println(String.valueOf(e));
        } finally {
            commandRunning = false;
        }
    }

    @Override
    public void destroy( org.apache.sshd.server.channel.ChannelSession channel ) {
        log.info("destroy(" + channel + ")");
        if( thread != null ) {
            thread.interrupt();
        }
    }

    protected void left() {
        if( carat <= 0 ) {
            return;
        }
        carat--;
        printer.print(CURSOR_LEFT);
    }

    protected void right() {
        if( carat >= command.length() ) {
            return;
        }
        carat++;
        printer.print(CURSOR_RIGHT);
    }

    protected void home() {
        while( carat > 0 ) {
            printer.print(CURSOR_LEFT);
            carat--;
        }
    }

    protected void end() {
        while( carat < command.length() ) {
            printer.print(CURSOR_RIGHT);
            carat++;
        }
    }

    /**
     * For example, "ac" with carat 1 and 'b' typed gives "abc" with carat 2. The 'b' is echoed,
     * then reprintFrom prints "c" and steps back one column.
     */
    protected void insert( int c ) {
        command.insert(carat++, (char)c);
        printer.print((char)c);
        reprintFrom(carat);
    }

    protected void delete() {
        if( carat >= command.length() ) {
            return;
        }
        // The terminal cursor stays put while the line is erased from it and the shifted tail is
        // reprinted. For example, "abc" with carat 1 becomes "ac" with the cursor still after 'a'.
        command.deleteCharAt(carat);
        printer.print(ERASE_TO_EOL);
        reprintFrom(carat);
    }

    protected void backspace() {
        if( carat <= 0 ) {
            return;
        }
        carat--;
        command.deleteCharAt(carat);
        printer.print(CURSOR_LEFT);
        printer.print(ERASE_TO_EOL);
        reprintFrom(carat);
    }

    /**
     * Prints command from pos to the end, then moves back the same number of columns, so the
     * terminal cursor ends at pos. Nothing is printed when pos is at the end.
     */
    protected void reprintFrom( int pos ) {

        // Reprint the rest of the command
        if( pos < command.length() ) {
            int backup = 0;
            for( int i = pos; i < command.length(); i++ ) {
                char n = command.charAt(i);
                printer.print(n);
                backup++;
            }
            for( int i = 0; i < backup; i++ ) {
                printer.print(CURSOR_LEFT);
            }
        }
    }

    protected void lineFeed() {
        printer.print(CR);
        printer.print(LF);
        // The buffer and carat are reset before execute, so the prompt printed afterwards starts
        // empty.
        String cmd = command.toString();
        command.setLength(0);
        carat = 0;
        execute(cmd);
        reprompt();
    }

    /**
     * An unknown state name falls back to the command state rather than leaving currentState
     * unchanged.
     */
    protected void transition( String stateName ) {
        State state = states.get(stateName);
        if( state != null ) {
            currentState = state;
        } else {
            currentState = defaultState;
        }
    }

    private interface State extends IntConsumer {

    }

    /**
     * Dispatches each char by exact value to a handler set with setHandler, otherwise to the
     * default handler given to the constructor.
     */
    private class BaseState implements State {

        private Map<Integer, IntConsumer> handlers = new HashMap<>();
        private IntConsumer defaultHandler;

        protected BaseState( IntConsumer defaultHandler ) {
            this.defaultHandler = defaultHandler;
        }

        protected void setHandler( int c, IntConsumer handler ) {
            handlers.put(c, handler);
        }

        @Override
        public void accept( int c ) {
            IntConsumer handler = handlers.get(c);
            if( handler != null ) {
                handler.accept(c);
            } else {
                defaultHandler.accept(c);
            }
        }

    }

    private class CommandState extends BaseState {

        public CommandState() {
            // Any char without a handler, LF and other control chars included, is inserted into
            // the line and echoed.
            super(c -> insert(c));
            setHandler(CR, c -> lineFeed());
            setHandler(ESCAPE, c -> transition(STATE_ANSI_PREFIX));
            setHandler(127, c -> backspace());  // DEL is backspace
        }

    }

    private class SwallowState extends BaseState {

        public SwallowState( String nextState ) {
            // Drops whatever char arrives and returns to the command state. It consumes the
            // trailing char of the 1, 3 and 4 codes.
            super(c -> transition(nextState));
        }

    }

    private class AnsiPrefixState extends BaseState {

        public AnsiPrefixState( String returnState, String nextState ) {
            // ESC followed by anything but '[' ends the sequence. Both chars are echoed back and
            // nothing is added to the line.
            super(c -> {
                log.info("Unknown prefix:" + c);
                transition(returnState);
                printer.print(ESCAPE);
                printer.print((char)c);
            });
            setHandler('[', c -> transition(nextState));
        }

    }

    private class AnsiCodeState extends BaseState {

        public AnsiCodeState( String returnState, String swallowState ) {
            // Codes without a handler, such as the up arrow ESC [ A, are logged and dropped,
            // leaving the line unchanged.
            super(c -> {
                log.info("Unknown ANSI code:" + c);
                transition(returnState);
            });

            setHandler('D', c -> {
                left();
                transition(returnState);
            });
            setHandler('C', c -> {
                right();
                transition(returnState);
            });

            // Swallow the next character for the 1, 4 Home, End codes
            setHandler('1', c -> {
                home();
                transition(swallowState);
            });
            setHandler('4', c -> {
                end();
                transition(swallowState);
            });

            // Delete key removes the character under the carat
            setHandler('3', c -> {
                delete();
                transition(swallowState);
            });

        }

    }

    private class CommandThread extends Thread {

        private AtomicBoolean go = new AtomicBoolean(true);

        public CommandThread() {
        }

        public void exit() {
            go.set(false);
        }

        @Override
        public void run() {
            Reader reader = new InputStreamReader(SshdShellAdapter.this.in, StandardCharsets.UTF_8);
            try {
                // go is checked before each read, so after exit the loop ends without reading
                // another char. A read returning -1 at end of stream also ends it.
                for( int c; go.get() && (c = reader.read()) >= 0; ) {
                    currentState.accept(c);
                    printer.flush();
                }
            } catch( IOException e ) {
                // Logged only while go is still set, that is, before exit was requested.
                if( go.get() ) {
                    log.error("error reading/writing", e);
                }
            } finally {
                log.info("thread exiting");
                if( sshdExitCallback != null ) {
                    // Reports exit status 0 to SSHD, and closeCallback then lets the owner
                    // unregister this adapter. Both run however the loop ended.
                    sshdExitCallback.onExit(0);
                }
                if( closeCallback != null ) {
                    closeCallback.accept(SshdShellAdapter.this);
                }
            }
        }
    }

}
