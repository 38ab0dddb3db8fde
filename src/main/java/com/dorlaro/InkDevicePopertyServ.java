package com.dorlaro;

/**
 * The prescription screen's pad property service; the screen only declares it.
 */
public class InkDevicePopertyServ {
}
