package com.quavador.vad;

import static com.quavador.vad.CVadExample.*;
import static org.junit.Assert.*;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CVadPluginTest {
    @Test
    public void answersTheSpeechSegmentsOfTheRecording() throws Exception {
        assertEquals("{\"segments\":[[200,700],[1100,1700]]}", execute("cvad", wav(200, 500, 400, 600, 300)).getMessage());
    }

    @Test
    public void answersErrorsThroughTheErrorCallback() throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), execute("cvad", "not a recording".getBytes()).getStatus());
        assertEquals("invalid action", execute("record", new byte[0]).getStrMessage());
        assertFalse(executed);
    }
}
