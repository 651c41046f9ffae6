/*
 * Checks that MtFrameByteReader, fed one byte at a time, rebuilds frames written by
 * MtFrameByteWriter. The frames are a sync-output request and a long-format response with a
 * 300-byte payload. A single flipped bit in the final byte must make the reader throw
 * StreamCorruptedException with the message "CRC mismatch".
 */
package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;

import org.junit.Test;

import java.io.StreamCorruptedException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class MtFrameByteReaderTest {

    /**
     * Feeds the first length bytes in order and returns what the last byte produced; since every
     * earlier byte must yield null, a frame that completes too soon fails the test.
     */
    private static MtFrame readAll(MtFrameByteReader reader, byte[] buffer, int length) throws StreamCorruptedException {
        MtFrame frame = null;
        for (int i = 0; i < length; i++) {
            assertNull("frame ended early", frame);
            frame = reader.read(buffer[i]);
        }
        return frame;
    }

    @Test
    public void requestAndLongResponseReadBackAsWritten() throws Exception {
        SyncOutputMessage message = new SyncOutputMessage();
        message.setMode(2);
        message.setSyncControl(1);
        MtRequestFrame request = message.toFrame();
        byte[] buffer = new byte[300];
        // write returns how many bytes of the 300-byte buffer the frame used.
        int length = new MtFrameByteWriter(request).write(buffer);

        MtRequestFrame read = (MtRequestFrame) readAll(new MtFrameByteReader(), buffer, length);
        assertEquals(MtFrameConstants.CMD_SYNC_OUTPUT, read.getCommand());
        assertArrayEquals(request.getPayloadData(), read.getPayloadData());

        // The response reader is given this request, whose mode asks for the long frame format,
        // and reads the reply under that format.
        MtRequestFrame asksLong = new MtRequestFrame(new MtRequestFrameMode(0, MtFrameConstants.FRAME_FORMAT_LONG), (byte) 7, null);
        byte[] payload = new byte[300];
        // A non-zero last byte means a payload cut short or padded with zeros would not compare
        // equal.
        payload[299] = 42;
        MtResponseFrame response = new MtResponseFrame(0, MtFrameConstants.FRAME_FORMAT_LONG, (byte) 7, payload);
        buffer = new byte[400];
        length = new MtFrameByteWriter(response).write(buffer);
        MtResponseFrame back = (MtResponseFrame) readAll(new MtFrameByteReader(asksLong), buffer, length);
        assertEquals(7, back.getCommand());
        assertArrayEquals(payload, back.getPayloadData());
    }

    @Test
    public void corruptCrcIsRefused() throws Exception {
        byte[] buffer = new byte[300];
        int length = new MtFrameByteWriter(new SyncOutputMessage().toFrame()).write(buffer);
        // XOR with 0x01 flips the lowest bit of the final byte written, so the reader's CRC check
        // must fail.
        buffer[length - 1] ^= 0x01;
        try {
            readAll(new MtFrameByteReader(), buffer, length);
            fail("a frame with a wrong CRC was accepted");
        } catch (StreamCorruptedException expected) {
            assertEquals("CRC mismatch", expected.getMessage());
        }
    }
}
