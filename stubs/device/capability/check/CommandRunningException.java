package device.capability.check;

/**
 * A command was asked for while another one was still running.
 */
public class CommandRunningException extends Exception {
    public CommandRunningException(String message) {
        super(message);
    }
}
