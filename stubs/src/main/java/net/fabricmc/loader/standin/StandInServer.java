/* Stand-in for the game's server: sends palermo:skin_update to the client as bytes, the UUID and then the name. */
package net.fabricmc.loader.standin;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class StandInServer {
    public static void sendSkinUpdate(UUID uuid, String name) {
        ByteBuffer bytes = ByteBuffer.allocate(1024);
        new class_2540(bytes).method_10797(uuid).method_10814(name);
        ClientPlayNetworking.receive(class_2960.method_60655("palermo", "skin_update"), bytes.flip());
    }
}
