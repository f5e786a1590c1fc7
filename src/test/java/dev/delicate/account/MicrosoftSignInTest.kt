package dev.delicate.account

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.delicate.account.Account.AccountType
import net.minecraft.client.Minecraft
import net.minecraft.client.main.Main
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Microsoft sign-in against a stand-in for the Microsoft, Xbox and Minecraft services on
 * 127.0.0.1, which answers each step from what the previous steps handed out.
 */
class MicrosoftSignInTest {
    companion object {
        private lateinit var server: HttpServer
        private lateinit var mc: Minecraft
        private val playerId = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0")
        private val counter = AtomicInteger()
        private val issued = HashSet<String>()
        /**
         * This is shared by the whole class, so only the first device-code poll answers
         * authorization_pending and the client's retry runs once.
         */
        private var pendingPolls = 1

        /**
         * Every token handed out is recorded, and each step accepts only tokens issued earlier, so
         * the steps must run in order. The test thread also calls known, hence the lock.
         */
        private fun issue(kind: String) = "$kind-${counter.incrementAndGet()}".also { synchronized(issued) { issued += it } }
        private fun known(token: String?) = token != null && synchronized(issued) { token in issued }

        private fun HttpExchange.reply(status: Int, json: JsonObject) {
            val body = json.toString().toByteArray()
            sendResponseHeaders(status, body.size.toLong())
            responseBody.use { it.write(body) }
        }

        /**
         * Only values are URL-decoded, and a pair without '=' maps the whole pair to itself.
         */
        private fun HttpExchange.form(): Map<String, String> = requestBody.readAllBytes().decodeToString().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

        private fun json(vararg pairs: Pair<String, Any>) = JsonObject().apply {
            // Non-object values are stored as strings, so "interval" to 0 is sent as "0".
            for ((k, v) in pairs) if (v is JsonObject) add(k, v) else addProperty(k, v.toString())
        }

        /** Checks the proof-of-possession signature against the key the body carries. */
        private fun signedBody(exchange: HttpExchange): JsonObject? {
            val body = exchange.requestBody.readAllBytes()
            val json = JsonParser.parseString(body.decodeToString()).asJsonObject
            // The key sits under Properties in one body shape and at the top level in the other.
            val proof = (json.getAsJsonObject("Properties") ?: json).getAsJsonObject("ProofKey")
            // The coordinates are unsigned big-endian base64url, and signum 1 keeps them positive.
            val point = ECPoint(
                BigInteger(1, Base64.getUrlDecoder().decode(proof["x"].asString)),
                BigInteger(1, Base64.getUrlDecoder().decode(proof["y"].asString)),
            )
            val spec = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
            val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, spec))
            // The header decodes to a 4-byte version, an 8-byte timestamp, and then the signature.
            val header = ByteBuffer.wrap(Base64.getDecoder().decode(exchange.requestHeaders.getFirst("Signature")))
            val version = header.int
            val ticks = header.long
            val signature = ByteArray(header.remaining()).also(header::get)
            val segment = ByteArrayOutputStream().also {
                DataOutputStream(it).apply {
                    // Each field ends with a zero byte, and the second zero after the path closes
                    // an empty field before the body.
                    writeInt(version); writeByte(0); writeLong(ticks); writeByte(0); writeBytes("POST"); writeByte(0)
                    writeBytes(exchange.requestURI.rawPath); writeByte(0); writeByte(0); write(body); writeByte(0)
                }
            }.toByteArray()
            // P1363 format takes the raw r and s values, 64 bytes on P-256, not a DER sequence.
            val ok = Signature.getInstance("SHA256withECDSAinP1363Format").run {
                initVerify(key); update(segment); verify(signature)
            }
            return json.takeIf { ok }
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            SecretSealer.directory = Files.createTempDirectory("delicate-sealer")
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val base = "http://127.0.0.1:${server.address.port}"
            server.createContext("/") { it.reply(200, JsonObject()) } // the clock check reads the Date header
            server.createContext("/oauth20_connect.srf") { ex ->
                val form = ex.form()
                // The device-code request must be a device_code form with a non-empty client_id.
                if (form["response_type"] != "device_code" || form["client_id"].isNullOrEmpty()) return@createContext ex.reply(400, json("error" to "invalid_request"))
                ex.reply(200, json("user_code" to "ABCD-1234", "verification_uri" to "$base/link", "device_code" to issue("device"), "interval" to 0, "expires_in" to 60))
            }
            server.createContext("/oauth20_token.srf") { ex ->
                val form = ex.form()
                // A refresh grant is checked by its refresh_token, and a device grant by its
                // device_code.
                val grant = if (form["grant_type"] == "device_code") form["device_code"] else form["refresh_token"]
                when {
                    !known(grant) -> ex.reply(400, json("error" to "invalid_grant"))
                    form["grant_type"] == "device_code" && pendingPolls-- > 0 -> ex.reply(400, json("error" to "authorization_pending"))
                    else -> ex.reply(200, json("access_token" to issue("ms"), "refresh_token" to issue("refresh")))
                }
            }
            server.createContext("/device/authenticate") { ex ->
                val body = signedBody(ex)
                if (body == null || ex.requestHeaders.getFirst("x-xbl-contract-version") != "1") return@createContext ex.reply(401, JsonObject())
                ex.reply(200, json("Token" to issue("device-token")))
            }
            server.createContext("/authorize") { ex ->
                val body = signedBody(ex)
                // The user token arrives prefixed with "t=", which is stripped before the lookup.
                val ok = body != null && known(body["AccessToken"].asString.removePrefix("t=")) && known(body["DeviceToken"].asString)
                if (!ok) return@createContext ex.reply(401, JsonObject())
                val claims = JsonObject().apply { add("xui", com.google.gson.JsonArray().apply { add(json("uhs" to issue("uhs"))) }) }
                ex.reply(200, json("AuthorizationToken" to json("Token" to issue("xsts"), "DisplayClaims" to claims)))
            }
            server.createContext("/launcher/login") { ex ->
                val xtoken = JsonParser.parseString(ex.requestBody.readAllBytes().decodeToString()).asJsonObject["xtoken"].asString
                // The xtoken reads "XBL3.0 x=<uhs>;<xsts>", built from the previous step's
                // outputs.
                val (uhs, xsts) = Regex("XBL3.0 x=(.+);(.+)").matchEntire(xtoken)!!.destructured
                if (!known(uhs) || !known(xsts)) return@createContext ex.reply(401, JsonObject())
                ex.reply(200, json("access_token" to issue("minecraft")))
            }
            server.createContext("/minecraft/profile") { ex ->
                if (!known(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))) return@createContext ex.reply(401, JsonObject())
                // The id is sent without dashes, yet the test expects the account's UUID to equal
                // playerId.
                ex.reply(200, json("id" to playerId.toString().replace("-", ""), "name" to "Alice"))
            }
            server.start()
            // All endpoint overrides are set before the client starts.
            System.setProperty("delicate.live.url", "$base/")
            System.setProperty("delicate.live.devicecode.url", "$base/oauth20_connect.srf")
            System.setProperty("delicate.live.token.url", "$base/oauth20_token.srf")
            System.setProperty("delicate.xbox.device.url", "$base/device/authenticate")
            System.setProperty("delicate.xbox.sisu.url", "$base/authorize")
            System.setProperty("delicate.minecraft.login.url", "$base/launcher/login")
            System.setProperty("delicate.minecraft.profile.url", "$base/minecraft/profile")
            mc = Main.startForTests()
        }

        @JvmStatic
        @AfterAll
        fun stop() = server.stop(0)
    }

    @Test
    fun `device sign-in is saved, and a refresh signs in again and sets the session user`() {
        val code = MicrosoftSignIn.startDeviceLogin().get(10, TimeUnit.SECONDS)
        assertEquals("ABCD-1234", code.userCode)
        // The link is the verification_uri with the user code appended as otc.
        assertTrue(code.verificationLinkWithCode.endsWith("/link?otc=ABCD-1234"))
        val account = MicrosoftSignIn.completeDeviceLogin(code).get(10, TimeUnit.SECONDS)
        assertEquals("Alice", account.name)
        assertEquals(playerId, account.uuid)
        assertTrue(known(account.accessToken) && account.accessToken.startsWith("minecraft-"))

        val saved = AccountManager.addMicrosoftAccount(account)
        assertEquals(account.refreshToken, saved.token)

        // The answer is null on success, so a sentinel string tells "not called yet" apart.
        var answer: String? = "not called"
        AccountManager.refreshAccount(saved) { answer = it }
        // The answer comes through mc.tick, here up to 200 ticks 50 ms apart, about 10 seconds.
        repeat(200) { if (answer == "not called") { mc.tick(); Thread.sleep(50) } }
        assertNull(answer)
        val refreshed = AccountManager.accounts.single { it.uuid == playerId }
        // A refresh saves a newly issued refresh token in place of the old one.
        assertTrue(refreshed.token.startsWith("refresh-") && refreshed.token != saved.token)
        // The session user is set through the accessor the mixin adds to the client.
        assertEquals("Alice", mc.user.name)
    }

    @Test
    fun `a refresh token Microsoft no longer accepts is reported`() {
        var answer: String? = null
        // This token was never issued, so the token endpoint answers invalid_grant.
        AccountManager.refreshAccount(Account(AccountType.MICROSOFT, "Old", playerId, "refresh-revoked")) { answer = it }
        repeat(200) { if (answer == null) { mc.tick(); Thread.sleep(50) } }
        assertEquals("Microsoft no longer accepts this sign-in; remove the account and sign in again", answer)
        // describeFailure reports the message of the cause inside a CompletionException.
        assertEquals("Sign-in failed: boom", MicrosoftSignIn.describeFailure(CompletionException(IllegalStateException("boom"))))
    }
}
