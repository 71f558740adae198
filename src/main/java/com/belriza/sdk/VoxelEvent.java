package com.belriza.sdk;

/**
 * How a streamed session ended.
 */
public enum VoxelEvent {
    /**
     * Handed to AdListener.onSessionFinished together with the session's duration.
     */
    INSTALL, CLOSE, TIMER_FINISHED, OTHER
}
