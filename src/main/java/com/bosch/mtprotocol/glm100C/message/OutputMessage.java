package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * A message the app sends to a device. It travels as one request frame, whose mode also names
 * the format of the response the device must send back.
 */
public interface OutputMessage {

    MtRequestFrame toFrame();
}
