/*
 * Callback a context implements to stop reading when audio output is about to switch to the
 * speaker.
 */
package quavaro.hangqing.Headset;

/**
 * 停止读
 */
public interface HeadsetStopCallback {
    void StopReadFromHeadset();
}
