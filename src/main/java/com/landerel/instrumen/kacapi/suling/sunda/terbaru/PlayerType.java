package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * How a screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
