package com.renreria.smartpad.FwImpl;

/**
 * Commands of firmware 2.2.0 (compliance level 5). The level has no command package of its own:
 * it takes the newest commands, those of level 4.
 */
public class Fw020200Impl extends Fw020103Impl {
}
