/*
 * Holds two lookups of UrlInfo objects per FileType, a list and a string-keyed ConcurrentHashMap.
 */
package com.norrelix.plugin.fileservice

import java.util.concurrent.ConcurrentHashMap

class UrlInfoSearchItem {
    // Map 으로 변경할 것.
    val m_mapUrlInfo: MutableMap<UrlInfo.FileType, MutableList<UrlInfo>>
    val m_mapUrlInfo2: MutableMap<UrlInfo.FileType, ConcurrentHashMap< String, UrlInfo >>

    init {
        m_mapUrlInfo = mutableMapOf()
        m_mapUrlInfo2 = mutableMapOf()

        // Every FileType gets an empty entry up front, so no type starts without one.
        for( type in UrlInfo.FileType.values() )
        {
            m_mapUrlInfo[ type ] = mutableListOf()
            m_mapUrlInfo2[ type ] = ConcurrentHashMap()
        }
    }
}
