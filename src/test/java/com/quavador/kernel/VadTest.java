/*
 * Checks the voice detector: the pause time decides whether a short silence splits speech, and an
 * unreadable model fails init.
 */
package com.quavador.kernel;

import static com.quavador.vad.CVadExample.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VadTest {
    @Test
    public void speechEndsAfterThePauseTime() throws Exception {
        var model = "src/main/assets/res/vad_aitransoff_v0.1.bin";
        var twoBursts = wav(1700, 200, 700, 1100, 1700);
        // The 400 ms gap ends speech under the default pause, but not under a 500 ms one.
        assertEquals("[1, 2, 1, 2]", detect(model, twoBursts).toString());
        assertEquals("[1, 2]", detect(model, twoBursts, 500).toString());
    }

    @Test(expected = RuntimeException.class)
    public void initWithAnUnreadableModelThrows() {
        Vad.init("no/such/model.bin", new Vad.vad_callback());
    }
}
