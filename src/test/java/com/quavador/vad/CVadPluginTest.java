/*
 * Checks the cvad action's segment answer, its error on non-WAV bytes and its reply to an unknown
 * action.
 */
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
    public void cvadAnswersTheSpeechSegmentsOrAnError() throws Exception {
        // The segments in ms match the synthesized bursts.
        assertEquals("{\"segments\":[[200,700],[1100,1700]]}", execute("cvad", wav(1700, 200, 700, 1100, 1700)).getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), execute("cvad", "not a recording".getBytes()).getStatus());
        assertEquals("invalid action", execute("record", new byte[0]).getStrMessage());
        // executed holds the last call's result, so the record action must return false.
        assertFalse(executed);
    }
}
