/*
 * Binds a native voice-activity-detection library through JNI, keeping one native handle in a
 * static field that every Vad object shares. init must run first: it builds the JSON config from
 * the resource path and passes a callback to the native side. A session then runs start, repeated
 * feed calls and stop, and destroy releases the native instance. Each wrapper returns the native
 * status code.
 */
package com.quavador.kernel;

import org.apache.cordova.LOG;

public class Vad {
    private static final String TAG = "VAD";

    static {
        System.loadLibrary("duilite");
    }

    private static final String VAD_CONFIG = "{\"resBinPath\": \"%s\",\"fullMode\": 0}";

    /**
     * Zero until init succeeds; being static, a later init replaces it for all instances.
     */
    private static long ptInstance;

    public static void init(String resBinPath, vad_callback callback) {
        ptInstance = dds_vad_new(String.format(VAD_CONFIG, resBinPath),
                callback);
        if (ptInstance == 0)
            throw new RuntimeException("Failed initialize VAD library. ptInstance: " + ptInstance);
        LOG.i(TAG, "VAD library initialized.");
    }


    private static native long dds_vad_new(String config, vad_callback callback);

    private static native int dds_vad_start(long ptInstance, String config);

    private static native int dds_vad_feed(long ptInstance, byte[] data, int len);

    private static native int dds_vad_stop(long ptInstance);

    private static native int dds_vad_delete(long ptInstance);

    private static native int dds_vad_cancel(long ptInstance);


    public int start() {
        return start(300);
    }

    public int start(int pauseTime) {
        // Cancel any running session before starting a new one
        dds_vad_cancel(ptInstance);
        // For example, start() formats {"pauseTime":300}.
        String config = String.format("{\"pauseTime\":%d}", pauseTime);
        return dds_vad_start(ptInstance, config);
    }

    public int feed(byte[] data, int len) {
        return dds_vad_feed(ptInstance, data, len);

    }

    public int stop() {
        return dds_vad_stop(ptInstance);
    }

    public void destroy() {
        dds_vad_delete(ptInstance);
    }

    /**
     * The default run ignores every event and returns 0; subclasses override it.
     */
    public static class vad_callback {
        public int run(int event, byte[] data, int size) {
            return 0;
        }
    }
}
