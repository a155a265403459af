// Stand-in for the RTMP connection callbacks of the streaming library (RTMP connection to a
// streaming server), which is not rebuilt here. Only the members the plugin calls.
package com.norrelix.plugin.rtmpstream.rtmp.net.ossrs.rtmp;

/**
 * Receives the outcome of RTMP connection attempts.
 */
public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
