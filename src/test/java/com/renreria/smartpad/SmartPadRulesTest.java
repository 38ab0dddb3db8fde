/*
 * Checks the SDK parts that pad jobs rely on, calling them directly without any pad:
 * ResponseParser on raw frames, commands turning NACKs into errors, the firmware upload chain's
 * resend and restart, a shared timer thread, ByteUtils conversions and SmartPadDataParser
 * decoding. Callbacks are made by rec as dynamic proxies that append each call to log, so results
 * are compared as strings such as "onError[ERROR_UNKNOWN]".
 */
package com.renreria.smartpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.commands.fw000100.GetDeviceBatteryStatusCommand;
import com.renreria.smartpad.commands.fw000100.GetOldestFileInfoCommand;
import com.renreria.smartpad.commands.fw000100.UpdateFirmwareCommandChain;
import com.renreria.smartpad.commands.fw010202.CheckAuthorization;
import com.renreria.smartpad.commands.fw020102.Authorize;
import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.ResponseParser;
import com.renreria.smartpad.utils.SmartPadDataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the pad jobs rest on: response frames, byte conversions and pen data decoding. */
@RunWith(RobolectricTestRunner.class)
public class SmartPadRulesTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T> T rec(Class<T> type) {
        // Each call is logged as its name followed by Arrays.deepToString of its arguments.
        // Returning null suits methods that return void or an object; a callback method with a
        // primitive return would fail.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            log.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
            return null;
        });
    }

    @Test
    public void responseParserAckNackAndErrorCodes() {
        // Both frames start 0xB3 with length 1; status 0 reads as ACK, and any other status reads
        // as a NACK whose error code is that status byte.
        byte[] ack = {(byte) 0xB3, 1, 0};
        byte[] nack = {(byte) 0xB3, 1, 2};
        assertTrue(ResponseParser.isACK(ack) && !ResponseParser.isNACK(ack));
        assertTrue(ResponseParser.isNACK(nack) && !ResponseParser.isACK(nack));
        assertEquals(2, ResponseParser.getNACKErrorCode(nack));
        assertFalse(ResponseParser.isNACK(new byte[]{(byte) 0xBA, 2, 1, 0}));
        // The length comes from the second byte read as unsigned: (byte) 200 is -56 in Java, yet
        // 200 is returned.
        assertEquals(200, ResponseParser.getResponseLength(new byte[]{(byte) 0xE3, (byte) 200}));

        List<SmartPadError> errors = new ArrayList<>();
        GetDeviceBatteryStatusCommand battery = new GetDeviceBatteryStatusCommand(new GetDeviceBatteryStatusCommand.Callback() {
            public void onDeviceBatteryStateReceived(int level, boolean isCharging) {
                // A success adds null, so the expected list holding only errors proves no success
                // callback ran.
                errors.add(null);
            }

            public void onError(SmartPadError error) {
                errors.add(error);
            }
        });
        // A NACK with code 2 becomes ERROR_INVALID_STATE, and the 0xBA frame after it gives
        // ERROR_UNKNOWN instead of a battery reading.
        battery.onResponse(nack);
        battery.onResponse(new byte[]{(byte) 0xBA, 3, 1, 0, 0});
        GetOldestFileInfoCommand info = new GetOldestFileInfoCommand(new GetOldestFileInfoCommand.Callback() {
            public void onOldestFileInfo(int totalBytesCount, long date) {
                errors.add(null);
            }

            public void onError(SmartPadError error) {
                errors.add(error);
            }
        });
        // For oldest-file info, NACK code 1 becomes ERROR_NO_FILES_IN_MEMORY.
        info.onResponse(new byte[]{(byte) 0xB3, 1, 1});
        assertEquals(Arrays.asList(SmartPadError.ERROR_INVALID_STATE, SmartPadError.ERROR_UNKNOWN, SmartPadError.ERROR_NO_FILES_IN_MEMORY), errors);
    }

    @Test
    public void handshakeNacksReachTheCallback() {
        byte[] appId = {1, 2, 3, 4, 5, 6};
        // NACK code 9 maps to ERROR_UNKNOWN; Authorize turns a frame starting 0x52 into
        // ERROR_DEVICE_NOT_IN_USER_CONFIRMATION.
        new CheckAuthorization(appId, rec(CheckAuthorization.Callback.class)).onResponse(new byte[]{(byte) 0xB3, 1, 9});
        new Authorize(appId, rec(Authorize.Callback.class)).onResponse(new byte[]{0x52, 1, 0});
        assertEquals(Arrays.asList("onError[ERROR_UNKNOWN]", "onError[ERROR_DEVICE_NOT_IN_USER_CONFIRMATION]"), log);
    }

    /** A chunk whose send fails is sent again; a restarted upload starts again from the first chunk. */
    @Test
    public void firmwareUploadResendsTheFailedChunkAndRestartsFromTheStart() {
        // Each byte equals its index, so a 20-byte chunk is recognisable by its range: 0 to 20, 20
        // to 40 and 40 to 45.
        byte[] blob = new byte[45];
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) i;
        }
        UpdateFirmwareCommandChain chain = new UpdateFirmwareCommandChain(blob, rec(FirmwareUpdateCallback.class));
        List<byte[]> sent = new ArrayList<>();
        // The same chain object is started twice to check that a restart begins from the first
        // chunk.
        for (int run = 0; run < 2; run++) {
            chain.start();
            // Two commands are acknowledged before the first data chunk.
            for (int step = 0; step < 2; step++) {
                chain.getCurrentCommand().onResponse(Protocol.RESPONSE_ACKNOWLEDGED);
                chain.nextCommand();
            }
            // Chunk 0 is sent plainly; every later chunk first fails and its resend is recorded.
            // Run 0 records 20-40, then 40-45; run 1 restarts at chunk 0 and records 20-40 again.
            for (int chunk = 0; chunk < (run == 0 ? 3 : 2); chunk++) {
                if (chunk > 0) {
                    chain.getCurrentCommand().onCommandSendFailed();
                    chain.nextCommand();
                    sent.add(chain.getCurrentCommand().getCommandBytes(0));
                }
                chain.getCurrentCommand().onCommandSent();
                chain.nextCommand();
            }
        }
        assertArrayEquals(new byte[][]{Arrays.copyOfRange(blob, 20, 40), Arrays.copyOfRange(blob, 40, 45),
                Arrays.copyOfRange(blob, 20, 40)}, sent.toArray());
    }

    @Test
    public void commandsShareOneTimerThread() {
        // The first command creates whatever timer thread the commands use, so ten more must not
        // change the count of "Timer-" threads, the names java.util.Timer gives.
        new GetDeviceBatteryStatusCommand(null);
        long timers = timerThreads();
        for (int i = 0; i < 10; i++) {
            new GetDeviceBatteryStatusCommand(null);
        }
        assertEquals(timers, timerThreads());
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void byteUtilsConversions() {
        byte[] b = {(byte) 0xFE, (byte) 0xFF, (byte) 0x80, 0x01};
        // With bytes FE FF 80 01, the little-endian short is 0xFFFE, little-endian 32 bits give
        // 0x0180FFFE, big-endian give 0xFEFF8001, and the first byte unsigned is 254.
        assertEquals(0xFFFE, ByteUtils.bytesToUShortLE(b, 0));
        assertEquals(0x0180FFFE, ByteUtils.bytesToUINT32LE(b, 0));
        assertEquals(0xFEFF8001, ByteUtils.bytesToUINT32BE(b, 0));
        assertEquals(254, ByteUtils.bytesToUINT8(b, 0));
        assertArrayEquals(b, ByteUtils.int32ToLE(0x0180FFFE));
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtils.shortToLE(0x1234));
        // The first argument is the prefix: one 0xFE byte starts b, but b does not start a
        // one-byte array.
        assertTrue(ByteUtils.arrayStartsWith(new byte[]{(byte) 0xFE}, b));
        assertFalse(ByteUtils.arrayStartsWith(b, new byte[]{(byte) 0xFE}));
        long t = 1_700_000_123_000L;
        assertArrayEquals(new byte[]{23, 11, 14, 22, 15, 23}, ByteUtils.getDate(t));
        // getMilliseconds reads the six calendar bytes from offset 2, skipping the two leading
        // bytes, and rebuilds t exactly.
        assertEquals(t, ByteUtils.getMilliseconds(new byte[]{0, 0, 23, 11, 14, 22, 15, 23}, 2));
        // t + 999 comes back as t, so the 48-bit form keeps whole seconds and drops the
        // milliseconds.
        assertEquals(t, ByteUtils.uxTimestamp48ToDateInMilis(ByteUtils.gateDateUxTimestamp48(t + 999), 0));
    }

    @Test
    public void dataParserRejectsMalformedPagesAndTracksPenState() {
        SmartPadDataParser parser = new SmartPadDataParser();
        SmartPadSyncCallback sync = rec(SmartPadSyncCallback.class);
        // Byte 11 holds the point count, 2, and each point takes six bytes, here the little-endian
        // shorts 1, 2, 3 and 4, 5, 6.
        byte[] path = {(byte) 0xF1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0};
        // Empty data returns false instead of throwing.
        assertFalse(parser.parseRecordedData(sync, new byte[0], 0));
        // The rejected inputs are a path cut one byte short, an unknown first byte and a path of a
        // single point.
        for (byte[] bad : new byte[][]{Arrays.copyOf(path, path.length - 1), {0x01, 2, 3}, onePoint(path)}) {
            try {
                parser.parseRecordedData(sync, bad, 0);
                fail("accepted " + Arrays.toString(bad));
            } catch (IllegalArgumentException expected) {
                // a page must be whole paths of at least two points
            }
        }
        assertTrue(parser.parseRecordedData(sync, path, 0));
        // The last point of the path is flagged END.
        assertEquals("onPathPoint[4, 5, 6, END, 0]", log.get(log.size() - 1));

        log.clear();
        SmartPadRealTimeCallback live = rec(SmartPadRealTimeCallback.class);
        byte[] up = {(byte) 0xA1, 10, 5, 0, 0, 0, 9, 0, 9, 0, 0, 0};
        // Before hover is enabled this packet logs nothing; after enableHover(true) the same
        // packet logs onHover[9, 9].
        parser.parseRealTimeData(live, up, up.length, 1, 1000);
        parser.enableHover(true);
        parser.parseRealTimeData(live, up, up.length, 1, 1000);
        assertEquals(Arrays.asList("onHover[9, 9]"), log);
        try {
            // A length one byte short of a whole point is rejected.
            parser.parseRealTimeData(live, up, up.length - 1, 1, 1000);
            fail();
        } catch (IllegalArgumentException expected) {
            // a packet holds whole points
        }
    }

    private static byte[] onePoint(byte[] path) {
        // Dropping the last six bytes removes the second point, and setting the count to 1 makes
        // the header match.
        byte[] bad = Arrays.copyOf(path, path.length - 6);
        bad[11] = 1;
        return bad;
    }
}
