/*
 * A single-value enum naming the playback kind that audio pages use.
 */
package com.mivorio.dev180329.app893586;

/**
 * How the audio pages play their tracks: streamed by AudioService, the only kind there is.
 */
public enum PlayerType {
    STREAM
}
