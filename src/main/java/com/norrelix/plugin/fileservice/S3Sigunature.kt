/*
 * Holds temporary S3 session credentials for one bucket and turns object URLs into presigned GET
 * or HEAD URLs that stay valid for one hour. create_toObject or the constructor fills the
 * credential fields. getUrl and getHeadUrl first call startup, which builds the AmazonS3Client on
 * first use, then pull the object key out of the URL with getKeyString and sign it. refreshToken
 * trades a refresh token at the auth API for an access token and an organization code, fetches new
 * storage credentials and overwrites every field. It then bumps refreshCount, which changes getId,
 * and forces startup to rebuild the client. After any refresh failure isRefreshTokenError is set,
 * nothing in this class clears it, and later refreshes return false at once.
 */
package com.norrelix.plugin.fileservice

import android.util.Log

import com.amazonaws.HttpMethod
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest
import com.norrelix.plugin.videoplayer.Common_Utils
import com.norrelix.plugin.videoplayer.CustomSessionCredentialsProvider

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

class S3Sigunature : SignatureInfo
{
    // Copied from the class-wide counter s_id when the object is built, so each instance built in
    // this process gets its own number.
    private val sigId:Int
    private val keyName:String
    // Rises by one on each successful credential replacement and forms the part of getId after the
    // underscore.
    private var refreshCount:Int = 0

    // Null until startup succeeds, and replaced by a new client after each successful refresh.
    private var s3Client:AmazonS3Client? = null
    // refreshToken sets this back to false so that the next startup builds a client from the new
    // credentials.
    private var isStartUp = false

    companion object
    {
        private val s_ClassName = S3Sigunature::class.java.name
        // The number the next instance will take. Only the constructor increments it.
        private var s_id        = 0

        // Returns null if the map is null or if any of the six keys is missing or holds the wrong
        // type. expiration_date must be a boxed Long: an Integer value fails the as? Long cast and
        // makes the whole result null.
        fun create_toObject(baseObject:Map<*, *>?): S3Sigunature?
        {
            val map = baseObject ?: return null
            val access_key_id     = map["access_key_id"] as? String  ?: return null
            val secret_access_key = map["secret_access_key"] as? String ?: return null
            val session_token     = map["session_token"] as? String ?: return null
            val expiration_date   = map["expiration_date"] as? Long ?: return null
            val bucket_name       = map["bucket_name"] as? String ?: return null
            val endpoint_url      = map["endpoint_url"] as? String ?: return null

            return S3Sigunature(
                access_key_id,
                secret_access_key,
                session_token,
                expiration_date,
                bucket_name,
                endpoint_url
            )
        }
    }

    constructor(   _access_key_id     :String
                , _secret_access_key  :String
                , _session_token      :String
                , _expiration_date    :Long
                , _bucket_name        :String
                , _endpoint_url       :String)
    {
        access_key_id     = _access_key_id
        secret_access_key = _secret_access_key
        session_token     = _session_token
        expiration_date   = _expiration_date
        bucket_name       = _bucket_name
        endpoint_url      = _endpoint_url
        // m_lastUpdateTime starts seven days in the past, which is far beyond both 30-second and
        // 30-minute windows in refreshToken, so the first refresh is never throttled.
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        m_lastUpdateTime  = calendar.time
        this.sigId   = s_id
        this.keyName = "S3Sigunature" + sigId
        s_id++
    }

    var access_key_id:String
    var secret_access_key:String
    var session_token:String
    var expiration_date:Long
    var bucket_name:String
    var endpoint_url:String
    // Time of the last successful refresh, or the back-dated construction time. refreshToken
    // measures its throttle windows from it.
    var m_lastUpdateTime:Date
    // Once true, refreshToken returns false without any network call and isRefreshTokenTry reports
    // false.
    var isRefreshTokenError = false

    // For example, instance 3 after two successful refreshes gives "3_2".
    override fun getId(): String
    {
        return "" + this.sigId + "_" + refreshCount
    }

    override val typeName: String get()
    {
        return s_ClassName
    }
    fun getKeyName(): String
    {
        return this.keyName
    }

