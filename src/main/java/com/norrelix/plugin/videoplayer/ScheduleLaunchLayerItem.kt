/*
 * Immutable record of one layer launch: its id, layer name, parameter map and callback.
 */
package com.norrelix.plugin.videoplayer

data class ScheduleLaunchLayerItem(
    val id: String,
    val layerName: String,
    val params: Map<String, Any?>,
    val callback: ApiCallbackInterface,
)
