/*
 * Runs the client mod end to end against a small HTTP server that serves PNG skins from a map. The
 * config points the base URL at that server, and the mod's client entrypoints start once for the
 * whole class. The entity and tab-list classes return the default skin on their own. Tests poll
 * their skin textures until the mod's asynchronous loading replaces that default with
 * palermo:skin_ followed by the dashless UUID. SERVED and REQUESTED are shared by every test, so
 * each test uses fresh random UUIDs and its own names.
 */
package ua.ralmetia.skins.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.standin.ModLoader;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.class_2960;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_8685.class_7920;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ua.ralmetia.skins.client.network.SkinUpdatePayload;

/** Runs the mod as the stand-in host loads it, against a skin server on this machine. */
class SkinJobsTest {
    /**
     * Maps a request path to its response body; a path with no entry gets 404. Tests add entries
     * while the server thread reads, which is why a concurrent map is used.
     */
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    /**
     * Records every requested path in arrival order, so tests can see which candidates were tried;
     * copy-on-write lets tests scan it while the server appends.
     */
    private static final List<String> REQUESTED = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @BeforeAll
    static void startClient() throws Exception {
        // Port 0 asks the system for any free port, which is read back when the config is written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            REQUESTED.add(exchange.getRequestURI().getPath());
            byte[] body = SERVED.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that the 404 response has no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "palermo_skins.txt"), "http://127.0.0.1:" + server.getAddress().getPort() + "/skins");
        ModLoader.startClient();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static byte[] png(boolean slim) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // The image is opaque everywhere; only the slim variant makes pixel (55, 20) fully
                // transparent. The tests expect the slim model exactly for those images.
                image.setRGB(x, y, slim && x == 55 && y == 20 ? 0 : 0xFF336699);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static class_2960 skinId(UUID uuid) {
        return class_2960.method_60655("palermo", "skin_" + uuid.toString().replace("-", ""));
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s in all, and then checks once more so that a
     * timeout fails as an assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void startRegistersTheSkinUpdateCodecFromFabricModJson() {
        // assertSame passes only if the registry holds the mod's own CODEC instance, which the
        // client entrypoint registers during startClient.
        assertSame(SkinUpdatePayload.CODEC, PayloadTypeRegistry.playS2C().codec(SkinUpdatePayload.ID.id()));
    }

    @Test
    void skinUpdateBytesReplaceTheCachedSkin() throws Exception {
        UUID uuid = UUID.randomUUID();
        SERVED.put("/skins/Rex.png", png(false));
        class_742 entity = new class_742(new GameProfile(uuid, "Rex"));
        // The first load must finish, with the wide model, before the update, or the later slim
        // check could not tell the two apart.
        await(() -> entity.getSkinTextures().model() == class_7920.field_41123 && skinId(uuid).equals(entity.getSkinTextures().texture()));

        byte[] slim = png(true);
        SERVED.put("/skins/Rex.png", slim);
        // The served bytes change first; the pushed update must then make the mod fetch again
        // instead of reusing its cached copy.
        StandInServer.sendSkinUpdate(uuid, "Rex");
        await(() -> entity.getSkinTextures().model() == class_7920.field_41122);
        // The disk cache must now hold exactly the newly served bytes.
        assertArrayEquals(slim, Files.readAllBytes(Path.of("palermo", "skins", uuid + ".png")));
    }

    @Test
    void entityAndTabListShowASkinLoadedThroughEither() throws Exception {
        SERVED.put("/skins/Ann.png", png(true));
        SERVED.put("/skins/Bob.png", png(false));
        GameProfile ann = new GameProfile(UUID.randomUUID(), "Ann");
        GameProfile bob = new GameProfile(UUID.randomUUID(), "Bob");
        // Ann is asked through the entity first and Bob through the tab-list entry first, so both
        // load paths get tested.
        assertLoadsThrough(new class_742(ann)::getSkinTextures, new class_640(ann)::getSkinTextures, ann.getId(), class_7920.field_41122);
        assertLoadsThrough(new class_640(bob)::getSkinTextures, new class_742(bob)::getSkinTextures, bob.getId(), class_7920.field_41123);
    }

    private static void assertLoadsThrough(Supplier<class_8685> first, Supplier<class_8685> other, UUID uuid, class_7920 model) throws Exception {
        // The first request returns the default minecraft texture while it starts the asynchronous
        // load.
        assertEquals("minecraft", first.get().texture().namespace());
        await(() -> skinId(uuid).equals(first.get().texture()));
        assertEquals(model, first.get().model());
        // Both objects return the identical record, so a skin loaded through either one serves the
        // other.
        assertSame(first.get(), other.get());
    }

    @Test
    void downloadMovesPastFailingCandidatesAndRetriesLater() throws Exception {
        UUID byUuid = UUID.randomUUID();
        SERVED.put("/skins/" + byUuid + ".png", png(true));
        // Only the UUID path is served, so the name candidate gets a 404 before the UUID candidate
        // succeeds.
        PalermoSkinManager.loadSkinAsync(byUuid, "Nemo", false);
        await(() -> PalermoSkinManager.getSkin(byUuid) != null);
        assertTrue(REQUESTED.contains("/skins/Nemo.png"));

        UUID late = UUID.randomUUID();
        class_742 entity = new class_742(new GameProfile(late, "Late"));
        // This first call starts the load; neither candidate for Late is served yet.
        entity.getSkinTextures();
        // The UUID URL on the base is the last candidate, so once it is requested every candidate
        // has failed.
        await(() -> REQUESTED.contains("/skins/" + late + ".png"));
        assertEquals("minecraft", entity.getSkinTextures().texture().namespace());
        // The name is served only after all candidates have failed, so the final await passes only
        // if the mod tries the same entity again later.
        SERVED.put("/skins/Late.png", png(false));
        await(() -> skinId(late).equals(entity.getSkinTextures().texture()));
    }

    @Test
    void cachedPngIsUsedWithoutTheNetworkUntilInvalidated() throws Exception {
        UUID uuid = UUID.randomUUID();
        // This is the same relative path where the skin-update test found the downloaded bytes.
        Path cached = Path.of("palermo", "skins", uuid + ".png");
        Files.createDirectories(cached.getParent());
        Files.write(cached, png(true));
        PalermoSkinManager.loadSkinAsync(uuid, "Offline", false);
        await(() -> PalermoSkinManager.getSkin(uuid) != null);
        // No request names this player, so the skin came from the cached file without touching the
        // network.
        assertTrue(REQUESTED.stream().noneMatch(path -> path.contains("Offline") || path.contains(uuid.toString())));

        // Invalidation both drops the skin from memory and deletes its cached file.
        PalermoSkinManager.invalidate(uuid);
        assertNull(PalermoSkinManager.getSkin(uuid));
        assertFalse(Files.exists(cached));
    }
}
