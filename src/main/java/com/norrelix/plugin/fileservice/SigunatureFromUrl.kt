package com.norrelix.plugin.fileservice

/**
 * A request URL produced by a SignatureInfo for one media URL, with the id of the signature that
 * made it. S3 signatures give a presigned URL here; the id changes after every token refresh, so a
 * URL made with older credentials can be told apart.
 */
class SigunatureFromUrl(val id: String, val url: String)
