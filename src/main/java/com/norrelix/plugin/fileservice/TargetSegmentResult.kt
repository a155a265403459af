package com.norrelix.plugin.fileservice

/**
 * Index and item of the target segment
 */
data class TargetSegmentResult(val index: Int, val item: WorkSegment) {

}
