package com.norrelix.plugin.fileservice

/**
 * Segment being worked on, with its time range and read state
 */
data class WorkSegment(
        val urlInfo: UrlInfo,

        /**
         * starttime　(sec)
         */
        val startTime: Double,
        /**
         * endtime　(sec)
         */
        val endTime: Double,
        var isRead: Boolean = false
)
