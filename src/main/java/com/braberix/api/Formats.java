package com.braberix.api;

/**
 * Formats of the fields in a frame's data: BINARY is an unsigned big-endian number, ALPHA is text.
 */
enum Formats {BINARY, ALPHA}
