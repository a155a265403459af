// Stand-in for the streaming library's recorder controller (MP4 muxing of the encoded stream),
// which is not rebuilt here. Only the members the plugin calls.
package com.norrelix.plugin.rtmpstream.rtplibrary.util;

public class RecordController {

    public enum Status {
        /**
         * No PAUSED or RESUMED, unlike the library.
         */
        STARTED, STOPPED, RECORDING
    }

    public interface Listener {
        void onStatusChange(Status status);
    }
}
