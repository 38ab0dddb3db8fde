/*
 * A mutable sample with integer coordinates and pressure plus a timestamp in milliseconds; the
 * copy constructor duplicates all four fields, and the no-argument constructor leaves them all
 * zero.
 */
package com.renreria.cdlcore;

import java.io.Serializable;

/**
 * Ink point.
 */
public class RawPoint implements Serializable {
    public int x;
    public int y;
    public int pressure;
    public long timestampInMillis;

    public RawPoint() {
    }

    public RawPoint(int x, int y, int pressure, long timestampInMillis) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.timestampInMillis = timestampInMillis;
    }

    public RawPoint(RawPoint other) {
        this.x = other.x;
        this.y = other.y;
        this.pressure = other.pressure;
        this.timestampInMillis = other.timestampInMillis;
    }
}
