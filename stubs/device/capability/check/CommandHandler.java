/*
 * Stand-in for the callback of the ffmpeg wrapper library the app calls (not served by any
 * reachable registry). DeviceCapabilities, the stand-in runner, reports a command's course to it.
 */
package device.capability.check;

/**
 * Hears how a command run by DeviceCapabilities goes, on the main thread.
 */
public interface CommandHandler {
    void onStart();
    void onProgress(String line);
    void onSuccess(String output);
    void onFailure(String output);
    void onFinish();
}
