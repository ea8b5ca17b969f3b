/*
 * Stand-in for the ffmpeg wrapper library's exception (not served by any reachable registry).
 * DeviceCapabilities, the stand-in runner, throws it while a command is still running.
 */
package device.capability.check;

/**
 * A command was asked for while another one was still running.
 */
public class CommandRunningException extends Exception {
    public CommandRunningException(String message) {
        super(message);
    }
}
