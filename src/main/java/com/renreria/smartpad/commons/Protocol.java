package com.renreria.smartpad.commons;

import java.util.UUID;

/**
 * GATT services, characteristics and the byte codes of the Smart Pad protocol.<br>
 * Frames are [tag][payload length][payload]. Replies to a command come on the command notify
 * characteristic; file data comes on the recording mode characteristics and pen data in real-time
 * mode on the real-time characteristics.
 */
public final class Protocol {

    /**
     * Holds constants only and is never instantiated.
     */
    private Protocol() {
    }

    // ~ Services and characteristics ***********************************************************

    public static final UUID SERVICE_COMMAND = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Commands are written here; their replies come on CHARACTERISTIC_COMMAND_NOTIFY.
     */
    public static final UUID CHARACTERISTIC_COMMAND_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHARACTERISTIC_COMMAND_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Carries TAG_NEW_LAYER and TAG_BATTERY_STATE frames.
     */
    public static final UUID CHARACTERISTIC_EVENTS_NOTIFY = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Real-time pen frames (TAG_REAL_TIME_POINTS) come on these two characteristics.
     */
    public static final UUID CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_NOTIFY = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_INDICATE = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * In file transfer mode, page data comes on this service, not on the command notify
     * characteristic.
     */
    public static final UUID SERVICE_RECORDING_MODE_DATA_TRANSFER = UUID.fromString("ffee0001-bbaa-9988-7766-554433221100");
    public static final UUID CHARACTERISTIC_RECORDING_MODE_WRITE = UUID.fromString("ffee0002-bbaa-9988-7766-554433221100");
    public static final UUID CHARACTERISTIC_RECORDING_MODE_NOTIFY = UUID.fromString("ffee0003-bbaa-9988-7766-554433221100");
    public static final UUID CHARACTERISTIC_RECORDING_MODE_INDICATE = UUID.fromString("ffee0004-bbaa-9988-7766-554433221100");

    // ~ General responses **********************************************************************

    /** Tag of the acknowledge frame; its one payload byte is 0 for ACK, else the NACK error code. */
    public static final byte TAG_ACKNOWLEDGE = (byte) 0xB3;
    /**
     * The command classes compare the whole reply against this frame, so the length byte must stay
     * 1.
     */
    public static final byte[] RESPONSE_ACKNOWLEDGED = {TAG_ACKNOWLEDGE, 0x01, 0x00};
    /**
     * NACK with error code 1. Other codes also arrive under the same tag; the commands map code 2
     * separately.
     */
    public static final byte[] RESPONSE_NOT_ACKNOWLEDGED = {TAG_ACKNOWLEDGE, 0x01, 0x01};
    public static final byte[] RESPONSE_BUTTON_PRESSED = {(byte) 0xE5, 0x01, 0x00};

    // ~ Handshake ******************************************************************************

    /** Followed by the six bytes of the application id. */
    public static final byte[] REQUEST_CHECK_APP_ID = {(byte) 0xE6, 0x06};
    /**
     * These three requests differ only in the payload byte: 0 not needed, 1 needed, 2 success.
     */
    public static final byte[] REQUEST_CONNECTION_CONFIRMATION_NOT_NEEDED = {(byte) 0xE8, 0x01, 0x00};
    public static final byte[] REQUEST_CONNECTION_CONFIRMATION_NEEDED = {(byte) 0xE8, 0x01, 0x01};
    public static final byte[] REQUEST_CONNECTION_CONFIRMATION_SUCCESS = {(byte) 0xE8, 0x01, 0x02};
    /**
     * Same bytes as RESPONSE_USER_CONFIRMATION_ACKNOWLEDGED, so a frame that matches one also
     * matches the other.
     */
    public static final byte[] RESPONSE_CONNECTION_CONFIRMATION_OK = {(byte) 0xE4, 0x01, 0x00};
    /**
     * Same bytes as RESPONSE_USER_CONFIRMATION_TIMED_OUT.
     */
    public static final byte[] RESPONSE_CONNECTION_CONFIRMATION_TIMEOUT = {(byte) 0xE4, 0x01, 0x01};
    public static final byte[] RESPONSE_USER_CONFIRMATION_ACKNOWLEDGED = {(byte) 0xE4, 0x01, 0x00};
    public static final byte[] RESPONSE_USER_CONFIRMATION_TIMED_OUT = {(byte) 0xE4, 0x01, 0x01};

    // ~ Device information (replies: name 0xBC, id 0xBF, battery 0xBA, date 0xBD, version 0xB8,
    // mode 0xE9, param 0xEB, supported params 0xE3) ******************************************

