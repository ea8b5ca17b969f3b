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
