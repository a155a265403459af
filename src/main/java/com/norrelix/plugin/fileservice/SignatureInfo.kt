/*
 * Contract for a signature source: it yields codes and ids, compares and copies itself, starts up,
 * refreshes tokens, and maps URLs to SigunatureFromUrl values.
 */
package com.norrelix.plugin.fileservice

interface SignatureInfo {
    fun getSignatureCode(): String
    fun checkConform(checkItem: SignatureInfo): Boolean
    fun duplicate(): SignatureInfo
    val typeName: String
    fun startup(): Boolean
    fun isRefreshTokenTry(): Boolean
    fun refreshToken(): Boolean
    fun getUrl(url: String): SigunatureFromUrl?
    val cookieCode: String
    fun getHeadUrl(url: String): SigunatureFromUrl?
    fun getId(): String
}
