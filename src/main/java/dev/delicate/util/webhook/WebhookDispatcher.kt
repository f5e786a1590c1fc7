package dev.delicate.util.webhook

import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Sends webhook alerts, pacing each target separately and honouring rate limits.
 *
 * A daemon thread, started with the first alert and gone once every queue has
 * stayed empty for a minute, so nothing is running while there is nothing to
 * send.
 */
object WebhookDispatcher {
    /** How requests are sent. */
    @Volatile
    var transport: Transport = HttpTransport

    /** Told what came of each request, once its outcome is known. */
    @Volatile
    var listener: DeliveryListener? = null

    /**
     * How long to wait between sends to one target.
     */
    @Volatile
    var delayMs: Long = DEFAULT_DELAY_MS

    private val lock = ReentrantLock()
    private val queueChanged = lock.newCondition()
    private val queues = LinkedHashMap<String, TargetQueue>() // insertion order, for fairness
    private var worker: Thread? = null

    /** Queues an alert for a target, starting the worker thread if needed. */
    fun enqueue(
        target: Target,
        embed: Embed,
    ) {
        lock.withLock {
            // Created on the first alert for a key and reused after that, so pacing and retry
            // state carry over between alerts.
            val queue = queues.getOrPut(target.key) { TargetQueue(target) }
            // Each target has its own limit, so one busy target cannot crowd out the others.
            if (queue.pending.size >= MAX_QUEUE_SIZE) {
                queue.dropped++ // counted, and reported with the next batch
                return
            }
            queue.pending.addLast(embed)
            // A worker that has returned from its idle wait counts as gone, so the next alert
            // starts a fresh one.
            if (worker?.isAlive != true) {
                worker =
                    Thread(::runWorker, "Delicate Webhooks").apply {
                        isDaemon = true // a pending send must not keep the JVM alive
                        start()
                    }
            }
            queueChanged.signalAll()
        }
    }

    /** How many alerts are still waiting to be sent. */
    fun pendingCount(): Int = lock.withLock { queues.values.sumOf { it.pending.size } }

    /** Drops everything queued. */
    fun clear() =
        lock.withLock {
            // Pacing and retry counts go with the queues, so the next alert to a target may go out
            // at once.
            queues.clear()
            queueChanged.signalAll()
        }

    private fun runWorker() {
        while (true) {
            val batch = nextBatch() ?: return
            send(batch)
        }
    }

