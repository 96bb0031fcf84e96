package com.quavador.kernel;

import static com.quavador.vad.CVadExample.wav;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.*;
import javax.sound.sampled.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VadTest {
    private final List<Integer> events = new ArrayList<>();
    private final Vad vad = new Vad();

    @Before
    public void init() {
        Vad.init("src/main/assets/res/vad_aitransoff_v0.1.bin", new Vad.vad_callback() {
            @Override
            public int run(int event, byte[] data, int size) {
                events.add(event);
                return 0;
            }
        });
    }

    /** Two bursts of sound 400 ms apart, the second still going at the end, fed in uneven chunks. */
    private void feedTwoBursts() throws Exception {
        AudioInputStream samples = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav(200, 500, 400, 600)));
        byte[] chunk = new byte[600];
        for (int n, size = 2; (n = samples.read(chunk, 0, size)) > 0; size = size * 7 % 598 + 2) vad.feed(chunk, n);
    }

    @Test
    public void reportsWhereEachBurstBeginsAndEnds() throws Exception {
        vad.start();
        feedTwoBursts();
        assertEquals(asList(1, 2, 1), events);
        vad.stop();
        vad.destroy();
        assertEquals(asList(1, 2, 1, 2), events);
    }

    @Test
    public void aPauseLongerThanTheGapKeepsOneSegment() throws Exception {
        vad.start(1000);
        feedTwoBursts();
        vad.stop();
        vad.destroy();
        assertEquals(asList(1, 2), events);
    }

    @Test(expected = RuntimeException.class)
    public void initWithAnUnreadableModelThrows() {
        vad.destroy();
        Vad.init("no/such/model.bin", new Vad.vad_callback());
    }
}
