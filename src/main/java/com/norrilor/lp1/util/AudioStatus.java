package com.norrilor.lp1.util;

/**
 * Recording lifecycle; STATUS_START is set only by the writer thread.
 */
public enum AudioStatus {
    //not initialized yet
    STATUS_NO_READY,
    //ready to start recording
    STATUS_READY,
    //start recording
    STATUS_START,
    //PAUSE Recording
    STATUS_PAUSE,
    //STOP Recording
    STATUS_STOP
}
