/*
 * Stand-in for the ink engine's Logger (com.renreria.ink.utils), not the real ink engine. Only the members the SDK
 * calls: a logger is made for a class; the SDK logs nothing through it.
 */
package com.renreria.ink.utils;

public class Logger {

    public Logger(Class<?> owner) {
    }
}
