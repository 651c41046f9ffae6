/*
 * Recording and playback phases without explicit codes, ordered from RecordingIdle at ordinal 0 to
 * PlaybackPause at 6.
 */
package com.bosch.ptmt.thermal.enums;

public enum State {
    RecordingIdle,
    RecordingRunning,
    RecordingDone,
    RecordingSaved,
    PlaybackIdle,
    PlaybackRunning,
    PlaybackPause
}
