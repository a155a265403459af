/*
 * Names the query parameters the request callback reads; each constant's name is the exact key
 * looked up.
 */
package com.norrelix.plugin.localserver

class LocalServer_Content
{
    companion object
    {
    }

    public enum class Query
    {
        starttime,
        endtime,
        isoffline,
        isReload
    }

}
