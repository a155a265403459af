/*
 * Per-frame record: pts, nullable wallclock, frame count and AAC frame headers.
 */
package com.norrelix.plugin.pictiming;

import java.util.List;

public class FrameInfo {
    public long pts;
    public Long wallclock;
    public int frameCount;
    public List<AACFrameInfo> aacFrameInfos;

}
