package com.bosch.mtprotocol;

/**
 * One frame of the MT protocol: a request (glm100C.frame.MtRequestFrame) or the response that
 * answers it (glm100C.frame.MtResponseFrame).
 */
public interface MtFrame {
}
