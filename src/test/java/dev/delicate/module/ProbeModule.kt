package dev.delicate.module

/** Event the probe listens for while it is on. */
class Ping

/** A module for tests: counts Pings while on, and can fail on enable or on each Ping. */
class ProbeModule(name: String) : Module(name, "Test probe", ModuleCategory.MISC) {
    var pings = 0
    var failOnEnable = false
    var failOnPing = false
    val detector = leaveDetector(default = true)

    override fun onEnable() {
        onEvent<Ping> {
            if (failOnPing) error("ping failed")
            pings++
        }
        if (failOnEnable) error("enable failed")
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val registryList =
            ModuleRegistry::class.java.getDeclaredField("moduleList").apply { isAccessible = true }.get(null) as MutableList<Module>

        /** Puts probes into ModuleRegistry's list, runs [block], and takes them out again. */
        fun <R> registered(vararg probes: ProbeModule, block: () -> R): R {
            registryList.addAll(probes)
            try {
                return block()
            } finally {
                probes.forEach { it.disable() }
                registryList.removeAll(probes.toSet())
            }
        }
    }
}
