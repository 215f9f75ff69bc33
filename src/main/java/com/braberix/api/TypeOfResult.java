package com.braberix.api;

/**
 * Tells which command a report result answers.
 */
public enum TypeOfResult {EMVCONFIGURATION, STATUS, BLUETOOTHNAME}
