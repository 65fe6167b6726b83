/*
 * Registers a server-to-client skin-change payload and a global receiver for it. When the payload
 * arrives, the receiver moves to the client thread, drops that player's cached skin, and starts a
 * forced reload through PalermoSkinManager.
 */
package ua.ralmetia.skins.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.ralmetia.skins.client.network.SkinUpdatePayload;

public final class PalermoSkinClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("PalermoSkinClient");

    @Override
    public void onInitializeClient() {
        LOGGER.info("[RALMETIA] Инициализация PalermoSkinClient (Fabric 1.21.4)...");

        // 1. Регистрация сетевого пакета
        PayloadTypeRegistry.playS2C().register(SkinUpdatePayload.ID, SkinUpdatePayload.CODEC);

        // 2. Глобальный приемник сигнала смены скина
        ClientPlayNetworking.registerGlobalReceiver(SkinUpdatePayload.ID, (payload, context) -> {
            // Running on the client thread keeps invalidation and the reload start in order with
            // other client work, rather than on the network thread.
            context.client().execute(() -> {
                LOGGER.info("[RALMETIA] Получен сигнал смены скина для {} ({})", payload.username(), payload.playerUuid());
                // Invalidation must come first: it removes both the in-memory skin and the PNG on
                // disk, so the forced load below cannot reuse the old file, and lookups fall back
                // to the default skin until the new one is registered.
                PalermoSkinManager.invalidate(payload.playerUuid());
                PalermoSkinManager.loadSkinAsync(payload.playerUuid(), payload.username(), true);
            });
        });
    }
}