    // Does nothing after the first success. If no region can be derived from endpoint_url it
    // returns false, leaving s3Client null and isStartUp false, so the next call tries again.
    override fun startup(): Boolean
    {
        if (isStartUp == false)
        {
            val logHeader = Common_Utils.createLogHeader(s_ClassName, "startup")
            val regonCode = Common_Utils.awsRegionCheck(endpoint_url)
            if (regonCode == null) {
                Log.d(logHeader, "error : Region コード 変換失敗 [" + endpoint_url + "]");
                return false
            }
            val regionAp = Region.getRegion(regonCode)
            val customCredentialsProvider = CustomSessionCredentialsProvider(access_key_id, secret_access_key, session_token)
            val s3Cli = AmazonS3Client(customCredentialsProvider, regionAp)
            s3Cli.setEndpoint(endpoint_url);
            this.s3Client = s3Cli
            isStartUp = true
        }

        return true
    }

    // Always empty here; signing happens per URL in getUrl and getHeadUrl.
    override fun getSignatureCode(): String
    {
        return ""
    }

    // Always empty; the presigned URL carries the authorization.
    override val cookieCode: String get()
    {
        return ""
    }

    fun getKeyString(url:String):String?
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getKeyString")
        val endpointSplit = endpoint_url.split(".")
        if(endpointSplit.size < 2)
        {
            Log.e(logHeader, "error : 不正なurl endpointSplit size min [" + endpoint_url + "] [" + url + "]");
            return null
        }
        val target = endpointSplit[endpointSplit.size - 2] + "." + endpointSplit[endpointSplit.size - 1]

        // indexOf finds the first match, so the key starts after the first occurrence of the last
        // two endpoint labels in the URL.
        val index = url.indexOf(target)
        if(index == -1)
        {
            Log.e(logHeader, "error : 不正なurl target [" + target+ "] [" + url + "]");
            return null
        }

