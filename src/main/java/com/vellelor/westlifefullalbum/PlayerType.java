package com.vellelor.westlifefullalbum;

/** How tracks are played; sent as the PLAYER_TYPE extra by its ordinal. */
public enum PlayerType {
    /**
     * The ordinal is what gets sent, so new constants go after STREAM to keep it at 0.
     */
    STREAM
}
