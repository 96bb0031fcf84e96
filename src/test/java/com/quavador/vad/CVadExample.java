/*
 * Drives the voice detection plugin and the native detector. execute runs a plugin action in a
 * Robolectric app over a recording saved as check.wav, and returns the first result the plugin
 * sends. detect feeds a WAV's PCM to Vad and collects the begin and end events. wav builds the
 * recordings. run applies both to the file named by the wav system property.
 */
package com.quavador.vad;

import com.quavador.kernel.Vad;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.sound.sampled.*;
import org.apache.cordova.*;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The start, doing a Cordova app's part (see the README). */
@RunWith(RobolectricTestRunner.class)
public class CVadExample {
    /**
     * Return value of the latest execute call, shared by all callers.
     */
    public static boolean executed;

    public static PluginResult execute(String action, byte[] recording) throws Exception {
        var context = RuntimeEnvironment.getApplication();
        var plugin = new CVadPlugin();
        plugin.privateInitialize("CVadPlugin", new CordovaInterfaceImpl(null, Executors.newSingleThreadExecutor()),
                new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(context, new CordovaPreferences())), new CordovaPreferences());
        Files.write(Paths.get(context.getExternalCacheDir() + "/check.wav"), recording);
        var results = new LinkedBlockingQueue<PluginResult>();
        executed = plugin.execute(action, new JSONArray(), new CallbackContext("CVadPlugin0", null) {
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        // Null if nothing arrives within 10 seconds.
        return results.poll(10, TimeUnit.SECONDS);
    }

    public static List<Integer> detect(String model, byte[] wav, int... pauseTime) throws Exception {
        var events = new ArrayList<Integer>();
        Vad.init(model, new Vad.vad_callback() {
            public int run(int event, byte[] data, int size) {
                System.out.println("vad: speech " + (event == 1 ? "begins" : "ends"));
                events.add(event);
                return 0;
            }
        });
        var vad = new Vad();
        if (pauseTime.length > 0) vad.start(pauseTime[0]);
        else vad.start();
        byte[] pcm = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav)).readAllBytes();
        // Chunks alternate between 301 and 199 bytes, so they split samples. For 1700 ms (54400
        // bytes), the last chunk starts at 54301, is zero-padded to 199 bytes and reports size 99.
        for (int at = 0, n = 301; at < pcm.length; at += n, n = 500 - n)
            vad.feed(Arrays.copyOfRange(pcm, at, at + n), Math.min(n, pcm.length - at));
        vad.stop();
        vad.destroy();
        return events;
    }

    public static byte[] wav(int ms, int... bursts) throws IOException {
        // 16 kHz 16-bit mono is 32 bytes per millisecond.
        byte[] pcm = new byte[ms * 32];
        // Bursts are start/end millisecond pairs filled with the sample value 4112; the rest stays
        // silent.
        for (int i = 0; i < bursts.length; i += 2) Arrays.fill(pcm, bursts[i] * 32, bursts[i + 1] * 32, (byte) 16);
        var wav = new ByteArrayOutputStream();
        // The frame length is ms × 16 samples.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000, 16, 1, true, false), ms * 16),
                AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    @Test
    public void run() throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("wav")));
        PluginResult result = execute("cvad", wav);
        System.out.println("cvad: " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        // Compared by ordinal because getStatus returns an int.
        if (result.getStatus() == PluginResult.Status.OK.ordinal())
            detect(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/res/vad_aitransoff_v0.1.bin", wav);
    }
}
