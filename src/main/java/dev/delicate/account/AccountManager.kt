/*
 * Keeps the saved Minecraft sign-ins (offline names, pasted session tokens and Microsoft refresh
 * tokens) and switches the running client to one of them. They are persisted to a JSON file in the
 * config directory, with tokens passed through SecretSealer. load reads the file once and may
 * rewrite it, and every later change to the list ends in save, which rewrites the whole file.
 * Network work runs off the client thread, and its results reach the list and the callbacks only
 * through mc.execute. Selecting an account replaces the client's user and the services built from
 * it.
 */
package dev.delicate.account

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.minecraft.UserApiService
import com.mojang.authlib.services.MinecraftServicesDiscoveryService
import com.mojang.util.UndashedUuid
import dev.delicate.DelicateMod
import dev.delicate.account.Account.AccountType
import dev.delicate.mixin.accessor.MinecraftSessionAccessor
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.Optional
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.User
import net.minecraft.client.multiplayer.ProfileKeyPairManager
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment
import net.minecraft.client.multiplayer.chat.report.ReportingContext
import net.minecraft.core.UUIDUtil

object AccountManager {
    /**
     * Resolves to config/delicate/accounts.json under the Fabric config directory.
     */
    private val accountsFile = FabricLoader.getInstance().configDir.resolve("delicate").resolve("accounts.json").toFile()
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val timeout = Duration.ofSeconds(10)
    /**
     * The client is built on first use, the first session-token login, not when the object loads.
     */
    private val httpClientLazy = lazy { createHttpClient() }
    /**
     * matches needs the whole string to fit, so "ab", "a-b" and 17-character names are rejected.
     */
    private val nameRegex = Regex("[A-Za-z0-9_]{3,16}")

    /**
     * Can be overridden with the system property delicate.minecraft.profile.url.
     */
    private val PROFILE_URL = System.getProperty("delicate.minecraft.profile.url", "https://api.minecraftservices.com/minecraft/profile")
    /**
     * Offline accounts store an empty token, and this value is only what gets put into the
     * client's User.
     */
    private const val OFFLINE_TOKEN = "0"

    private const val HTTP_OK = 200

    private const val HTTP_UNAUTHORIZED = 401

    private const val HTTP_NOT_FOUND = 404

    private val httpClient: HttpClient get() = httpClientLazy.value

    /**
     * Replacing an account removes the old entry and appends the new one, so it moves to the end.
     */
    val accounts: ArrayList<Account> = ArrayList()

    private var loaded = false

    private val sealedTokenMessage =
        "Its saved token was sealed on another computer or Windows account and cannot be opened here: sign in or add it again"

    fun load() {
        if (loaded) return
        // Set before reading, so a later call does nothing even when this read failed.
        loaded = true
        if (!accountsFile.exists()) return

        var needsSave = false
        val unreadable = ArrayList<String>()
        // An entry that cannot be read is skipped and logged, and the entries after it are still
        // read.
        runCatching {
            // A malformed root or a missing "accounts" array fails the outer block, and entries
            // added before that stay in the list.
            val root = JsonParser.parseString(accountsFile.readText()).asJsonObject
            for (element in root.getAsJsonArray("accounts")) {
                runCatching {
                val json = element.asJsonObject
                val name = json.get("name").asString
                val savedToken = json.get("token")?.asString ?: ""
                // needsSave turns true if SecretSealer.needsSealing reports true for any stored
                // token, and save then writes every token again through seal.
                needsSave = needsSave || SecretSealer.needsSealing(savedToken)
                val token = SecretSealer.unseal(savedToken)
                // A null from unseal adds the name to the warning list, and the account keeps an
                // empty token.
                if (token == null) unreadable.add(name)
                // A token that cannot be unsealed here is kept in its sealed form so a later save does not lose it.
                accounts.add(
                    Account(
                        AccountType.valueOf(json.get("type").asString),
                        name,
                        UUID.fromString(json.get("uuid").asString),
                        token ?: "",
                        sealedToken = if (token == null) savedToken else "",
                    ),
                )
                }.onFailure { DelicateMod.logger.warn("Could not read an entry in accounts.json", it) }
            }
        }.onFailure {
            DelicateMod.logger.warn("Could not read accounts.json", it)
        }
        // All names that could not be opened are logged together in one warning.
        if (unreadable.isNotEmpty()) {
            DelicateMod.logger.warn(
                "The saved sign-ins of {} were sealed on another computer or Windows account and cannot be opened here",
                unreadable.joinToString(),
            )
        }
        if (needsSave) save()
    }

