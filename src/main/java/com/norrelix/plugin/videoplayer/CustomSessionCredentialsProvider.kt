/*
 * Hands SDK clients fixed temporary AWS session credentials: the three constructor values are
 * copied into private fields and wrapped in a new BasicSessionCredentials on every getCredentials
 * call.
 */
package com.norrelix.plugin.videoplayer

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicSessionCredentials

class CustomSessionCredentialsProvider(accessKey: String, secretAccessKey: String, sessionToken: String) :
    AWSCredentialsProvider {
    private val accessKey: String
    private val secretAccessKey: String
    private val sessionToken: String
    override fun getCredentials(): AWSCredentials {
        return BasicSessionCredentials(accessKey, secretAccessKey, sessionToken)
    }

    /**
     * No-op, since the stored values cannot change after init.
     */
    override fun refresh() {}
    init {
        this.accessKey = accessKey
        this.secretAccessKey = secretAccessKey
        this.sessionToken = sessionToken
    }
}
