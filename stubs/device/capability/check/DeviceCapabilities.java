package device.capability.check;

import android.content.Context;

/**
 * SKELETON (to be implemented): stand-in for the ffmpeg wrapper.
 */
public class DeviceCapabilities {
    public static DeviceCapabilities getInstance(Context context) { return new DeviceCapabilities(); }
    public boolean isSupported() { return false; }
    public void execute(String[] cmd, CommandHandler handler) throws CommandRunningException { }
}
