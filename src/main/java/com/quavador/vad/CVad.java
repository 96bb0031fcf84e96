/*
 * Loads the native cvad library and exposes one call that takes model and WAV paths and returns a
 * string.
 */
package com.quavador.vad;

public class CVad {
    static {
        System.loadLibrary("cvad");
    }

    public static native String cvad_vad_wav(String model_path, String wav_path);
}
