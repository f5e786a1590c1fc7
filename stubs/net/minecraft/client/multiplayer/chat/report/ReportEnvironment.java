// Stand-in for Minecraft's ReportEnvironment (where a chat report comes from).
package net.minecraft.client.multiplayer.chat.report;

public class ReportEnvironment {
    public static ReportEnvironment local() {
        return new ReportEnvironment();
    }
}
