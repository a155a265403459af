package com.norrelix.plugin.fileservice

import android.util.Log
import com.norrelix.plugin.videoplayer.Common_Utils

/**
 * CloudFront signed-cookie credentials: the values of the CloudFront-Signature,
 * CloudFront-Key-Pair-Id and CloudFront-Policy cookies and the path they are set for. They are sent
 * as a Cookie header (cookieCode, used by the player) and as the query string of a signed URL
 * (getSignatureCode(), appended to the URLs the file service requests). The request URL itself is
 * not changed, and there is no token to refresh.
 */
class CloudFrontSigunature(
    var m_cloudFrontSignature: String,
    var m_cloudFrontKeyPairId: String,
    var m_cloudFrontPolicy: String,
    var m_path: String
) : SignatureInfo
{
    companion object
    {
        private val s_ClassName = CloudFrontSigunature::class.java.name
        // Read and advanced under the class lock, so each instance gets a distinct id: the first
        // "0", the next "1".
        private var s_id        = 0

        const val COOKIE_SIGNATURE   = "CloudFront-Signature"
        const val COOKIE_KEY_PAIR_ID = "CloudFront-Key-Pair-Id"
        const val COOKIE_POLICY      = "CloudFront-Policy"

        /**
         * Builds the signature from the cookie list the JavaScript side passes: each element is
         * either a map {"name", "value", "path"} or a string "name=value[; Path=/x]". Unknown
         * cookie names are skipped. A malformed element gives null; an empty list gives a
         * signature that adds nothing to the requests.
         */
        fun create_toArray(signatureList: List<*>?): CloudFrontSigunature?
        {
            val logHeader = Common_Utils.createLogHeader(s_ClassName, "create_toArray")
            // A null list gives null, but an empty list gives a signature with no credentials.
            val list = signatureList ?: return null
            val signature = CloudFrontSigunature("", "", "", "")
            for (item in list)
            {
                var name: String?
                var value: String?
                var path: String? = null
                when (item)
                {
                    is Map<*, *> ->
                    {
                        name  = item["name"] as? String
                        value = item["value"]?.toString()
                        path  = item["path"] as? String
                    }
                    is String ->
                    {
                        val parts = item.split(";")
                        // index > 0 demands a non-empty name. Both "abc" and "=abc" are malformed
                        // and reject the whole list.
                        val index = parts[0].indexOf('=')
                        name  = if (index > 0) parts[0].substring(0, index).trim() else null
                        // The value keeps any later '='.
                        value = if (index > 0) parts[0].substring(index + 1).trim() else null
                        for (attribute in parts.drop(1))
                        {
                            // limit = 2 keeps '=' inside the path: "Path=/a=b" gives "/a=b".
                            val pair = attribute.split("=", limit = 2)
                            if (pair.size == 2 && pair[0].trim().equals("path", true))
                            {
                                path = pair[1].trim()
                            }
                        }
                    }
                    else ->
                    {
                        name  = null
                        value = null
                    }
                }
                // One bad element discards the whole list, not just that cookie.
                if (name == null || value == null)
                {
                    Log.e(logHeader, "error : 不正な署名情報 [" + item + "]")
                    return null
                }
                when
                {
                    // Names match case-insensitively. A later element with the same name replaces
                    // the earlier value.
                    name.equals(COOKIE_SIGNATURE, true)   -> signature.m_cloudFrontSignature = value
                    name.equals(COOKIE_KEY_PAIR_ID, true) -> signature.m_cloudFrontKeyPairId = value
                    name.equals(COOKIE_POLICY, true)      -> signature.m_cloudFrontPolicy    = value
                    else -> continue
                }
                if (path != null)
                {
                    // The path of the last known cookie that has one wins.
                    signature.m_path = path
                }
            }
            return signature
        }
    }

    private val sigId: Int

    init
    {
        synchronized(CloudFrontSigunature::class.java)
        {
            sigId = s_id
            s_id++
        }
    }

    private fun isEmpty(): Boolean
    {
        // True only when all three are empty. With any one set, both codes are built and the
        // missing values stay empty.
        return m_cloudFrontSignature.isEmpty() && m_cloudFrontKeyPairId.isEmpty() && m_cloudFrontPolicy.isEmpty()
    }

    /**
     * Query string of a CloudFront signed URL with a custom policy, starting with "?"; empty when
     * there are no credentials.
     */
    override fun getSignatureCode(): String
    {
        if (isEmpty())
        {
            return ""
        }
        // Values are inserted as given: "?Policy=P&Signature=S&Key-Pair-Id=K".
        return "?Policy=" + m_cloudFrontPolicy +
                "&Signature=" + m_cloudFrontSignature +
                "&Key-Pair-Id=" + m_cloudFrontKeyPairId
    }

    override val cookieCode: String get()
    {
        if (isEmpty())
        {
            return ""
        }
        return COOKIE_POLICY + "=" + m_cloudFrontPolicy + "; " +
                COOKIE_SIGNATURE + "=" + m_cloudFrontSignature + "; " +
                COOKIE_KEY_PAIR_ID + "=" + m_cloudFrontKeyPairId
    }

    override fun checkConform(checkItem: SignatureInfo): Boolean
    {
        // Another SignatureInfo type never conforms. The path counts as well as the three values.
        val iCheckItem = checkItem as? CloudFrontSigunature ?: return false
        return (m_cloudFrontSignature == iCheckItem.m_cloudFrontSignature)
                && (m_cloudFrontKeyPairId == iCheckItem.m_cloudFrontKeyPairId)
                && (m_cloudFrontPolicy == iCheckItem.m_cloudFrontPolicy)
                && (m_path == iCheckItem.m_path)
    }

    override fun duplicate(): CloudFrontSigunature
    {
        // The copy runs init again, so it conforms to this one but has its own getId.
        return CloudFrontSigunature(m_cloudFrontSignature, m_cloudFrontKeyPairId, m_cloudFrontPolicy, m_path)
    }

    override val typeName: String get()
    {
        return s_ClassName
    }

    // Nothing to build: the cookie values are used as they are.
    override fun startup(): Boolean
    {
        return true
    }

    // The cookies come from the app; there is no refresh API for them.
    override fun isRefreshTokenTry(): Boolean
    {
        return false
    }

    override fun refreshToken(): Boolean
    {
        return false
    }

    override fun getUrl(url: String): SigunatureFromUrl?
    {
        // The URL is returned unchanged, tagged with this instance's id.
        return SigunatureFromUrl(getId(), url)
    }

    override fun getHeadUrl(url: String): SigunatureFromUrl?
    {
        return SigunatureFromUrl(getId(), url)
    }

    override fun getId(): String
    {
        return "" + sigId
    }
}
