package dev.delicate.module

import dev.delicate.module.setting.BooleanSetting
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LeaveDetectorTest {
    private val mc = Main.startForTests()

    @Test
    fun `leaving the start block, rising with Jump checked, or dying switches off, nothing before landing`() {
        val probe = ProbeModule("ProbeLeave")
        val player = mc.player!!
        val detector = probe.detector
        fun reason(name: String) = probe.settings.first { it.name == name } as BooleanSetting
        try {
            player.setOnGround(false)
            player.setPos(3.5, 70.0, 0.5)
            detector.reset()
            assertNull(detector.detect(player)) // airborne: no anchor yet
            player.setPos(0.5, 64.0, 0.5)
            player.setOnGround(true)
            assertNull(detector.detect(player))
            player.setOnGround(false)
            player.setPos(0.5, 65.2, 0.5)
            assertNull(detector.detect(player)) // Jump is off by default
            reason("Jump").value = true
            assertEquals(RemoveReason.JUMP, detector.detect(player))
            player.setPos(1.4, 64.0, 0.5)
            assertEquals(RemoveReason.LEAVE, detector.detect(player))
            player.setHealth(0f)
            assertEquals(RemoveReason.DEATH, detector.detect(player))
            reason("Auto Disable").value = false
            assertNull(detector.detect(player))
        } finally {
            player.setHealth(20f)
            player.setPos(0.5, 64.0, 0.5)
            player.setOnGround(true)
        }
    }
}
