/*
 * Stand-in for the ink engine's SolidColorBrush (com.renreria.ink.rasterization), not the real ink engine: strokes
 * painted with it fill their outline with the paint's one color.
 */
package com.renreria.ink.rasterization;

public class SolidColorBrush {
}
