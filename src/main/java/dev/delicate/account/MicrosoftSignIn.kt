/*
 * Signs a player in to Minecraft with a Microsoft account, either by the OAuth device-code flow or
 * by renewing a stored refresh token. Both paths end in signInWithTokens. It makes a fresh P-256
 * key, sends two requests signed with that key to get Xbox tokens, trades the XSTS result for a
 * Minecraft access token, and reads the profile to build the account. State shared across calls
 * lives on this singleton: the volatile cancel flag read by the poll chain, and the clock skew,
 * fetched once and reused for every signature. Callers run startDeviceLogin before
 * completeDeviceLogin, and describeFailure turns any failed stage into text for the player.
 */
package dev.delicate.account

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.util.UndashedUuid
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit

/**
 * Signs a player in with the Microsoft account that owns Minecraft, over
 * plain HTTP.
 *
 * [startDeviceLogin] obtains the user code to show the player,
 * [completeDeviceLogin] waits for the browser approval and finishes the
 * exchange, and [refreshAccount] renews an existing account's token
 * (the returned account carries the refresh token Microsoft sent back, or
 * the old one if none was sent).
 */
object MicrosoftSignIn {
    /**
     * One client, built on first use, serves every request here; its 15-second limit covers only
     * the connect, and each request also sets REQUEST_TIMEOUT.
     */
    private val httpClient: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build()
    }

    /**
     * Set when the current login is abandoned, so a poll chain stops instead
     * of spinning until its code expires. The next [startDeviceLogin]
     * resets it.
     */
    @Volatile
    private var cancelled = false

    /** Stops an in-flight [completeDeviceLogin]; its stage fails soon after. */
    fun cancel() {
        // The flag is read only when schedulePoll starts, so a wait or token request already under
        // way still finishes before the chain fails.
        cancelled = true
    }

    /** A sign-in in progress: the code and URL to show, plus the poll context. */
    class DeviceCode(
            val userCode: String,
            val verificationUri: String,
            val deviceCode: String,
            val intervalSeconds: Long,
            val expiresAtMillis: Long,
    ) {
        /** The URL to open, with the code baked in so no typing is needed. */
        val verificationLinkWithCode: String
            get() = "$verificationUri?otc=$userCode"
    }

    /** The result of a finished sign-in. */
    class MinecraftAccount(
            val name: String,
            val uuid: UUID,
            val accessToken: String,
            val refreshToken: String,
    )

    /** A human-showable failure, thrown as a [CompletionException] cause. */
    class AuthException(message: String) : Exception(message)

    // ---- Device code flow: step 1, obtain the code to show -----------------

    fun startDeviceLogin(): CompletableFuture<DeviceCode> {
        /**
         * Cleared before anything else so a cancel left over from an earlier sign-in does not fail
         * this one at its first poll.
         */
        cancelled = false
        /**
         * user_code, verification_uri and device_code are required, and a missing one makes
         * asString throw, which fails the future. interval and expires_in fall back to defaults,
         * so a reply without expires_in expires 900 × 1000 = 900000 ms after it arrives.
         */
        return postForm(
            DEVICE_CODE_URL,
            mapOf(
                "client_id" to CLIENT_ID,
                "scope" to SCOPE,
                "response_type" to "device_code",
            ),
        ).thenApply { json ->
            DeviceCode(
                userCode = json["user_code"].asString,
                verificationUri = json["verification_uri"].asString,
                deviceCode = json["device_code"].asString,
                intervalSeconds = json["interval"]?.asLong ?: DEFAULT_INTERVAL_SECONDS,
                expiresAtMillis =
                    System.currentTimeMillis() +
                        (json["expires_in"]?.asLong ?: DEFAULT_EXPIRY_SECONDS) * MILLIS_PER_SECOND,
            )
        }
    }

    // ---- Device code flow: step 2, wait until the player approves it -------

    fun completeDeviceLogin(deviceCode: DeviceCode): CompletableFuture<MinecraftAccount> =
        schedulePoll(deviceCode, deviceCode.intervalSeconds)
            .thenCompose { (microsoftToken, refreshToken) ->
                signInWithTokens(microsoftToken, refreshToken)
            }

    /**
     * Polls the token endpoint once after waiting out the interval, then
     * either finishes or schedules the next poll. A pending answer
     * asks for another attempt; the chain ends once the code expires or the
     * sign-in is cancelled.
     */
    private fun schedulePoll(
            deviceCode: DeviceCode,
            intervalSeconds: Long,
    ): CompletableFuture<Pair<String, String>> {
        // Checked on every call, the first and each retry, so cancellation wins over expiry when
        // both hold.
        if (cancelled) {
            return CompletableFuture.failedFuture(AuthException("Sign-in cancelled"))
        }
        // Compared with the local clock against the deadline fixed in startDeviceLogin; a poll
        // that starts just before the deadline still waits its interval and sends.
        if (System.currentTimeMillis() > deviceCode.expiresAtMillis) {
            return CompletableFuture.failedFuture(AuthException("The code expired; start again"))
        }
        // The wait comes before the request, so even the first poll goes out one full interval
        // after completeDeviceLogin is called.
        val executor =
            CompletableFuture.delayedExecutor(intervalSeconds, TimeUnit.SECONDS)
        // supplyAsync with a Unit result acts only as a timer; the token request is chained after
        // it.
        return CompletableFuture.supplyAsync({ Unit }, executor).thenCompose {
            val body =
                encodeForm(
                    mapOf(
                        "client_id" to CLIENT_ID,
                        "grant_type" to "device_code",
                        "device_code" to deviceCode.deviceCode,
                    ),
                )
            // A body that is not a JSON object becomes an empty object instead of failing the
            // stage here, and is then judged by the error switch below.
            httpClient
                .sendAsync(buildFormRequest(TOKEN_URL, body), HttpResponse.BodyHandlers.ofString())
                .thenCompose { response ->
                    val json = runCatching { JsonParser.parseString(response.body()).asJsonObject }
                        .getOrNull() ?: JsonObject()
                    // A missing error field means success, and the pair passed on is (access
                    // token, refresh token). After slow_down the larger interval is carried into
                    // every later poll, so with 5-second steps 5 becomes 10, then 15. Other errors
                    // end the chain. For an unlisted error the message is the description up to
                    // its first carriage return, or the error code itself.
                    when (val error = json["error"]?.asString) {
                        null ->
                            CompletableFuture.completedFuture(
                                json["access_token"].asString to json["refresh_token"].asString,
                            )
                        "authorization_pending" -> schedulePoll(deviceCode, intervalSeconds)
                        "slow_down" ->
                            schedulePoll(deviceCode, intervalSeconds + SLOW_DOWN_STEP_SECONDS)
                        "authorization_declined", "access_denied" ->
                            CompletableFuture.failedFuture(
                                AuthException("The sign-in was declined"),
                            )
                        "expired_token" ->
                            CompletableFuture.failedFuture(
                                AuthException("The code expired; start again"),
                            )
                        else ->
                            CompletableFuture.failedFuture(
                                AuthException(json["error_description"]?.asString?.substringBefore('\r') ?: error),
                            )
                    }
                }
        }
    }

    // ---- Refresh: renew an existing account --------------------------------

    fun refreshAccount(refreshToken: String): CompletableFuture<MinecraftAccount> {
        // Same client and scope as the device flow, so the renewed token can go through the same
        // Xbox chain.
        val form =
            mapOf(
                "client_id" to CLIENT_ID,
                "scope" to SCOPE,
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken,
            )
        // postForm fails the future on any error field, including invalid_grant, before
        // signInWithTokens runs; if Microsoft sends no new refresh token, the one passed in is
        // kept.
        return postForm(TOKEN_URL, form).thenCompose { json ->
            signInWithTokens(
                json["access_token"].asString,
                json["refresh_token"]?.asString ?: refreshToken,
            )
        }
    }

    // ---- The shared token chain: Xbox -> XSTS -> Minecraft -> profile ------

    private fun signInWithTokens(
            microsoftToken: String,
            refreshToken: String,
    ): CompletableFuture<MinecraftAccount> {
        // A new key pair for each sign-in; its public half goes into both ProofKey fields and its
        // private half signs both Xbox requests, so the two requests must use the same pair.
        val keyPair =
            KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
        // fetchClockSkew runs first only for its side effect of setting clockSkew before
        // signRequest reads it. Each later step needs the one before: the device token feeds SISU,
        // and SISU's XSTS token feeds the Minecraft login.
        return fetchClockSkew()
            .thenCompose { requestXboxUserToken(keyPair) }
            .thenCompose { userToken -> requestSisuAuthorization(keyPair, microsoftToken, userToken) }
            .thenCompose { sisu -> requestMinecraftLogin(sisu) }
            .thenCompose { minecraftLogin ->
                val minecraftToken = minecraftLogin["access_token"].asString
                // Plain bearer GET; its status decides the outcome before the body is parsed.
                httpClient
                    .sendAsync(
                        HttpRequest.newBuilder(URI(PROFILE_URL))
                            .header("Authorization", "Bearer $minecraftToken")
                            .timeout(REQUEST_TIMEOUT)
                            .GET()
                            .build(),
                        HttpResponse.BodyHandlers.ofString(),
                    )
                    .thenApply { response ->
                        when (response.statusCode()) {
                            // Exceptions thrown inside thenApply reach the caller wrapped in
                            // CompletionException, which describeFailure unwraps to show this
                            // message.
                            404 -> throw AuthException("This Microsoft account does not own Minecraft")
                            200 -> Unit
                            else -> throw AuthException("Minecraft profile request answered ${response.statusCode()}")
                        }
                        // Only reached on 200; a body without name or id throws here and fails the
                        // future.
                        val profile = JsonParser.parseString(response.body()).asJsonObject
                        // The refresh token is passed through unchanged, so the account carries
                        // whatever the device flow or refreshAccount handed in.
                        MinecraftAccount(
                            name = profile["name"].asString,
                            uuid = UndashedUuid.fromStringLenient(profile["id"].asString),
                            accessToken = minecraftToken,
                            refreshToken = refreshToken,
                        )
                    }
            }
    }

    /**
     * Proof-of-possession (signed) request: the body carries our EC P-256
     * public key, and the `Signature` header, made with the private half,
     * stamps the request with the wall clock corrected by [clockSkew].
     */
    private fun requestXboxUserToken(keyPair: KeyPair): CompletableFuture<String> {
        // A new random Id in braces is sent on every call, so no device identity carries over
        // between sign-ins.
        val request =
            JsonObject().apply {
                add(
                    "Properties",
                    JsonObject().apply {
                        addProperty("DeviceType", "Win32")
                        addProperty("Id", "{${UUID.randomUUID()}}")
                        addProperty("AuthMethod", "ProofOfPossession")
                        // The same JWK shape that requestSisuAuthorization sends, built from the
                        // same key pair.
                        add("ProofKey", buildProofKey(keyPair))
                    },
                )
                addProperty("RelyingParty", "http://auth.xboxlive.com")
                addProperty("TokenType", "JWT")
            }
        // The Token string returned here is what requestSisuAuthorization sends as DeviceToken.
        return postSignedJson(DEVICE_AUTH_URL, request, keyPair, xblContractVersion = true).thenApply {
            it["Token"].asString
        }
    }

    private fun requestSisuAuthorization(
            keyPair: KeyPair,
            microsoftToken: String,
            userToken: String,
    ): CompletableFuture<JsonObject> {
        // The whole SISU response is returned, because requestMinecraftLogin needs both the XSTS
        // token and its display claims.
        val request =
            JsonObject().apply {
                addProperty("Sandbox", "RETAIL")
                addProperty("UseModernGamertag", true)
                addProperty("AppId", CLIENT_ID)
                // The Microsoft token is sent with a "t=" prefix.
                addProperty("AccessToken", "t=$microsoftToken")
                addProperty("DeviceToken", userToken)
                add("ProofKey", buildProofKey(keyPair))
                addProperty("RelyingParty", "rp://api.minecraftservices.com/")
            }
        // Signed like the device request but sent without the contract-version header.
        return postSignedJson(SISU_AUTH_URL, request, keyPair, xblContractVersion = false)
    }

    private fun requestMinecraftLogin(sisu: JsonObject): CompletableFuture<JsonObject> {
        // The user hash is taken from the first xui entry; any missing field throws and fails the
        // stage.
        val xstsToken = sisu["AuthorizationToken"].asJsonObject
        val userHash =
            xstsToken["DisplayClaims"].asJsonObject["xui"].asJsonArray[0]
                .asJsonObject["uhs"].asString
        val request =
            JsonObject().apply {
                addProperty("platform", "PC_LAUNCHER")
                // With hash "123" and token "abc" this gives "XBL3.0 x=123;abc".
                addProperty("xtoken", "XBL3.0 x=$userHash;${xstsToken["Token"].asString}")
            }
        // Unsigned; the caller reads access_token from the returned object.
        return postJson(LOGIN_URL, request)
    }

    // ---- HTTP --------------------------------------------------------------

    private fun postForm(url: String, form: Map<String, String>): CompletableFuture<JsonObject> =
        httpClient
            .sendAsync(
                buildFormRequest(url, encodeForm(form)),
                HttpResponse.BodyHandlers.ofString(),
            )
            .thenApply { response ->
                val json =
                    runCatching { JsonParser.parseString(response.body()).asJsonObject }
                        .getOrNull()
                        ?: throw AuthException("Microsoft answered ${response.statusCode()}")
                // Success is decided by the absence of an error field, not by the status code; a
                // JSON reply without error is returned whatever its status.
                if (json.has("error")) {
                    val error = json["error"].asString
                    // invalid_grant gets a fixed message because the stored refresh token cannot
                    // be reused, and the player must sign in again.
                    if (error == "invalid_grant") {
                        throw AuthException(
                            "Microsoft no longer accepts this sign-in; remove the account and sign in again",
                        )
                    }
                    // The description is cut at its first carriage return; without one, the raw
                    // error code becomes the message.
                    val description =
                        json["error_description"]?.asString?.substringBefore('\r') ?: error
                    throw AuthException(description)
                }
                json
            }

    /**
     * Shared by postForm and the poll chain so both send the same form encoding and timeout.
     */
    private fun buildFormRequest(url: String, body: String): HttpRequest =
        HttpRequest.newBuilder(URI(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(REQUEST_TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()

    private fun postJson(url: String, body: JsonObject): CompletableFuture<JsonObject> {
        val request =
            HttpRequest.newBuilder(URI(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
        return httpClient
            .sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply { response -> parseAuthResponse(url, response) }
    }

    private fun postSignedJson(
            url: String,
            body: JsonObject,
            keyPair: KeyPair,
            xblContractVersion: Boolean,
    ): CompletableFuture<JsonObject> {
        // The body is serialised once, and these same bytes are both signed and sent; serialising
        // twice could sign bytes that differ from those on the wire.
        val bodyBytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        val builder =
            HttpRequest.newBuilder(URI(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
        // Only the raw path is signed, not host or query, so with the default device URL the
        // signed path is "/device/authenticate".
        val path = URI(url).rawPath
        builder.header("Signature", signRequest(path, bodyBytes, keyPair))
        if (xblContractVersion) {
            builder.header("x-xbl-contract-version", "1")
        }
        return httpClient
            .sendAsync(
                builder.timeout(REQUEST_TIMEOUT).POST(HttpRequest.BodyPublishers.ofByteArray(bodyBytes)).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            .thenApply { response -> parseAuthResponse(url, response) }
    }

    /**
     * Only status 200 counts as success; a 200 whose body is not a JSON object throws from
     * parseString.
     */
    private fun parseAuthResponse(url: String, response: HttpResponse<String>): JsonObject {
        if (response.statusCode() == 200) {
            return JsonParser.parseString(response.body()).asJsonObject
        }
        throw AuthException(describeXboxError(url, response))
    }

    /**
     * The XErr code is read from the JSON body first, then from the X-Err header; a header that is
     * not a number gives null and the generic message.
     */
    private fun describeXboxError(url: String, response: HttpResponse<String>): String {
        val json = runCatching { JsonParser.parseString(response.body()).asJsonObject }.getOrNull()
        val xErr = json?.get("XErr")?.asLong
                ?: response.headers().firstValue("X-Err").orElse(null)?.toLongOrNull()
        // Each known code maps to a fixed message for the player; any other failure reads like
        // "sisu.xboxlive.com answered 401".
        return when (xErr) {
            2148916233L ->
                "This Microsoft account has no Xbox profile; sign in at xbox.com once first"

            2148916235L -> "Xbox Live is not available in this account's country"
            2148916236L, 2148916237L ->
                "This account must finish adult verification on xbox.com first"

            2148916238L ->
                "This is a child account; an adult must add it to a family first"

            else ->
                buildString {
                    append(URI(url).host)
                    append(" answered ")
                    append(response.statusCode())
                }
        }
    }

    /**
     * Builds the `Signature` header of a proof-of-possession request.
     *
     * The signed segment is
     * `version | 0x00 | timestamp | 0x00 | POST | 0x00 | rawPath | 0x00 |
     * authorization(empty) | 0x00 | body | 0x00`,
     * where the timestamp is the request time, corrected by [clockSkew], as
     * Windows filetime ticks. It is signed with SHA-256 ECDSA in the
     * fixed-width IEEE P1363 (raw r||s) form, and the header is the Base64 of
     * version, timestamp and signature.
     */
    private fun signRequest(path: String, body: ByteArray, keyPair: KeyPair): String {
        // A null skew, before any fetch, counts as zero correction.
        val requestTime = Instant.now().plus(clockSkew ?: Duration.ZERO)
        // Only whole seconds are used, so sub-second precision is dropped; each second adds
        // 10,000,000 ticks, and epoch second 0 gives 116,444,736,000,000,000.
        val windowsTicks =
            (requestTime.epochSecond + WINDOWS_EPOCH_OFFSET_SECONDS) * TICKS_PER_SECOND
        val signedSegment =
            ByteArrayOutputStream().apply {
                // DataOutputStream writes big-endian, so the version takes 4 bytes and the ticks
                // take 8.
                val out = DataOutputStream(this)
                out.writeInt(1) // segment version
                out.writeByte(0)
                out.writeLong(windowsTicks) // big-endian
                out.writeByte(0)
                out.write("POST".toByteArray(StandardCharsets.UTF_8))
                out.writeByte(0)
                out.write(path.toByteArray(StandardCharsets.UTF_8))
                out.writeByte(0)
                // The empty authorization field is just this terminator, which leaves two zero
                // bytes between the path and the body.
                out.writeByte(0) // accumulated Authorization header: empty
                out.write(body)
                out.writeByte(0)
            }
        // The P1363 form gives r and s as 32 bytes each for P-256, 64 bytes in all, with no DER
        // wrapping.
        val dsa =
            Signature.getInstance("SHA256withECDSAinP1363Format").apply {
                initSign(keyPair.private)
                update(signedSegment.toByteArray())
            }
        // The header has no zero separators: 4 version bytes, 8 tick bytes and 64 signature bytes
        // make 76 bytes, which Base64 turns into 104 characters.
        val header =
            ByteArrayOutputStream().apply {
                val out = DataOutputStream(this)
                out.writeInt(1)
                out.writeLong(windowsTicks)
                out.write(dsa.sign())
            }
        return Base64.getEncoder().encodeToString(header.toByteArray())
    }

    private fun buildProofKey(keyPair: KeyPair): JsonObject =
        JsonObject().apply {
            // W is the public point; its affine coordinates become the JWK's x and y.
            val point = (keyPair.public as ECPublicKey).w
            addProperty("kty", "EC")
            addProperty("alg", "ES256")
            addProperty("crv", "P-256")
            addProperty("use", "sig")
            addProperty("x", encodeCoordinate(point.affineX))
            addProperty("y", encodeCoordinate(point.affineY))
        }

    /**
     * BigInteger.toByteArray is big-endian two's complement, so it can give 33 bytes with a
     * leading zero sign byte, or fewer than 32. The last bytes, up to 32 of them, are copied
     * right-aligned into a zeroed array: a 33-byte result loses its sign byte, and a 31-byte one
     * gains a zero at the front. Base64url without padding turns 32 bytes into 43 characters.
     */
    private fun encodeCoordinate(value: BigInteger): String {
        val fixed = ByteArray(COORDINATE_LENGTH)
        val source = value.toByteArray()
        val copied = minOf(source.size, COORDINATE_LENGTH)
        System.arraycopy(source, source.size - copied, fixed, COORDINATE_LENGTH - copied, copied)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed)
    }

    /**
     * Only the values are URL-encoded; the keys are the fixed ASCII names used above. Pair order
     * follows the map's insertion order.
     */
    private fun encodeForm(form: Map<String, String>): String =
        form.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
        }

    /**
     * Unwraps one level of CompletionException. AuthException messages are shown as they are, and
     * any other cause is prefixed with "Sign-in failed".
     */
    fun describeFailure(throwable: Throwable): String {
        val cause =
            if (throwable is java.util.concurrent.CompletionException && throwable.cause != null)
                throwable.cause!!
            else throwable
        return when (cause) {
            is AuthException -> cause.message ?: "Sign-in failed: ${cause.javaClass.simpleName}"
            else -> "Sign-in failed: ${cause.message ?: cause.javaClass.simpleName}"
        }
    }

    private const val CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID"

    private const val SCOPE = "service::user.auth.xboxlive.com::MBI_SSL"
    /**
     * Each endpoint can be replaced through a system property, read once when the object is first
     * initialised.
     */
    private val DEVICE_CODE_URL = System.getProperty("delicate.live.devicecode.url", "https://login.live.com/oauth20_connect.srf")
    private val TOKEN_URL = System.getProperty("delicate.live.token.url", "https://login.live.com/oauth20_token.srf")
    private val DEVICE_AUTH_URL = System.getProperty("delicate.xbox.device.url", "https://device.auth.xboxlive.com/device/authenticate")
    private val SISU_AUTH_URL = System.getProperty("delicate.xbox.sisu.url", "https://sisu.xboxlive.com/authorize")
    private val LOGIN_URL = System.getProperty("delicate.minecraft.login.url", "https://api.minecraftservices.com/launcher/login")
    private val PROFILE_URL = System.getProperty("delicate.minecraft.profile.url", "https://api.minecraftservices.com/minecraft/profile")
    /**
     * Used when the device-code reply has no interval.
     */
    private const val DEFAULT_INTERVAL_SECONDS = 5L
    /**
     * Used when the reply has no expires_in: 900 s, fifteen minutes.
     */
    private const val DEFAULT_EXPIRY_SECONDS = 900L
    /**
     * Added to the poll interval after each slow_down answer.
     */
    private const val SLOW_DOWN_STEP_SECONDS = 5L
    private const val MILLIS_PER_SECOND = 1000L
    /**
     * The byte width of a P-256 coordinate, used to pad or trim each one in encodeCoordinate.
     */
    private const val COORDINATE_LENGTH = 32

    /** Seconds between the Windows epoch (1601) and the Unix epoch (1970). */
    private const val WINDOWS_EPOCH_OFFSET_SECONDS = 11_644_473_600L

    /** Windows filetime ticks (100 ns) per second. */
    private const val TICKS_PER_SECOND = 10_000_000L

    /**
     * Difference between the time in the HTTP `Date` header of a request to
     * [LIVE_BASE_URL] and our own clock, fetched once and reused when
     * signing requests.
     */
    @Volatile
    private var clockSkew: Duration? = null

    /**
     * A limit for each request, separate from the client's connect timeout.
     */
    private val REQUEST_TIMEOUT = Duration.ofSeconds(15)

    /**
     * The first stored skew is reused for the life of the process; only the first sign-in pays for
     * this extra request.
     */
    private fun fetchClockSkew(): CompletableFuture<Duration> {
        // Returns at once once a skew is cached, so the later chain steps are not delayed.
        clockSkew?.let { return CompletableFuture.completedFuture(it) }
        return httpClient
            .sendAsync(
                HttpRequest.newBuilder(URI(LIVE_BASE_URL)).timeout(REQUEST_TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.discarding(),
            )
            .handle { response, _ ->
                val serverTime =
                    response
                        ?.headers()
                        ?.firstValue("Date")
                        ?.orElse(null)
                        ?.let { java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.parse(it, Instant::from) }
                // The skew is positive when the server is ahead; 10 s ahead makes signRequest
                // stamp requests 10 s later than the local clock. The Date header resolves only to
                // whole seconds.
                val skew = Duration.between(Instant.now(), serverTime ?: Instant.now())
                clockSkew = skew
                skew
            }
    }

    /**
     * The skew request is a plain GET to this base URL, with the body discarded; only the response
     * headers are used.
     */
    private val LIVE_BASE_URL = System.getProperty("delicate.live.url", "https://login.live.com/")
}
