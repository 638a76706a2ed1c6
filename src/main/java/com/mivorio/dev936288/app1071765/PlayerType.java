/*
 * Lists the ways tracks reach the player; STREAM is the only one.
 */
package com.mivorio.dev936288.app1071765;

/**
 * How tracks reach the player. The PLAYER_TYPE extra carries the ordinal: 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
