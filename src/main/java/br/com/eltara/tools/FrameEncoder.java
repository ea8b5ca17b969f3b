package br.com.eltara.tools;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;

import java.io.File;
import java.util.ArrayList;

import br.com.eltara.exceptions.EncodingException;

/**
 * SKELETON (to be implemented).
 */
public class FrameEncoder {
    public static int maxResolution = 1920;
    public FrameEncoder(File output, int width, int height, float fps, int durationMs, MediaCodecInfo codec) throws EncodingException { }
    public void encodeFrame(Bitmap frame, int repeat, int total) throws EncodingException { }
    public void finish() throws EncodingException { }
    public static ArrayList<MediaCodecInfo> getEncoders(boolean preferred) { return new ArrayList<>(); }
    public static int[] adjustSize(int w, int h) { return new int[]{w, h}; }
    public static boolean isValidSize(int w, int h) { return false; }
    public static int[] getIdealSize(int w, int h) { return new int[]{w, h}; }
}
