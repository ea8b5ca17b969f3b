package br.com.eltara.tools;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import br.com.eltara.exceptions.EncodingException;

/**
 * Encodes bitmaps to H.264 (video/avc) with a MediaCodec fed through byte buffers, and muxes the
 * output into an MP4. Each bitmap is converted to the YUV 4:2:0 layout of the codec's colour
 * format: planar (I420) or semi-planar (NV12).
 */
public class FrameEncoder {

    private static final String MIME_TYPE = "video/avc";

    // Sizes are kept on whole 16x16 macroblocks, which every H.264 encoder accepts.
    private static final int ALIGNMENT = 16;

    private static final long TIMEOUT_US = 10000;

    // About five seconds of TIMEOUT_US waits before a codec that stops answering counts as failed.
    private static final int MAX_TRIES = 500;

    /**
     * Longest output edge offered by the size slider (1080p).
     */
    public static int maxResolution = 1920;

    private final int width;
    private final int height;
    private final int durationMs;
    private final boolean semiPlanar;
    private final byte[] yuv;
    private final int[] argb;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private boolean muxerStarted = false;
    private boolean inputEnded = false;
    private boolean outputEnded = false;
    private int frameIndex = 0;

    /**
     * Opens the codec and the muxer. Throws EncodingException when the codec takes neither colour
     * layout or refuses the format, so the caller can try the next one.
     */
    public FrameEncoder(File output, int width, int height, float fps, int durationMs, MediaCodecInfo codecInfo) throws EncodingException {
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;

        int colorFormat = 0;
        for (int format : codecInfo.getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                colorFormat = format;
                break;
            }
        }
        if (colorFormat == 0) {
            throw new EncodingException("No YUV 4:2:0 byte-buffer input in " + codecInfo.getName(), null);
        }
        semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        yuv = new byte[width * height * 3 / 2];
        argb = new int[width * height];

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // About 0.2 bits per pixel per frame: 1280x720 at 30 fps gives 5.5 Mbit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.round(width * height * fps * 0.2f));
        format.setFloat(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            codec = MediaCodec.createByCodecName(codecInfo.getName());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            release();
            throw new EncodingException("Could not start " + codecInfo.getName(), e);
        }
    }

    /**
     * Encodes the bitmap (of the encoder's size) repeat times. total is the number of frames the
     * whole video has: the frames are spread evenly over durationMs, and the last one ends the
     * stream.
     */
    public void encodeFrame(Bitmap frame, int repeat, int total) throws EncodingException {
        toYuv(frame);
        try {
            for (int r = 0; r < repeat && !inputEnded; r++) {
                long presentationTimeUs = frameIndex * (durationMs * 1000L) / total;
                frameIndex++;
                queueInput(yuv, presentationTimeUs, frameIndex >= total);
                drain(false);
            }
        } catch (IllegalStateException | BufferOverflowException e) {
            release();
            throw new EncodingException("Encoding failed at frame " + frameIndex, e);
        }
    }

    /**
     * Ends the stream if the last frame has not done so, writes what the codec still holds and
     * closes the MP4.
     */
    public void finish() throws EncodingException {
        try {
            if (!inputEnded) {
                queueInput(new byte[0], durationMs * 1000L, true);
            }
            drain(true);
            codec.stop();
            muxer.stop();
        } catch (IllegalStateException e) {
            throw new EncodingException("Could not finish the video", e);
        } finally {
            release();
        }
    }

    private void queueInput(byte[] data, long presentationTimeUs, boolean last) throws EncodingException {
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(data);
                codec.queueInputBuffer(index, 0, data.length, presentationTimeUs,
                        last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                inputEnded = last;
                return;
            }
            // The codec may be waiting for its output to be taken before it frees an input.
            drain(false);
        }
        release();
        throw new EncodingException("The codec took no input", null);
    }

    /**
     * Moves the codec's output into the muxer. Without endOfStream it returns as soon as nothing
     * is ready; with it, it waits for the end-of-stream buffer.
     */
    private void drain(boolean endOfStream) throws EncodingException {
        int tries = 0;
        while (!outputEnded) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                if (++tries >= MAX_TRIES) {
                    throw new EncodingException("The codec did not end the stream", null);
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the codec-specific data the MP4 track needs.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Codec-specific data already went to the track with the format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && muxerStarted) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                outputEnded = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
    }

    /**
     * BT.601 limited-range conversion; each 2x2 block takes the chroma of its top-left pixel.
     * I420 stores the U plane, then the V plane; NV12 stores U and V interleaved.
     */
    private void toYuv(Bitmap frame) {
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        int frameSize = width * height;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int color = argb[index];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                yuv[index++] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (semiPlanar) {
                        yuv[uIndex++] = u;
                        yuv[uIndex++] = v;
                    } else {
                        yuv[uIndex++] = u;
                        yuv[vIndex++] = v;
                    }
                }
            }
        }
    }

    private void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            // A muxer that never started throws on release; its file is overwritten by the next try.
            try {
                muxer.release();
            } catch (IllegalStateException ignored) {
            }
            muxer = null;
        }
    }

    /**
     * The device's H.264 encoders: with hardware true the hardware-accelerated ones, which the
     * export tries first, otherwise the software ones.
     */
    public static ArrayList<MediaCodecInfo> getEncoders(boolean hardware) {
        ArrayList<MediaCodecInfo> result = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !supportsAvc(info)) {
                continue;
            }
            boolean isHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? info.isHardwareAccelerated()
                    : !info.getName().startsWith("OMX.google.");
            if (isHardware == hardware) {
                result.add(info);
            }
        }
        return result;
    }

    private static boolean supportsAvc(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(MIME_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds each edge to the nearest multiple of 16: 720x405 gives 720x400.
     */
    public static int[] adjustSize(int w, int h) {
        return new int[]{Math.round(w / (float) ALIGNMENT) * ALIGNMENT, Math.round(h / (float) ALIGNMENT) * ALIGNMENT};
    }

    /**
     * Whether any H.264 encoder of the device takes this size. With no encoder, none is valid.
     */
    public static boolean isValidSize(int w, int h) {
        ArrayList<MediaCodecInfo> encoders = getEncoders(true);
        encoders.addAll(getEncoders(false));
        for (MediaCodecInfo info : encoders) {
            if (info.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities().isSizeSupported(w, h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The largest valid adjusted size with the shape of w x h, its long edge at most
     * maxResolution. When no size is valid, the adjusted size at maxResolution.
     */
    public static int[] getIdealSize(int w, int h) {
        int[] first = null;
        for (int longEdge = maxResolution; longEdge >= ALIGNMENT; longEdge -= ALIGNMENT) {
            int[] size = w >= h
                    ? adjustSize(longEdge, (int) Math.floor(h / (float) w * longEdge))
                    : adjustSize((int) Math.floor(w / (float) h * longEdge), longEdge);
            if (first == null) {
                first = size;
            }
            if (isValidSize(size[0], size[1])) {
                return size;
            }
        }
        return first;
    }
}
