package com.bosch.ptmt.thermal.bluetooth.impl;

import android.content.Context;

import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtResponseFrame;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.ptmt.thermal.bluetooth.OnDeviceMessageHandler;
import com.bosch.ptmt.thermal.model.device.DeviceSettings;

/**
 * Talks to a connected GIS thermo detector: once bound it asks for the device's settings and
 * hands them to the message handler. Requests of the device are answered as unknown.
 */
public class GISDeviceController extends MTDeviceController {

    public GISDeviceController(Context context, OnDeviceMessageHandler messageHandler) {
        super(context, messageHandler);
    }

    @Override
    protected void onInit() {
        send(new SimpleMessage(CMD_GET_SETTINGS, 0).toFrame());
    }

    @Override
    protected void onResponse(MtRequestFrame request, MtResponseFrame response) {
        if (request.getCommand() == CMD_GET_SETTINGS) {
            messageHandler.onSettingsReceived(new DeviceSettings(new SettingsMessage(response.getPayloadData())));
        }
    }

    @Override
    protected void onRequestFailed(MtRequestFrame request) {
        messageHandler.onError("The device did not answer command " + request.getCommand());
    }

    @Override
    protected boolean onDeviceRequest(MtRequestFrame request) {
        return false;
    }
}
