/*
 * Signs a player in through a chain of asynchronous HTTP calls: a device-code request, polling the
 * token endpoint until the player approves, a key-signed device registration and sisu
 * authorization on the Xbox side, a launcher login, and a profile fetch that yields a Result. Each
 * step returns a CompletableFuture composed onto the previous one, so a failure at any stage fails
 * the whole chain, and describe turns it into one sentence. Two pieces of state are shared across
 * calls: a cancel flag, which requestCode clears and each poll round checks, and a cached clock
 * offset used by every signature. requestCode must run before awaitApproval, while refresh starts
 * from a saved token and skips both.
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
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit

/**
 * Signs a player in with a Microsoft account: a device code, a key-based
 * Xbox Live (sisu) hand-off, and the Minecraft launcher login.
 *
 * Every request to the Xbox side carries a proof key made per sign-in, and
 * each signature is an ECDSA signature made with the private half of that key.
 */
object MicrosoftAuth {
    /**
     * Built on first use and shared by every request here; each request also sets TIMEOUT as its
     * own response timeout.
     */
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(TIMEOUT).build() }

    class DeviceCode(
        val userCode: String,
        val uri: String,
        internal val deviceCode: String,
        internal val intervalSeconds: Long,
        internal val expiresAt: Long,
    ) {
        /**
         * Adds the user code as an otc query parameter to the verification address, so uri U and
         * code ABCD give U?otc=ABCD.
         */
        val directUri get() = "$uri?otc=$userCode"
    }

    /**
     * refreshToken is the value a caller stores and later passes to refresh.
     */
    class Result(val name: String, val uuid: UUID, val minecraftToken: String, val refreshToken: String)

    /**
     * describe shows these messages to the player as they stand, so each is written as a full
     * sentence.
     */
    class AuthException(message: String) : Exception(message)

    /**
     * Volatile because cancel can run on a different thread from the poll stages; the flag only
     * takes effect at the next poll check, so a token request already in flight still completes.
     */
    @Volatile private var cancelled = false
    /**
     * Sets the flag that the next poll round checks; requestCode clears it again.
     */
    fun cancel() {
        cancelled = true
    }

    /**
     * Asks Microsoft for a device code; the caller then hands the code to
     * [awaitApproval].
     */
    fun requestCode(): CompletableFuture<DeviceCode> {
        // Cleared here so a cancel from an earlier attempt does not fail this sign-in at its first
        // poll.
        cancelled = false
        // Missing interval or expires_in fall back to 5 and 900 seconds; with expires_in 900 the
        // deadline is now plus 900,000 ms, and a missing user_code, verification_uri or
        // device_code fails the future.
        return postForm(
            DEVICE_CODE_URL,
            mapOf(
                "client_id" to CLIENT_ID,
                "scope" to SCOPE,
                "response_type" to "device_code",
            ),
        ).thenApply { reply ->
            DeviceCode(
                userCode = reply["user_code"].asString,
                uri = reply["verification_uri"].asString,
                deviceCode = reply["device_code"].asString,
                intervalSeconds = reply["interval"]?.asLong ?: DEFAULT_INTERVAL,
                expiresAt = System.currentTimeMillis() + (reply["expires_in"]?.asLong ?: DEFAULT_EXPIRY) * MILLIS,
            )
        }
    }

    /** Waits for the player to finish the browser step, then signs in through Xbox Live. */
    fun awaitApproval(code: DeviceCode): CompletableFuture<Result> =
        poll(code, code.intervalSeconds).thenCompose { tokens -> minecraft(tokens.first, tokens.second) }

    /**
     * Renews a saved Microsoft sign-in without a browser. A refresh token that
     * comes back replaces the old one; otherwise the old one is kept.
     */
    fun refresh(refreshToken: String): CompletableFuture<Result> =
        postForm(
            TOKEN_URL,
            mapOf(
                "client_id" to CLIENT_ID,
                "scope" to SCOPE,
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken,
            ),
        ).thenCompose { reply -> minecraft(reply["access_token"].asString, reply["refresh_token"]?.asString ?: refreshToken) }

    /** Polls the token endpoint: waits out pending states, backs off on slow_down. */
    private fun poll(code: DeviceCode, interval: Long): CompletableFuture<Pair<String, String>> {
        // Both checks run before each wait, so cancelling or expiry stops the loop within one
        // interval plus one request.
        if (cancelled) return CompletableFuture.failedFuture(AuthException("Sign-in cancelled"))
        if (System.currentTimeMillis() > code.expiresAt) {
            return CompletableFuture.failedFuture(AuthException("The code expired; start again"))
        }
        // The delayed executor runs the empty supplier after interval seconds without holding a
        // thread, so even the first token request waits one full interval.
        val pause = CompletableFuture.delayedExecutor(interval, TimeUnit.SECONDS)
        return CompletableFuture.supplyAsync({}, pause).thenCompose {
            val body = form(
                mapOf(
                    "client_id" to CLIENT_ID,
                    "grant_type" to "device_code",
                    "device_code" to code.deviceCode,
                ),
            )
            http.sendAsync(formRequest(TOKEN_URL, body), BodyHandlers.ofString()).thenCompose { response ->
                val reply = runCatching { JsonParser.parseString(response.body()).asJsonObject }.getOrDefault(JsonObject())
                // The device flow answers with an error code until the player approves; a reply
                // with no error carries the tokens.
                val error = reply["error"]?.asString
                when {
                    error == null -> CompletableFuture.completedFuture(
                        reply["access_token"].asString to reply["refresh_token"].asString,
                    )
                    // Each pending answer schedules a new round with the same interval, chaining
                    // one more future per round.
                    error == "authorization_pending" -> poll(code, interval)
                    // The larger interval is carried into all later rounds, so repeated slow_down
                    // answers go 5, 10, 15 seconds.
                    error == "slow_down" -> poll(code, interval + SLOW_DOWN_STEP)
                    error == "authorization_declined" || error == "access_denied" ->
                        CompletableFuture.failedFuture(AuthException("The sign-in was declined"))
                    error == "expired_token" ->
                        CompletableFuture.failedFuture(AuthException("The code expired; start again"))
                    else -> {
                        // Keeps only the text of error_description before the first carriage
                        // return, and uses the bare error code if there is no description.
                        val detail = reply["error_description"]?.asString?.substringBefore('\r') ?: error
                        CompletableFuture.failedFuture(AuthException(detail))
                    }
                }
            }
        }
    }

    /** Runs the sisu hand-off and Minecraft login, returning the signed-in account. */
    private fun minecraft(msToken: String, refresh: String): CompletableFuture<Result> {
        // A fresh P-256 pair per sign-in; the same pair signs the device and sisu requests, and
        // its public half is sent as ProofKey in both, so the two must match.
        val keyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        // The offset is fetched first so that clockOffset is set before signature() stamps the
        // first signed request.
        return offset()
            .thenCompose { deviceToken(keyPair) }
            .thenCompose { device ->
                val sisu = JsonObject().apply {
                    addProperty("Sandbox", "RETAIL")
                    addProperty("UseModernGamertag", true)
                    addProperty("AppId", CLIENT_ID)
                    // The Microsoft access token goes in with a t= prefix.
                    addProperty("AccessToken", "t=$msToken")
                    addProperty("DeviceToken", device)
                    add("ProofKey", proofKey(keyPair))
                    addProperty("RelyingParty", MINECRAFT_RELYING_PARTY)
                }
                // Unlike the device registration, the sisu request is sent without the
                // contract-version header.
                postSigned(SISU_URL, sisu, keyPair, contract = false)
            }
            .thenCompose { reply ->
                val token = reply["AuthorizationToken"].asJsonObject
                // The user hash comes from the first xui claim and, together with the token, forms
                // the XBL3.0 x=uhs;token value for the launcher login.
                val uhs = token["DisplayClaims"].asJsonObject["xui"].asJsonArray[0].asJsonObject["uhs"].asString
                postJson(
                    MC_LOGIN_URL,
                    JsonObject().apply {
                        addProperty("platform", "PC_LAUNCHER")
                        addProperty("xtoken", "XBL3.0 x=$uhs;${token["Token"].asString}")
                    },
                )
            }
            .thenCompose { reply ->
                val token = reply["access_token"].asString
                // The profile is read with the launcher access token; that same token is what
                // Result returns.
                val request = HttpRequest.newBuilder(URI(PROFILE_URL))
                    .header("Authorization", "Bearer $token")
                    .timeout(TIMEOUT).GET().build()
                http.sendAsync(request, BodyHandlers.ofString()).thenApply { profile ->
                    when {
                        // Throwing inside thenApply fails the future with the exception wrapped in
                        // a CompletionException, which describe unwraps.
                        profile.statusCode() == HTTP_NOT_FOUND ->
                            throw AuthException("This Microsoft account does not own Minecraft")
                        profile.statusCode() != HTTP_OK ->
                            throw AuthException("Minecraft profile request answered ${profile.statusCode()}")
                    }
                    val body = JsonParser.parseString(profile.body()).asJsonObject
                    Result(
                        name = body["name"].asString,
                        uuid = UndashedUuid.fromStringLenient(body["id"].asString),
                        minecraftToken = token,
                        refreshToken = refresh,
                    )
                }
            }
    }

    /** Registers the proof-of-possession device and returns its token. */
    private fun deviceToken(keyPair: KeyPair): CompletableFuture<String> {
        val body = JsonObject().apply {
            add(
                "Properties",
                JsonObject().apply {
                    addProperty("DeviceType", "Win32")
                    // A new random device id in braces is sent on every registration.
                    addProperty("Id", "{${UUID.randomUUID()}}")
                    addProperty("AuthMethod", "ProofOfPossession")
                    add("ProofKey", proofKey(keyPair))
                },
            )
            addProperty("RelyingParty", "http://auth.xboxlive.com")
            addProperty("TokenType", "JWT")
        }
        // Only this request carries x-xbl-contract-version 1; the reply's Token becomes the
        // DeviceToken in the sisu body.
        return postSigned(DEVICE_URL, body, keyPair, contract = true).thenApply { it["Token"].asString }
    }

    /** The gap between the server's clock and this machine's, for signing. */
    private fun offset(): CompletableFuture<Duration> {
        // Once set, the offset is reused by every later sign-in without another request.
        clockOffset?.let { return CompletableFuture.completedFuture(it) }
        val request = HttpRequest.newBuilder(URI(LIVE_URL)).timeout(TIMEOUT).GET().build()
        // handle gets both outcomes, so a failed request or a missing Date header gives a zero gap
        // instead of failing the sign-in.
        return http.sendAsync(request, BodyHandlers.discarding()).handle { response, _ ->
            val date = response?.headers()?.firstValue("Date")?.orElse(null)
            val serverTime = date?.let { Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(it)) }
            // Positive when the server is ahead: a server Date of 10:00:05 against a local
            // 10:00:00 gives plus 5 seconds, which signature adds to its timestamp.
            val gap = Duration.between(Instant.now(), serverTime ?: Instant.now())
            clockOffset = gap
            gap
        }
    }

    /**
     * Volatile because the HTTP completion thread writes it while signing may read it on another
     * thread.
     */
    @Volatile private var clockOffset: Duration? = null

    /** POSTs a signed request; the signature covers the exact body bytes sent. */
    private fun postSigned(
        url: String,
        body: JsonObject,
        keyPair: KeyPair,
        contract: Boolean,
    ): CompletableFuture<JsonObject> {
        // The body is serialized once, and this one array is both signed and sent, so the signed
        // bytes equal the sent bytes.
        val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        val builder = HttpRequest.newBuilder(URI(url))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("Signature", signature(URI(url).rawPath, bytes, keyPair))
            .timeout(TIMEOUT).POST(BodyPublishers.ofByteArray(bytes))
        // The header is added after the body is set, so it is not part of what the signature
        // covers.
        if (contract) builder.header("x-xbl-contract-version", "1")
        return http.sendAsync(builder.build(), BodyHandlers.ofString()).thenApply { response ->
            if (response.statusCode() != HTTP_OK) throw AuthException(stepError(url, response))
            JsonParser.parseString(response.body()).asJsonObject
        }
    }

    /**
     * The Signature header: a policy version, a Windows FILETIME, then
     * SHA256withECDSA over policy ‖ 0x00 ‖ timestamp ‖ 0x00 ‖ method ‖ 0x00
     * ‖ path ‖ 0x00 ‖ (empty authorization) ‖ 0x00 ‖ body ‖ 0x00, all
     * base64-wrapped with the same timestamp.
     */
    private fun signature(path: String, body: ByteArray, keyPair: KeyPair): String {
        // Shifts local time by the server offset so the stamp matches the server clock; before any
        // offset is known the shift is zero.
        val instant = Instant.now().plus(clockOffset ?: Duration.ZERO)
        // Whole seconds only: epochSecond 0 gives (0 + 11,644,473,600) × 10,000,000 =
        // 116,444,736,000,000,000 ticks.
        val filetime = (instant.epochSecond + WINDOWS_EPOCH_SECONDS) * FILETIME_PER_SECOND
        val signed = ByteArrayOutputStream()
        val out = DataOutputStream(signed)
        out.writeInt(1) // policy version
        out.writeByte(0)
        out.writeLong(filetime)
        out.writeByte(0)
        // Writes a UTF-8 string followed by its zero terminator.
        fun field(text: String) {
            out.write(text.toByteArray(StandardCharsets.UTF_8))
            out.writeByte(0)
        }
        field("POST")
        field(path)
        out.writeByte(0) // no authorization header
        out.write(body)
        out.writeByte(0)
        // The P1363 form yields the raw 64-byte r and s values instead of a DER sequence.
        val ecdsa = Signature.getInstance("SHA256withECDSAinP1363Format")
        ecdsa.initSign(keyPair.private)
        ecdsa.update(signed.toByteArray())
        val header = ByteArrayOutputStream()
        val framed = DataOutputStream(header)
        // The header frame repeats the version and filetime with no zero separators and ends with
        // the signature bytes.
        framed.writeInt(1)
        framed.writeLong(filetime)
        framed.write(ecdsa.sign())
        return Base64.getEncoder().encodeToString(header.toByteArray())
    }

    /** The public half of the key, as the JWK the Xbox side asked for. */
    private fun proofKey(keyPair: KeyPair): JsonObject {
        // The cast holds because the pair always comes from the EC generator in minecraft.
        val key = keyPair.public as ECPublicKey
        return JsonObject().apply {
            addProperty("kty", "EC")
            addProperty("alg", "ES256")
            addProperty("crv", "P-256")
            addProperty("use", "sig")
            // w is the public point; each affine coordinate is encoded separately.
            addProperty("x", coordinate(key.w.affineX))
            addProperty("y", coordinate(key.w.affineY))
        }
    }

    /** A curve coordinate, zero-padded to 32 bytes and unpadded base64. */
    private fun coordinate(value: BigInteger): String {
        // toByteArray is big-endian two's complement, so a coordinate can come out as 33 bytes
        // with a leading sign byte, or shorter than 32 when it has leading zeros.
        val raw = value.toByteArray()
        val out = ByteArray(COORDINATE_BYTES)
        // Copies the last min(n, 32) bytes right-aligned: 33 bytes drops the sign byte, while 31
        // bytes lands in out[1..31] and leaves out[0] zero.
        System.arraycopy(raw, raw.size - minOf(raw.size, COORDINATE_BYTES), out, COORDINATE_BYTES - minOf(raw.size, COORDINATE_BYTES), minOf(raw.size, COORDINATE_BYTES))
        // Base64url without padding, so 32 bytes always give 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out)
    }

    /** A readable answer from the Xbox side, including the real reason. */
    private fun stepError(url: String, response: HttpResponse<String>): String {
        // The error code is read from the JSON XErr field first, then from the X-Err header; if
        // neither parses, the reply falls to the generic host-and-status message.
        val body = runCatching { JsonParser.parseString(response.body()).asJsonObject }.getOrNull()
        val code = body?.get("XErr")?.asLong
            ?: response.headers().firstValue("X-Err").orElse(null)?.toLongOrNull()
        return when (code) {
            XERR_NO_XBOX -> "This Microsoft account has no Xbox profile; sign in at xbox.com once first"
            XERR_COUNTRY -> "Xbox Live is not available in this account's country"
            XERR_ADULT_CHECK, XERR_ADULT_CHECK_UNDER_18 ->
                "This account must finish adult verification on xbox.com first"
            XERR_CHILD -> "This is a child account; an adult must add it to a family first"
            else -> "${URI(url).host} answered ${response.statusCode()}"
        }
    }

    /** Turns a sign-in failure into one readable sentence. */
    fun describe(error: Throwable): String {
        // Unwraps one level of CompletionException, the wrapper that failed stages in the chain
        // produce.
        val cause = if (error is CompletionException && error.cause != null) error.cause!! else error
        val auth = cause as? AuthException
        // Any other exception is reported with a prefix and its message, or its class name when it
        // has no message.
        return auth?.message ?: "Sign-in failed: ${cause.message ?: cause.javaClass.simpleName}"
    }

    /**
     * The status code is not checked: a JSON reply fails only if it has an error field, and a
     * reply that is not JSON fails with the status.
     */
    private fun postForm(url: String, fields: Map<String, String>): CompletableFuture<JsonObject> =
        http.sendAsync(formRequest(url, form(fields)), BodyHandlers.ofString()).thenApply { response ->
            val reply = runCatching { JsonParser.parseString(response.body()).asJsonObject }.getOrNull()
                ?: throw AuthException("Microsoft answered ${response.statusCode()}")
            reply["error"]?.let {
                // invalid_grant on a refresh means the saved token was rejected, so the player is
                // told to sign in again.
                if (it.asString == "invalid_grant") {
                    throw AuthException("Microsoft no longer accepts this sign-in; remove the account and sign in again")
                }
                val detail = reply["error_description"]?.asString?.substringBefore('\r') ?: it.asString
                throw AuthException(detail)
            }
            reply
        }

    /**
     * Unsigned JSON POST with the same status handling as postSigned.
     */
    private fun postJson(url: String, body: JsonObject): CompletableFuture<JsonObject> {
        val request = HttpRequest.newBuilder(URI(url))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .timeout(TIMEOUT)
            .POST(BodyPublishers.ofString(body.toString()))
            .build()
        return http.sendAsync(request, BodyHandlers.ofString()).thenApply { response ->
            if (response.statusCode() != HTTP_OK) throw AuthException(stepError(url, response))
            JsonParser.parseString(response.body()).asJsonObject
        }
    }

    /**
     * Shared by postForm and the poll loop; only the URL and the body differ between calls.
     */
    private fun formRequest(url: String, body: String): HttpRequest =
        HttpRequest.newBuilder(URI(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(TIMEOUT)
            .POST(BodyPublishers.ofString(body)).build()

    /**
     * Values are URL-encoded and keys are not; mapOf keeps insertion order, so fields appear as
     * listed.
     */
    private fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
        }

    /**
     * Sent as client_id in every form and as AppId in the sisu body.
     */
    private const val CLIENT_ID = "YOUR_CLIENT_ID"
    private const val SCOPE = "service::user.auth.xboxlive.com::MBI_SSL"
    private const val LIVE_URL = "https://login.live.com/"
    private const val DEVICE_CODE_URL = "https://login.live.com/oauth20_connect.srf"
    private const val TOKEN_URL = "https://login.live.com/oauth20_token.srf"
    private const val DEVICE_URL = "https://device.auth.xboxlive.com/device/authenticate"
    private const val SISU_URL = "https://sisu.xboxlive.com/authorize"
    private const val MINECRAFT_RELYING_PARTY = "rp://api.minecraftservices.com/"
    private const val MC_LOGIN_URL = "https://api.minecraftservices.com/launcher/login"
    private const val PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"

    /**
     * Fallbacks in seconds when the device-code reply lacks interval or expires_in.
     */
    private const val DEFAULT_INTERVAL = 5L
    private const val DEFAULT_EXPIRY = 900L
    /**
     * Seconds added to the poll interval on each slow_down answer.
     */
    private const val SLOW_DOWN_STEP = 5L
    private const val MILLIS = 1000L
    private const val WINDOWS_EPOCH_SECONDS = 11_644_473_600L // seconds between 1601 and 1970
    /**
     * A FILETIME counts 100-nanosecond ticks, ten million per second.
     */
    private const val FILETIME_PER_SECOND = 10_000_000L
    /**
     * Byte length of one P-256 coordinate.
     */
    private const val COORDINATE_BYTES = 32
    private const val HTTP_OK = 200
    private const val HTTP_NOT_FOUND = 404

    /** X-Err values the Xbox side answers with instead of tokens. */
    private const val XERR_NO_XBOX = 2148916233L
    private const val XERR_COUNTRY = 2148916235L
    private const val XERR_ADULT_CHECK = 2148916236L
    private const val XERR_ADULT_CHECK_UNDER_18 = 2148916237L
    private const val XERR_CHILD = 2148916238L
    /**
     * Used both as the connect timeout and as each request's timeout.
     */
    private val TIMEOUT: Duration = Duration.ofSeconds(15)
}
