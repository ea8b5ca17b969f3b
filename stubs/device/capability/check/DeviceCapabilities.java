/*
 * Stand-in for the ffmpeg wrapper library the app calls (not served by any reachable registry),
 * which SaveActivity and SaveOptionsActivity use to convert the exported video. It hands each
 * command on to the machine's ffmpeg executable, named by the system property
 * device.capability.ffmpeg (default "ffmpeg" on the PATH); pointing it at nothing makes the device
 * unsupported.
 */
package device.capability.check;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceCapabilities {

    private static final String FFMPEG_PROPERTY = "device.capability.ffmpeg";

    private static DeviceCapabilities instance;

    private volatile boolean running = false;

    public static synchronized DeviceCapabilities getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceCapabilities();
        }
        return instance;
    }

    private static String executable() {
        return System.getProperty(FFMPEG_PROPERTY, "ffmpeg");
    }

    /**
     * Whether the ffmpeg executable can be run.
     */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(executable(), "-version").redirectErrorStream(true).start();
            process.getInputStream().skip(Long.MAX_VALUE);
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Runs ffmpeg with cmd in the background. onStart, each output line (onProgress), onSuccess or
     * onFailure (by exit code, with the whole output) and onFinish arrive on the main thread.
     */
    public synchronized void execute(String[] cmd, final CommandHandler handler) throws CommandRunningException {
        if (running) {
            throw new CommandRunningException("FFmpeg command is already running");
        }
        running = true;

        final Handler main = new Handler(Looper.getMainLooper());
        final List<String> command = new ArrayList<>();
        command.add(executable());
        command.addAll(Arrays.asList(cmd));

        main.post(new Runnable() {
            public void run() {
                handler.onStart();
            }
        });

        new Thread(new Runnable() {
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        main.post(new Runnable() {
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                    success = false;
                }
                // Cleared before the results are posted, so a handler may start the next command.
                running = false;
                final boolean ok = success;
                main.post(new Runnable() {
                    public void run() {
                        if (ok) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }
}
