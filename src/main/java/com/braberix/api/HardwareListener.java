package com.braberix.api;

/**
 * What a connection is told when the hardware it needs goes off or comes back.
 */
interface HardwareListener {

    void hardwareStateChanged(boolean ready);
}
