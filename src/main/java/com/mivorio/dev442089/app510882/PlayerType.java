package com.mivorio.dev442089.app510882;

/**
 * How the player plays a track. Intent extras carry it as its ordinal: 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
