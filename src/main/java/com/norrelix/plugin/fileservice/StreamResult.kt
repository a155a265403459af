package com.norrelix.plugin.fileservice

import java.io.InputStream

/**
 * body请求返回的对象
 *
 * @property state
 * @property stream 文件流
 * @property contentSize 文件大小
 */
class StreamResult(
    val state: UrlInfo.Response,
    val stream: InputStream? = null,
    val contentSize: Long? = null
) {
}