    public static final byte[] COMMAND_GET_DEVICE_NAME = {(byte) 0xDB, 0x01, 0x00};
    /**
     * Same tag as COMMAND_GET_DEVICE_NAME, but with payload byte 1 instead of 0.
     */
    public static final byte[] REQUEST_GET_DEVICE_NAME_FW020102 = {(byte) 0xDB, 0x01, 0x01};
    /** Set name frames are 0xBB, length, name bytes and 0x0A after the last chunk. */
    public static final byte TAG_SET_DEVICE_NAME = (byte) 0xBB;
    /**
     * Like most requests: tag, length 1, and one zero payload byte.
     */
    public static final byte[] COMMAND_GET_DEVICE_ID = {(byte) 0xBE, 0x01, 0x00};
    public static final byte[] COMMAND_GET_BATTERY_STATE = {(byte) 0xB9, 0x01, 0x00};
    /** Set date frames are 0xB6, 0x06 and the six date bytes. */
    public static final byte TAG_SET_DATE_TIME = (byte) 0xB6;
    public static final byte[] COMMAND_GET_DATE_TIME = {(byte) 0xD6, 0x01, 0x00};
    public static final byte[] COMMAND_GET_DATE_TIME_FW020102 = {(byte) 0xD6, 0x01, 0x01};
    /** Followed by the firmware type byte: 0 BLE, 1 MCU. */
    public static final byte[] REQUEST_GET_DEVICE_FIRMWARE_VERSION = {(byte) 0xB7, 0x01};
    /**
     * Same bytes as REQUEST_GET_DEVICE_FIRMWARE_VERSION; the type byte must still be appended.
     */
    public static final byte[] COMMAND_GET_FIRMWARE_VERSION = {(byte) 0xB7, 0x01};
    /** No type byte: the pad answers with the type and version of every component. */
    public static final byte[] COMMAND_GET_FIRMWARE_VERSION_FW020103 = {(byte) 0xB7, 0x00};
    /** Followed by the mode byte: 0 real time, 1 file transfer, 2 ready. */
    public static final byte[] COMMAND_SWITCH_MODE = {(byte) 0xB1, 0x01};
    /**
     * Answered by a 0xE9 frame.
     */
    public static final byte[] COMMAND_GET_MODE = {(byte) 0xB2, 0x01, 0x00};
    /** Followed by the parameter id (16 bit LE). */
    public static final byte[] COMMAND_GET_PARAM = {(byte) 0xEA, 0x02};
    /** Followed by the parameter id (16 bit LE) and its value (32 bit LE). */
    public static final byte[] COMMAND_SET_PARAM = {(byte) 0xEC, 0x06};
    /**
     * Answered by a 0xE3 frame.
     */
    public static final byte[] COMMAND_GET_SUPPORTED_PARAMS = {(byte) 0xE2, 0x01, 0x00};
    public static final byte[] COMMAND_RESET_TO_DEFAULTS = {(byte) 0xE0, 0x01, 0x00};
    /**
     * These two differ only in the payload byte: 0 goes idle, 1 keeps the state.
     */
    public static final byte[] COMMAND_FORCE_DISCONNECT_AND_GO_IDLE = {(byte) 0xE1, 0x01, 0x00};
    public static final byte[] COMMAND_FORCE_DISCONNECT_AND_KEEP_STATE = {(byte) 0xE1, 0x01, 0x01};

    // ~ Files (replies: count 0xC2, file info 0xCF) ********************************************

    public static final byte[] COMMAND_GET_FILES_COUNT = {(byte) 0xC1, 0x01, 0x00};
    public static final byte[] COMMAND_GET_FILE_INFO = {(byte) 0xCC, 0x01, 0x00};
    /**
     * Same bytes as COMMAND_DOWNLOAD_OLDEST_FILE.
     */
    public static final byte[] REQUEST_FILE_UPLOAD = {(byte) 0xC3, 0x01, 0x00};
    public static final byte[] COMMAND_DOWNLOAD_OLDEST_FILE = {(byte) 0xC3, 0x01, 0x00};
    /**
     * Both 0xC8 frames carry one payload byte; 0xBE marks the start and 0xED the end.
     */
    public static final byte[] RESPONSE_FILE_UPLOAD_STARTED = {(byte) 0xC8, 0x01, (byte) 0xBE};
    public static final byte[] RESPONSE_FILE_UPLOAD_ENDED_DISCOVERY = {(byte) 0xC8, 0x01, (byte) 0xED};
    /** Followed by the CRC32 of the file (32 bit LE). */
    public static final byte[] RESPONSE_FILE_UPLOAD_ENDED = {(byte) 0xC8, 0x05, (byte) 0xED};
    /** Followed by the CRC32 of the file (32 bit BE). */
    public static final byte[] RESPONSE_FILE_UPLOAD_CRC_VALUE_RECEIVED = {(byte) 0xC9, 0x04};
    /** Followed by 1 to delete the transferred file or 0 to keep it. */
    public static final byte[] REQUEST_COMPLETE_FILE_UPLOAD = {(byte) 0xCA, 0x01};
    /**
     * This is REQUEST_COMPLETE_FILE_UPLOAD with 1 appended, which deletes the file.
     */
    public static final byte[] COMMAND_DELETE_OLDEST_FILE = {(byte) 0xCA, 0x01, 0x01};
    public static final byte[] COMMAND_FORMAT_MEMORY = {(byte) 0xCB, 0x01, 0x00};

    // ~ Firmware update ************************************************************************

    public static final byte[] REQUEST_FIRMWARE_UPDATE_MCU = {(byte) 0xD0, 0x01, 0x01};
    public static final byte[] REQUEST_FIRMWARE_UPDATE_START = {(byte) 0xD1, 0x01, 0x00};
    /** Followed by the CRC32 of the image (32 bit BE). */
    public static final byte[] REQUEST_FIRMWARE_UPDATE_END = {(byte) 0xD2, 0x04};

    // ~ Pen data *******************************************************************************

    /** Real-time packet: tag, length, ms since the switch to real time (32 bit LE), then points. */
    public static final byte TAG_REAL_TIME_POINTS = (byte) 0xA1;
    /** Events characteristic: a new layer was started on the pad. */
    public static final byte TAG_NEW_LAYER = (byte) 0xA6;
    /** Events characteristic: battery level and charging flag, the same payload as the battery reply. */
    public static final byte TAG_BATTERY_STATE = (byte) 0xBA;
    /**
     * Path in a transferred page: tag, pen type, flags (bit 0: first path of a layer), eight bytes
     * of pen id, point count (16 bit LE), then the points.
     */
    public static final byte TAG_PATH = (byte) 0xF1;
    /** A point is x, y and pressure, each 16 bit LE; pressure 0 in real time means the pen is up. */
    public static final int POINT_SIZE = 6;
}