    /**
     * The next batch to send, waiting until one of them is allowed to.
     * `null` once the queue has stayed empty for an idle minute.
     */
    private fun nextBatch(): Batch? {
        lock.withLock {
            // Reset only while something is waiting, so the idle minute counts from the last time
            // a queue had work.
            var idleSince = System.currentTimeMillis() // when a queue last had something waiting
            while (true) {
                val now = System.currentTimeMillis()
                val ready = queues.values.filter { it.pending.isNotEmpty() }
                val queue = ready.firstOrNull { it.nextSendAt <= now }
                if (queue != null) {
                    // one request carries at most ten; one slot goes to the notice about dropped alerts
                    val size = if (queue.dropped > 0) 9 else 10
                    val batch =
                        Batch(
                            queue,
                            embeds = buildList { while (this.size < size && queue.pending.isNotEmpty()) add(queue.pending.removeFirst()) },
                            dropped = queue.dropped,
                        )
                    queue.dropped = 0
                    return batch
                }
                if (ready.isEmpty()) {
                    // Checked and cleared under the same lock `enqueue` takes, so no alert can be
                    // queued between this check and the return without a new worker being started.
                    if (now - idleSince >= IDLE_TIMEOUT_MS) {
                        worker = null
                        return null
                    }
                    queueChanged.await(IDLE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                } else {
                    idleSince = now
                    queueChanged.await((ready.minOf { it.nextSendAt } - now).coerceAtLeast(1), TimeUnit.MILLISECONDS)
                }
            }
        }
    }

    private fun send(batch: Batch) {
        val queue = batch.queue
        val target = queue.target
        // Building the payload runs here too, so if it throws, the outcome is reported as
        // unreachable. The request runs outside the lock, so a slow request never blocks
        // `enqueue`.
        val result =
            runCatching { transport.post(target.endpoint, target.payload(batch.embedsToSend)) }
                .getOrElse { SendResult(UNREACHABLE, it.javaClass.simpleName) }

        val now = System.currentTimeMillis()
        var failure: String? = null
        lock.withLock {
            when {
                // A success resets the retry count that a failed batch had built up.
                result.status in SUCCESS_CODES -> {
                    queue.attempts =
                        0
                    queue.nextSendAt = now + delayMs
                }

                result.status == TOO_MANY_REQUESTS -> {
                    requeue(batch) // a rate limit does not count as a failed attempt
                    // For example, a wait of 0.5 s is raised to `delayMs` (1200 ms), and 90 s is
                    // cut to 60 s. `delayMs` must stay at most `MAX_DELAY_MS`, or `coerceIn`
                    // throws.
                    queue.nextSendAt = now + (result.retryAfterMs ?: BACKOFF_STEP_MS).coerceIn(delayMs, MAX_DELAY_MS)
                }

                // Redirects are not followed, so a 3xx also ends up here and is dropped.
                result.status != UNREACHABLE && result.status < SERVER_ERROR -> {
                    // other client errors are not retried; the batch is dropped
                    queue.nextSendAt = now + delayMs
                    failure = describeRefusal(target, result.status)
                }

                else -> {
                    // The batch is retried after 5 s, then 10 s, then 15 s, and dropped on the
                    // fourth failure.
                    queue.attempts++
                    if (queue.attempts <= MAX_ATTEMPTS) {
                        requeue(batch) // retried, with a longer wait each time
                        queue.nextSendAt = now + BACKOFF_STEP_MS * queue.attempts
                    } else {
                        queue.attempts = 0 // give up on this batch
                        queue.nextSendAt = now + delayMs
                        // For a thrown exception, the body holds its class name.
                        failure = "could not be reached (${result.body})".takeIf { result.status == UNREACHABLE }
                            ?: "kept failing (${result.status})"
                    }
                }
            }
            queueChanged.signalAll()
        }
        // Only final outcomes are reported. It runs outside the lock, and an exception from the
        // listener cannot stop the worker.
        if (result.status in SUCCESS_CODES || failure != null) {
            runCatching { listener?.delivered(target, failure == null, failure) }
        }
    }

    private fun requeue(batch: Batch) {
        // Reversed so that `addFirst` restores the order: [a, b] is pushed as b, then a.
        for (embed in batch.embeds.asReversed()) batch.queue.pending.addFirst(embed) // back at the front, in order
        // The dropped count is restored with the batch, so the notice is rebuilt on the retry and
        // not lost.
        batch.queue.dropped += batch.dropped
    }

    private fun describeRefusal(
        target: Target,
        status: Int,
    ): String =
        when {
            target is Target.DiscordTarget && (status == NOT_FOUND || status == UNAUTHORIZED) -> {
                "refused it ($status): the webhook was deleted or the URL is wrong"
            }

            target is Target.TelegramTarget && status == UNAUTHORIZED -> {
                "refused it ($status): the bot token is wrong"
            }

            target is Target.TelegramTarget && (status == BAD_REQUEST || status == FORBIDDEN) -> {
                "refused it ($status): check the chat, and that the bot was added to it"
            }

            else -> {
                "refused it ($status)"
            }
        }

    private class TargetQueue(
        val target: Target,
    ) {
        val pending = ArrayDeque<Embed>()
        var nextSendAt = 0L
        var attempts = 0
        var dropped = 0
    }

    private class Batch(
        val queue: TargetQueue,
        val embeds: List<Embed>,
        val dropped: Int,
    ) {
        /**
         * The notice goes first, so 9 alerts and 1 notice fill the ten slots.
         */
        val embedsToSend: List<Embed>
            get() =
                if (dropped == 0) {
                    embeds
                } else {
                    listOf(Embed("Alerts dropped", "$dropped alerts came faster than they could be sent", NOTICE_COLOR)) +
                            embeds
                }
    }

    /** The outcome of one request. */
    class SendResult(
        val status: Int,
        val body: String = "",
        val retryAfterMs: Long? = null,
    )

    // ---- the wire, behind an interface -----------------------------------

    interface Transport {
        /** Posts `body` as JSON to `endpoint`. Throws if it could not be reached. */
        fun post(
            endpoint: String,
            body: String,
        ): SendResult
    }

    /** Told what came of each request, once its outcome is known. */
    fun interface DeliveryListener {
        /**
         * [ok] is whether it was handed to the target; [message], when there is one, says why not.
         * Fires for each delivered batch and each batch given up on; retried batches do not report.
         * Called on the worker thread.
         */
        fun delivered(
            target: Target,
            ok: Boolean,
            message: String?,
        )
    }

    private object HttpTransport : Transport {
        /**
         * Built on the first post, so a replaced `transport` never creates a client.
         */
        private val client by lazy { createClient() }

        override fun post(
            endpoint: String,
            body: String,
        ): SendResult {
            val request =
                HttpRequest
                    .newBuilder(URI(endpoint))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Delicate")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            val responseBody = response.body().orEmpty()
            return SendResult(
                response.statusCode(),
                responseBody,
                retryAfterMs = response
                    .takeIf { response.statusCode() == TOO_MANY_REQUESTS }
                    ?.let {
                        parseRetryAfter(
                            response.headers().firstValue("Retry-After").orElse(null),
                            responseBody,
                        )
                    },
            )
        }

        /**
         * How long to wait, in milliseconds.
         *
         * Read in seconds from the `Retry-After` header, or else from the body's `retry_after`,
         * at the top level or under `parameters`.
         */
        private fun parseRetryAfter(
            header: String?,
            body: String,
        ): Long? {
            // Seconds, possibly fractional. A date-form header does not parse and falls through to
            // the body.
            header
                ?.toDoubleOrNull()
                ?.let {
                    return (it * MILLIS_PER_SECOND).toLong()
                }

            val json =
                runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { return null }
            val seconds =
                json.get("retry_after")?.asDouble
                    ?: json.getAsJsonObject("parameters")?.get("retry_after")?.asDouble
                    ?: return null
            return (seconds * MILLIS_PER_SECOND).toLong()
        }

        private fun createClient() =
            HttpClient
                .newBuilder()
                .connectTimeout(REQUEST_TIMEOUT)
                .followRedirects(
                    HttpClient.Redirect.NEVER,
                ) // requests go only to the configured endpoint
                .build()
    }

    /**
     * Never a real HTTP status. It marks a request that threw.
     */
    private const val UNREACHABLE = -1

    /**
     * The longest a target's queue may grow before further alerts are dropped.
     */
    private const val MAX_QUEUE_SIZE = 50

    /** How many times a failing batch is retried before it is dropped. */
    private const val MAX_ATTEMPTS = 3

    /**
     * The default wait between sends to one target.
     */
    private const val DEFAULT_DELAY_MS = 1_200L

    /** The backoff added per failed attempt, and the wait when a `429` names none. */
    private const val BACKOFF_STEP_MS = 5_000L

    /** How long the worker waits for new alerts before it stops. */
    private const val IDLE_TIMEOUT_MS = 60_000L

    /** No rate-limit wait is longer than this. */
    private const val MAX_DELAY_MS = 60_000L

    private const val MILLIS_PER_SECOND = 1_000.0

    private const val NOTICE_COLOR = 0x888888

    private const val BAD_REQUEST = 400
    private const val UNAUTHORIZED = 401
    private const val FORBIDDEN = 403
    private const val NOT_FOUND = 404
    private const val TOO_MANY_REQUESTS = 429
    private const val SERVER_ERROR = 500
    /**
     * Used both to connect and for the whole request.
     */
    private val REQUEST_TIMEOUT = Duration.ofSeconds(10)
    private val SUCCESS_CODES = 200..299
}
