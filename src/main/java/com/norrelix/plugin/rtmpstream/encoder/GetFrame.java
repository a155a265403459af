/*
 * Supplies a Frame on request through its single method.
 */
package com.norrelix.plugin.rtmpstream.encoder;

public interface GetFrame {
    Frame getInputFrame();
}
