package com.quavador.vad;

import android.content.*;
import androidx.appcompat.app.AppCompatActivity;
import com.quavador.kernel.Vad;
import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.stream.IntStream;
import javax.sound.sampled.*;
import org.apache.cordova.*;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The start, doing a Cordova app's part and no more: mvn -q test -Dtest=CVadExample -Dwav=<file> */
@RunWith(RobolectricTestRunner.class)
public class CVadExample {
    public static boolean executed;
    private int fed;

    /** Creates and initialises the plug-in, leaves the recording where the app does, runs the action. */
    public static PluginResult execute(String action, byte[] recording) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        CordovaInterface cordova = new CordovaInterface() {
            public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {}
            public void setActivityResultCallback(CordovaPlugin plugin) {}
            public AppCompatActivity getActivity() { return null; }
            public Context getContext() { return context; }
            public Object onMessage(String id, Object data) { return null; }
            public ExecutorService getThreadPool() { return threadPool; }
            public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {}
            public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {}
            public boolean hasPermission(String permission) { return true; }
        };
        CVadPlugin plugin = new CVadPlugin();
        plugin.privateInitialize("CVadPlugin", cordova,
                new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(context, new CordovaPreferences())), new CordovaPreferences());
        Files.write(new File(context.getExternalCacheDir(), "check.wav").toPath(), recording);
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        executed = plugin.execute(action, new JSONArray(), new CallbackContext("CVadPlugin0", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** A 16 kHz 16-bit mono WAV: silence and a tone by turns, lasting the given milliseconds. */
    public static byte[] wav(int... ms) throws IOException {
        ByteBuffer pcm = ByteBuffer.allocate(IntStream.of(ms).sum() * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ms.length; i++)
            for (int n = 0; n < ms[i] * 16; n++) pcm.putShort((short) (i % 2 * (n % 32 < 16 ? 3000 : -3000)));
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(16000, 16, 1, true, false),
                pcm.capacity() / 2), AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    @Test
    public void run() throws Exception {
        File wav = new File(System.getProperty("wav"));
        PluginResult result = execute("cvad", Files.readAllBytes(wav.toPath()));
        System.out.println("cvad: " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        if (result.getStatus() != PluginResult.Status.OK.ordinal()) return;
        AudioInputStream samples = AudioSystem.getAudioInputStream(wav);
        Vad.init(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/res/vad_aitransoff_v0.1.bin", new Vad.vad_callback() {
            @Override
            public int run(int event, byte[] data, int size) {
                System.out.println("vad: speech " + (event == 1 ? "begins" : "ends") + " near " + fed / 32 + " ms");
                return 0;
            }
        });
        Vad vad = new Vad();
        vad.start();
        byte[] chunk = new byte[400];
        for (int n; (n = samples.read(chunk)) > 0; fed += n) vad.feed(chunk, n);
        vad.stop();
        vad.destroy();
    }
}
