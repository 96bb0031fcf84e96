package com.quavador.vad;

import static com.quavador.vad.CVadExample.*;
import static org.junit.Assert.*;

import com.quavador.kernel.Vad;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CVadPluginTest {
    private static final byte[] TWO_BURSTS = wav(1700, 200, 700, 1100, 1700);

    @Test
    public void cvadAnswersTheSpeechSegmentsOrAnError() throws Exception {
        assertEquals("{\"segments\":[[200,700],[1100,1700]]}", execute("cvad", TWO_BURSTS).getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), execute("cvad", "not a recording".getBytes()).getStatus());
        assertEquals("invalid action", execute("record", new byte[0]).getStrMessage());
        assertFalse(executed);
    }

    @Test
    public void vadReportsWhereSpeechBeginsAndEnds() throws Exception {
        assertEquals("[1, 2, 1, 2]", detect("src/main/assets/res/vad_aitransoff_v0.1.bin", TWO_BURSTS).toString());
    }

    @Test(expected = RuntimeException.class)
    public void vadInitWithAnUnreadableModelThrows() {
        Vad.init("no/such/model.bin", new Vad.vad_callback());
    }
}
