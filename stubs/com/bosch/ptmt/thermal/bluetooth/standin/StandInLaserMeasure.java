/*
 * A stand-in for a Bluetooth laser measure (a GLM), not the real device. It speaks the app's own
 * MT frames over a pair of byte streams (e.g. the two ends of an emulated RFCOMM socket): it
 * answers the requests the app sends (EDC or sync mode switch, remote trigger, history count and
 * entries, settings) and reports a measurement by itself when measure() is called and the app has
 * switched its sync on, as an EDC device or a GLM100 (sync messages) would. Its remote-triggered
 * measure button works as the device's own: the first press switches the laser on, the next one
 * measures the distance the device is aimed at (aimAt) in its current mode and switches the
 * laser off.
 */
package com.bosch.ptmt.thermal.bluetooth.standin;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtFrameByteReader;
import com.bosch.mtprotocol.glm100C.frame.MtFrameByteWriter;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrameMode;
import com.bosch.mtprotocol.glm100C.frame.MtResponseFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInLaserMeasure implements MtFrameConstants, Runnable {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final boolean edc;
    private final List<float[]> history = new ArrayList<>();
    private volatile boolean syncOn;
    private int mode = 1;
    private MtRequestFrame openReport;
    private MtFrameByteReader reader = new MtFrameByteReader();
    private boolean laserOn;
    private volatile float target;

    /**
     * @param edc true: EDC messages (GLM50/GLM120); false: sync messages (GLM100)
     */
    public StandInLaserMeasure(InputStream fromApp, OutputStream toApp, boolean edc) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.edc = edc;
    }

    public void start() {
        Thread thread = new Thread(this, "StandInLaserMeasure");
        thread.setDaemon(true);
        thread.start();
    }

    /** Whether the app has switched the device's sync on. */
    public boolean isSyncOn() {
        return syncOn;
    }

    /** Points the device at a target this many metres away. */
    public void aimAt(float distance) {
        target = distance;
    }

    /**
     * Takes a measurement (mode in the device's numbering) and, while the app has switched the
     * device's sync on, reports it to the app; otherwise it is only kept in the history.
     */
    public synchronized void measure(int mode, float result, float comp1, float comp2) throws IOException {
        this.mode = mode;
        float[] entry = {mode, result, comp1, comp2};
        history.add(entry);
        if (!syncOn) {
            return;
        }
        openReport = new MtRequestFrame(new MtRequestFrameMode(FRAME_FORMAT_SHORT, FRAME_FORMAT_EMPTY),
                edc ? CMD_EDC_INPUT : CMD_SYNC_INPUT, state(entry));
        reader = new MtFrameByteReader(openReport);
        write(openReport);
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = fromApp.read()) >= 0) {
                onByte((byte) b);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private synchronized void onByte(byte b) throws IOException {
        MtFrame frame = reader.read(b);
        if (frame instanceof MtResponseFrame) {
            openReport = null;
            reader = new MtFrameByteReader();
        } else if (frame != null) {
            answer((MtRequestFrame) frame);
        }
    }

    private void answer(MtRequestFrame request) throws IOException {
        byte[] in = request.getPayloadData();
        byte[] out = new byte[0];
        int status = STATUS_SUCCESS;
        switch (request.getCommand()) {
            case CMD_EDC_OUTPUT:
                syncOn = in[3] == 1;
                if (in[0] == 60) {
                    mode = in[1];
                }
                out = state(new float[]{mode, 0, 0, 0});
                break;
            case CMD_SYNC_OUTPUT:
                syncOn = in[2] == 1;
                if (in[1] == 1) {
                    mode = in[0];
                }
                out = state(new float[]{mode, 0, 0, 0});
                break;
            case CMD_EDC_REMOTE_TRIGGER:
                write(new MtResponseFrame(status, request.getFrameMode().ui2ResponseFrameFormat.getValue(), request.getCommand(), out));
                if (in[0] == 0) {
                    laserOn = !laserOn;
                    if (!laserOn) { // the laser goes off with the measurement
                        measure(mode, target, target, 0f);
                    }
                }
                return;
            case CMD_GET_HISTORY_COUNT:
                out = new byte[]{(byte) history.size(), (byte) (history.size() >> 8)};
                break;
            case CMD_GET_HISTORY_ITEM:
                int index = (in[0] & 0xFF) | ((in[1] & 0xFF) << 8);
                if (index >= 1 && index <= history.size()) {
                    out = state(history.get(index - 1));
                } else {
                    status = STATUS_UNKNOWN_COMMAND;
                }
                break;
            case CMD_GET_SETTINGS:
                out = new byte[]{0, 0, 1, 1, 0, 1, 0};
                break;
            default:
                status = STATUS_UNKNOWN_COMMAND;
        }
        write(new MtResponseFrame(status, request.getFrameMode().ui2ResponseFrameFormat.getValue(), request.getCommand(), out));
    }

    /** An EDC input or sync input payload for {mode, result, comp1, comp2}. */
    private byte[] state(float[] entry) {
        if (edc) {
            return ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) entry[0]).put((byte) 0).put((byte) 1)
                    .putFloat(entry[1]).putFloat(entry[2]).putFloat(entry[3]).array();
        }
        return ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) entry[0]).put(new byte[]{0, 0, 0, 0, 1, 80, 21})
                .putShort((short) 0).putShort((short) history.size()).putInt(0)
                .putFloat(entry[1]).putFloat(entry[2]).putFloat(entry[3]).putFloat(0f).putFloat(0f).array();
    }

    private void write(MtFrame frame) throws IOException {
        byte[] buffer = new byte[300];
        int length = new MtFrameByteWriter(frame).write(buffer);
        toApp.write(Arrays.copyOf(buffer, length));
        toApp.flush();
    }
}
