package com.braberix.api;

/**
 * Makes the links to the acquirer hosts that the card reader asks for.
 */
interface InternetConnectionFactory {

    InternetConnection getInternetConnection(Device device);
}