    private fun save() {
        val array = JsonArray()
        for (account in accounts) {
            val json = JsonObject()
            json.addProperty("type", account.type.name)
            json.addProperty("name", account.name)
            json.addProperty("uuid", account.uuid.toString())
            // A usable token is sealed again. Otherwise the sealed form kept from load is written
            // back unchanged. Offline accounts have neither, so they get no "token" key, which
            // load reads back as "".
            val sealed = if (account.token.isNotEmpty()) SecretSealer.seal(account.token) else account.sealedToken
            if (sealed.isNotEmpty()) json.addProperty("token", sealed)
            array.add(json)
        }

        runCatching {
            accountsFile.parentFile.mkdirs()
            // Written to a temporary file first, then moved over the real one in a single step.
            val tmp = File(accountsFile.parentFile, "${accountsFile.name}.tmp")
            tmp.writeText(gson.toJson(JsonObject().apply { add("accounts", array) }))
            Files.move(
                tmp.toPath(),
                accountsFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure {
            DelicateMod.logger.error("Could not save accounts.json", it)
        }
    }

    /**
     * Returns an error message for the UI, or null once the account is added and saved.
     */
    fun addOfflineAccount(name: String): String? {
        val trimmed = name.trim()
        if (!nameRegex.matches(trimmed)) return "A name is 3 to 16 letters, digits or underscores"
        // Duplicates are checked only among OFFLINE accounts and ignore case, so a saved "Steve"
        // blocks "steve".
        if (accounts.any { it.type == AccountType.OFFLINE && it.name.equals(trimmed, ignoreCase = true) }) {
            return "$trimmed is already saved"
        }
        // The UUID comes from the name, so the same name always gives the same UUID.
        accounts.add(Account(AccountType.OFFLINE, trimmed, UUIDUtil.createOfflinePlayerUUID(trimmed), ""))
        save()
        return null
    }

    fun loginWithSessionToken(token: String, callback: (error: String?) -> Unit) {
        // For example, "  Bearer abc " becomes "Bearer abc", then " abc", then "abc". The prefix
        // match is case-sensitive, so "bearer abc" is kept whole.
        val clean = token.trim().removePrefix("Bearer").trim()
        if (clean.isEmpty()) return callback("Paste a session token first")
        val request = HttpRequest.newBuilder(URI(PROFILE_URL))
            .header("Authorization", "Bearer $clean")
            .timeout(timeout)
            .GET()
            .build()
        // whenComplete runs on an HTTP client thread, so the handler must not touch the list
        // directly.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete { response, error ->
            handleProfileResponse(clean, callback, response, error)
        }
    }

    private fun handleProfileResponse(
        clean: String,
        callback: (error: String?) -> Unit,
        response: HttpResponse<String>?,
        error: Throwable?,
    ) {
        var account: Account? = null
        // The response is null only when error is set, so the !! holds in the later branches.
        // Statuses are checked in order: 401, then 404, then anything other than 200, and only
        // then is the body parsed.
        val failure = when {
            error != null -> "Could not reach Mojang: ${error.message}"
            response!!.statusCode() == HTTP_UNAUTHORIZED -> "That token is not valid, or has expired"
            response.statusCode() == HTTP_NOT_FOUND -> "That account does not own Minecraft"
            response.statusCode() != HTTP_OK -> "Mojang answered ${response.statusCode()}"
            else -> {
                // fold turns success into a null failure. Any exception, such as bad JSON or a
                // missing name or id, becomes the message and leaves account null.
                runCatching {
                    val profile = JsonParser.parseString(response.body()).asJsonObject
                    account = Account(
                        AccountType.SESSION,
                        profile.get("name").asString,
                        UndashedUuid.fromStringLenient(profile.get("id").asString),
                        clean,
                    )
                }.fold({ null }, { "Could not read the profile Mojang sent" })
            }
        }
        // Saving and the callback run on the client thread.
        DelicateMod.mc.execute { finishSessionLogin(account, callback, failure) }
    }

    private fun finishSessionLogin(account: Account?, callback: (error: String?) -> Unit, failure: String?) {
        account?.let {
            // Any SESSION entry with the same UUID is replaced, so pasting a fresh token for a
            // saved profile updates that entry instead of adding another.
            accounts.removeIf { existing -> it.sameSession(existing) }
            accounts.add(it)
            save()
        }
        callback(failure)
    }

    fun addMicrosoftAccount(account: MicrosoftSignIn.MinecraftAccount): Account {
        // Stores the refresh token as the account's token, not the access token.
        val saved = Account(AccountType.MICROSOFT, account.name, account.uuid, account.refreshToken)
        // Only a MICROSOFT entry with the same UUID is replaced. An offline or session entry for
        // that profile stays.
        accounts.removeIf { it.sameMicrosoftAccount(account) }
        accounts.add(saved)
        save()
        return saved
    }

    fun refreshAccount(account: Account, callback: (error: String?) -> Unit) {
        // An empty token here means the stored one could not be unsealed on this machine.
        if (account.token.isEmpty()) return callback(sealedTokenMessage)
        MicrosoftSignIn.refreshAccount(account.token).whenComplete { result, error ->
            DelicateMod.mc.execute { finishMicrosoftLogin(error, callback, result) }
        }
    }

    private fun finishMicrosoftLogin(
        error: Throwable?,
        callback: (error: String?) -> Unit,
        result: MicrosoftSignIn.MinecraftAccount?,
    ) {
        // On success the account is saved with its refresh token, while the session uses the fresh
        // access token from the result.
        if (error != null) return callback(MicrosoftSignIn.describeFailure(error))
        val saved = addMicrosoftAccount(result!!)
        applySession(saved.name, saved.uuid, result.accessToken, false)
        callback(null)
    }

    fun removeAccount(account: Account) {
        accounts.remove(account)
        save()
    }

    fun selectAccount(account: Account): String? {
        val offline = account.type == AccountType.OFFLINE
        // Non-offline accounts whose token is empty are refused before any session state is
        // changed.
        if (!offline && account.token.isEmpty()) return sealedTokenMessage
        applySession(account.name, account.uuid, if (offline) OFFLINE_TOKEN else account.token, offline)
        return null
    }

    private fun applySession(name: String, uuid: UUID, token: String, offline: Boolean) {
        val mc = DelicateMod.mc
        val userApiService = if (offline) {
            UserApiService.OFFLINE
        } else {
            // If the user API service cannot be created for this token, the session falls back to
            // the offline service instead of failing.
            runCatching {
                MinecraftServicesDiscoveryService.create(mc.proxy, false).createUserApiService(token)
            }.getOrElse { UserApiService.OFFLINE }
        }

        val user = User(name, uuid, token, Optional.empty(), Optional.empty())

        val accessor = mc as MinecraftSessionAccessor

        // The user and API service are set first, and the key-pair manager and reporting context
        // are then built from that same service, so all four describe the new identity.
        accessor.delicateSetUser(user)
        accessor.delicateSetUserApiService(userApiService)
        accessor.delicateSetProfileKeyPairManager(
            if (offline) {
                ProfileKeyPairManager.EMPTY_KEY_MANAGER
            } else {
                ProfileKeyPairManager.create(userApiService, user, mc.gameDirectory.toPath())
            },
        )
        accessor.delicateSetReportingContext(ReportingContext.create(ReportEnvironment.local(), userApiService))
    }

    /**
     * Compares UUIDs only, so a session entry and a Microsoft entry for the same profile both show
     * as active.
     */
    fun isActive(account: Account): Boolean = DelicateMod.mc.user.profileId == account.uuid

    private fun createHttpClient(): HttpClient = HttpClient.newBuilder().connectTimeout(timeout).build()

    /**
     * Matches when the other account is a SESSION account with the same UUID, whatever this
     * account's type is.
     */
    private fun Account.sameSession(other: Account): Boolean = other.type == AccountType.SESSION && other.uuid == uuid

    private fun Account.sameMicrosoftAccount(other: MicrosoftSignIn.MinecraftAccount): Boolean =
        type == AccountType.MICROSOFT && other.uuid == this.uuid
}
