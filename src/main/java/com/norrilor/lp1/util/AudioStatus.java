package com.norrilor.lp1.util;

/**
 * Recording lifecycle; startRecord sets STATUS_START before the writer thread starts.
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
