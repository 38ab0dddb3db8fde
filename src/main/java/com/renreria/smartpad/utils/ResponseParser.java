/*
 * Pulls the tag, the length byte, payload slices and acknowledge results out of raw response
 * arrays. The methods do no bounds checks beyond the few shown, so callers pass frames that are
 * long enough for the offsets they ask for.
 */
package com.renreria.smartpad.utils;

import com.renreria.smartpad.commons.Protocol;

import java.util.Arrays;

/**
 * Reads the parts of a response frame: [tag][payload length][payload].
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    public static byte getResponseTag(byte[] response) {
        return response[0];
    }

    public static int getResponseLength(byte[] response) {
        // The length byte is read unsigned, so 0xC8 gives 200. An array of one byte or none gives
        // 0.
        return response.length > 1 ? response[1] & 0xFF : 0;
    }

    public static byte[] getResponseData(byte[] response, int offset, int length) {
        // Arrays.copyOfRange pads with zeros when offset + length runs past the array, and throws
        // when offset itself is past the end.
        return Arrays.copyOfRange(response, offset, offset + length);
    }

    public static byte getResponseDataByte(byte[] response, int offset) {
        return response[offset];
    }

    public static boolean equals(byte[] response, byte[] expected) {
        return Arrays.equals(response, expected);
    }

    public static boolean isACK(byte[] response) {
        return Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED);
    }

    /**
     * A NACK is an acknowledge frame whose code byte is not 0.
     */
    public static boolean isNACK(byte[] response) {
        // The frame must be exactly three bytes, with a length byte of 1.
        return response != null && response.length == 3 && response[0] == Protocol.TAG_ACKNOWLEDGE
                && response[1] == 1 && response[2] != 0;
    }

    public static byte getNACKErrorCode(byte[] response) {
        // This is only meaningful once isNACK has returned true for the same array.
        return response[2];
    }
}
