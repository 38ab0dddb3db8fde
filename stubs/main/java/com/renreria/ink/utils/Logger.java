/*
 * Stand-in for the ink engine's Logger (com.renreria.ink.utils), not the real ink engine. Only the members the SDK
 * calls: a logger is made for a class and tagged with its name.
 */
package com.renreria.ink.utils;

public class Logger {

    private final String tag;

    public Logger(Class<?> owner) {
        this.tag = owner.getSimpleName();
    }
}
