/*
 * Contract for a recording session: audio buffers, lifecycle events and failures.
 */
package com.quavador.dca.recorder;

public interface AIRecordListener {
    void onBufferReceived(byte[] src, int length);

    void onRecordStarted();

    void onRecordReleased();

    void onRecordStopped();

    void onException(Exception e);
}
