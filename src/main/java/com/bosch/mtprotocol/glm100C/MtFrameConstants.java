package com.bosch.mtprotocol.glm100C;

/**
 * Frame formats and status codes of the GLM100C frames.
 *
 * A request is: frame mode byte, command byte, then by its request format
 * 0: length (1 byte), payload, CRC8; 1: CRC8; 2: length (2 bytes, LSB first), payload, CRC16.
 * A response is: status byte, then by its format 0: length, payload, CRC8; 1: CRC8;
 * 2: command byte, length (2 bytes, LSB first), payload, CRC16. The CRC covers every byte before
 * it; CRC16 is sent MSB first. The format of a response is the one its request asked for.
 */
public interface MtFrameConstants {

    int FRAME_FORMAT_SHORT = 0;
    int FRAME_FORMAT_EMPTY = 1;
    int FRAME_FORMAT_LONG = 2;

    /** Status byte of a response. */
    int STATUS_SUCCESS = 0;
    int STATUS_UNKNOWN_COMMAND = 4;

    /** Commands. The app sends the output messages, the device sends sync and EDC input. */
    byte CMD_SYNC_OUTPUT = 0x55;
    byte CMD_SYNC_INPUT = 0x56;
    byte CMD_EDC_OUTPUT = 0x50;
    byte CMD_EDC_INPUT = 0x51;
    byte CMD_EDC_REMOTE_TRIGGER = 0x52;
    byte CMD_GET_SETTINGS = 0x53;
    byte CMD_GET_HISTORY_COUNT = 0x5A;
    byte CMD_GET_HISTORY_ITEM = 0x5B;
}
