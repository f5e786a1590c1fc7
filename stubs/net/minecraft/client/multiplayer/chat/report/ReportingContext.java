// Stand-in for Minecraft's ReportingContext (chat reporting for the signed-in player).
package net.minecraft.client.multiplayer.chat.report;

import com.mojang.authlib.minecraft.UserApiService;

public class ReportingContext {
    public final ReportEnvironment environment;
    public final UserApiService service;

    private ReportingContext(ReportEnvironment environment, UserApiService service) {
        this.environment = environment;
        this.service = service;
    }

    /**
     * Only the two arguments are kept here; Minecraft's create also builds a report sender and a
     * chat log.
     */
    public static ReportingContext create(ReportEnvironment environment, UserApiService service) {
        return new ReportingContext(environment, service);
    }
}
