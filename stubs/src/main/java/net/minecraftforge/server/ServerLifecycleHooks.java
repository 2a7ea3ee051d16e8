// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Forge sets the server itself as one starts and has no such setter; here only this call sets
     * it.
     */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