        val keStr = url.substring(target.length + index).trimStart('/')
        val keyStringSplit = keStr.split("/")
        if(keyStringSplit.size == 0)
        {
            Log.e(logHeader, "error : keyStringSplit == 0 [" + keStr + "] [" + url + "]");
            return null
        }
        var resultString = keyStringSplit
        // This handles both URL forms. With a path-style URL the bucket is the first path segment
        // and is dropped. With a host-style URL such as "mybucket.s3.example.com/dir/a.mp4" the
        // remainder is already the key.
        if(resultString[0] == bucket_name)
        {
            resultString = resultString.drop(1)
        }
        return resultString.joinToString("/")
    }

    // Returns null if the client cannot be started or no key can be found in the URL; otherwise
    // returns a presigned GET URL for bucket_name and that key.
    override fun getUrl(url:String): SigunatureFromUrl?
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getUrl")

        if(startup() == false)
        {
            Log.d(logHeader, "s3 起動エラー " + url);
            return null
        }

        val s3Client = this.s3Client
        if(s3Client == null)
        {
            Log.d(logHeader, "s3 is null " + url);
            return null
        }
        val keyStr = getKeyString(url)
        if(keyStr == null)
        {
            return null
        }

        // One hour ahead: 3600 * 1000 = 3,600,000 ms, which fits in an Int.
        var date = Date(System.currentTimeMillis() + 3600 * 1000)
        val req = GeneratePresignedUrlRequest(bucket_name, keyStr).withMethod(HttpMethod.GET).withExpiration(date);
        val getUrl = s3Client.generatePresignedUrl(req).toString();

        // Tagging the result with getId lets a caller tell which credential generation signed the
        // URL.
        return SigunatureFromUrl(getId(), getUrl)
    }
    // Follows the same steps as getUrl but signs an HTTP HEAD request, so the URL can read
    // metadata without the body.
    override fun getHeadUrl(url:String): SigunatureFromUrl?
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getHeadUrl")

        if(startup() == false)
        {
            Log.d(logHeader, "s3 起動エラー " + url);
            return null
        }

        val s3Client = this.s3Client
        if(s3Client == null)
        {
            Log.d(logHeader, "s3 is null " + url);
            return null
        }


        val keyStr = getKeyString(url)
        if(keyStr == null)
        {
            return null
        }

        var date = Date(System.currentTimeMillis() + 3600 * 1000)
        val req = GeneratePresignedUrlRequest(bucket_name, keyStr).withMethod(HttpMethod.HEAD).withExpiration(date);
        val getUrl = s3Client.generatePresignedUrl(req).toString();

        return SigunatureFromUrl(getId(), getUrl)
    }

    // True only for another S3Sigunature with equal key, secret, session token, bucket and
    // endpoint. expiration_date is not compared.
    override fun checkConform(checkItem: SignatureInfo): Boolean
    {
        val iCheckItem = checkItem as? S3Sigunature ?: return false
        if ((access_key_id == iCheckItem.access_key_id)
            &&
            (secret_access_key == iCheckItem.secret_access_key)
            &&
            (session_token == iCheckItem.session_token)
            &&
            (bucket_name == iCheckItem.bucket_name)
            &&
            (endpoint_url == iCheckItem.endpoint_url))
        {
            return true
        } else {
            return false
        }
    }

    // Synchronized on the instance, so concurrent callers run one after another. A caller that
    // waits while a refresh succeeds then finds a span of 30 s or less and returns true without
    // any network call.
    @Synchronized override fun refreshToken(): Boolean
    {
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "refreshToken")
        Log.d(logHeader, "start - [" + Thread.currentThread().name + "] [hashCode : " + System.identityHashCode(this) + "]")

        try {
            if (this.isRefreshTokenError) {
                Log.d(logHeader, "end [false]")
                return false
            }

            val now = Common_Utils.getDateNow()
            val span = Common_Utils.getDateSpan_Millsec(m_lastUpdateTime, now)
            // A refresh within the last 30 seconds counts as success, so the caller can retry with
            // the current credentials.
            if (span <= 30 * 1000) {
                Log.e(logHeader, "直前に更新済み")
                Log.d(logHeader, "end [false]");
                return true
            }
            // Between 30 seconds and 30 minutes after the last update the request is refused. For
            // example, a span of 10 minutes returns false but does not set isRefreshTokenError.
            if (span <= 30 * 60 * 1000) {
                Log.e(logHeader, "要求周期が早すぎるのでエラー")
                Log.d(logHeader, "end [false]");
                return false
            }
            val authApi = FileService.getAuthAPi()
            if (authApi == null) {
                Log.d(logHeader, "end [false]");
                return false
            }
            val refreshToken = FileService.getRefreshToken()
            if (refreshToken == null) {
                Log.d(logHeader, "end [false]");
                return false
            }

            // The refresh token travels as a query parameter of a POST that has no body.
            val urlREST = java.net.URL(authApi + "?grant_type=refresh_token&refresh_token=" + refreshToken)
            val urlRESTConnect = (urlREST.openConnection() as HttpURLConnection)
            urlRESTConnect.allowUserInteraction = false
            urlRESTConnect.instanceFollowRedirects = true
            urlRESTConnect.requestMethod = "POST"

            var accessToken: String? = null
            var organizationCode: String? = null

            urlRESTConnect.connect()
            // Any status other than 200 marks the refresh as failed for good.
            if (urlRESTConnect.responseCode != 200) { //接続確認
                this.isRefreshTokenError = true
                Log.d(logHeader, "end [false]");
                return false
            }

            val buff = BufferedReader(InputStreamReader(urlRESTConnect.inputStream, "utf-8"));
            val s = buff.use { it.readText() }
            val json_obj = JSONObject(s)
            // A key that is missing or JSON null leaves the matching value null, and the checks
            // below then reject it.
            if (json_obj.isNull("access_token") == false) {
                accessToken = json_obj.getString("access_token")
            }
            if (json_obj.isNull("organization_code") == false) {
                organizationCode = json_obj.getString("organization_code")
            }
            if (accessToken == null) {
                Log.e(logHeader, "accessToken get error")
                this.isRefreshTokenError = true
                Log.d(logHeader, "end [false]");
                return false
            }
            if (organizationCode == null) {
                Log.e(logHeader, "organizationCode get error")
                this.isRefreshTokenError = true
                Log.d(logHeader, "end [false]");
                return false
            }

            if (authApi.contains("/auth")) {
                val newUrlApi =
                    authApi.replace("/auth", "/" + organizationCode + "/auth/token/external_storage")

                val urlStorageConnect = (java.net.URL(newUrlApi).openConnection() as HttpURLConnection)
                urlStorageConnect.allowUserInteraction = false
                urlStorageConnect.instanceFollowRedirects = true
                urlStorageConnect.requestMethod = "GET"
                // The access token from the first call authorizes the request for storage
                // credentials.
                urlStorageConnect.setRequestProperty("X-PitchBase-API-Token", accessToken);
                urlStorageConnect.connect()
                if (urlStorageConnect.responseCode != 200) {  //接続確認
                    this.isRefreshTokenError = true
                    Log.d(logHeader, "end [false]");
                    return false
                }

                val buff = BufferedReader(InputStreamReader(urlStorageConnect.inputStream, "utf-8"));
                val s = buff.use { it.readText() }
                val json_obj = JSONObject(s)
                if (json_obj.isNull("results") == false) {
                    val objResult = json_obj.getJSONObject("results")
                    var access_key_id     = if (objResult.isNull("access_key_id")    ) null else objResult.getString("access_key_id")
                    var secret_access_key = if (objResult.isNull("secret_access_key")) null else objResult.getString("secret_access_key")
                    var session_token     = if (objResult.isNull("session_token")    ) null else objResult.getString("session_token")
                    var expiration_date   = if (objResult.isNull("expiration_date")  ) null else objResult.getLong("expiration_date")
                    var bucket_name       = if (objResult.isNull("bucket_name")      ) null else objResult.getString("bucket_name")
                    var endpoint_url      = if (objResult.isNull("endpoint_url")     ) null else objResult.getString("endpoint_url")

                    // All six values must be present. Otherwise no field changes, and the error
                    // log lists each missing value.
                    if ((access_key_id     != null)
                        && (secret_access_key != null)
                        && (session_token     != null)
                        && (expiration_date   != null)
                        && (bucket_name       != null)
                        && (endpoint_url      != null))
                    {
                        this.access_key_id     = access_key_id
                        this.secret_access_key = secret_access_key
                        this.session_token     = session_token
                        this.expiration_date   = expiration_date!!
                        this.bucket_name       = bucket_name
                        this.endpoint_url      = endpoint_url
                        this.refreshCount++
                        this.isStartUp         = false
                        if(this.startup())
                        {
                            // now was read before the network calls, so the throttle window is
                            // measured from the start of this refresh.
                            this.m_lastUpdateTime = now
                            Log.d(logHeader, "end [true]");
                            return true
                        }
                        else
                        {
                            this.isRefreshTokenError = true
                            Log.d(logHeader, "end [false]");
                            return false
                        }
                    } else   {
                        Log.e(logHeader, "" +
                                (if (access_key_id      == null) "[access_key_id is null]"       else "") +
                                (if (secret_access_key  == null) "[secret_access_key is null]"   else "") +
                                (if (session_token      == null) "[session_token is null]"       else "") +
                                (if (expiration_date    == null) "[expiration_date is null]"     else "") +
                                (if (bucket_name        == null) "[bucket_name is null]"         else "") +
                                (if (endpoint_url       == null) "[endpoint_url is null]"        else "")
                        )
                        this.isRefreshTokenError = true
                        Log.d(logHeader, "end [false]");
                        return false
                    }
                } else {
                    Log.e(logHeader, "results is null")
                    this.isRefreshTokenError = true
                    Log.d(logHeader, "end [false]");
                    return false
                }

            } else {
                Log.e(logHeader, "/auth が含まれていない [" + authApi + "]");
                this.isRefreshTokenError = true
                Log.d(logHeader, "end [false]");
                return false
            }
        }
        catch(e:Exception)
        {
            Log.e(logHeader, "Exception : " + e)
            this.isRefreshTokenError = true
            Log.d(logHeader, "end [false]");
            return false
        }
        catch(e:Throwable)
        {
            Log.d(logHeader, "end [false]");
            throw e
        }
    }

    // True while no refresh has failed, meaning a refresh may still be attempted.
    override fun isRefreshTokenTry():Boolean
    {
        return this.isRefreshTokenError == false
    }

    // The copy gets a new sigId, refreshCount 0, a back-dated m_lastUpdateTime, a cleared error
    // flag and no client yet, so it shares only the credential values.
    override fun duplicate(): SignatureInfo {
        return S3Sigunature(
            access_key_id,
            secret_access_key,
            session_token,
            expiration_date,
            bucket_name,
            endpoint_url
        )
    }

}
