package com.mivorio.dev335074.app381999;

/**
 * How the radio screens play their tracks.
 */
public enum PlayerMode {
    STREAM
}
