/*
 * Finds the WebhookAlerts module and acts on the first argument. test asks the module to send a
 * test alert; status or no argument prints its getStatus summary; anything else prints the usage.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.WebhookAlerts

/** Checks the [WebhookAlerts] setup and sends a test alert through. */
class WebhookCommand : Command(
    name = "webhook",
    description = "Check WebhookAlerts' setup and send a test alert",
    usage = ".webhook [test|status]",
    aliases = arrayOf("webhooks"),
) {
    override val suggestions = listOf("test", "status")

    override fun execute(args: List<String>) {
        val alerts = ModuleRegistry.findModuleByClass(WebhookAlerts::class.java)
            ?: return sendError("WebhookAlerts module not found")

        when (args.firstOrNull()?.lowercase()) {
            "test" -> if (alerts.sendTestAlert()) sendMessage("§7Test alert sent; the answer shows here.")

            null, "status" -> sendMessage("§7WebhookAlerts: ${alerts.statusLine()}")

            else -> sendMessage("§7Usage: §f$usage")
        }
    }
}

/** The one-line summary WebhookAlerts gives of its setup. */
private fun WebhookAlerts.statusLine(): String = getStatus()
