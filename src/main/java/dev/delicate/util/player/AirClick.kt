package dev.delicate.util.player

/**
 * How a new cell gets clicked into the air. Which scheme a server accepts is
 * found out by trying it.
 */
enum class AirClick {
    /**
     * Each scheme keeps its own verdict and refusal count in AirTrial.
     */
    SWAP,

    DIRECT
}
