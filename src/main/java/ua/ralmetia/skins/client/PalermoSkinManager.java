/*
 * Finds, downloads, caches and registers custom player skins keyed by UUID. loadSkinAsync runs in
 * the background. It tries each URL from getCandidateUrls until one answers 200 and saves the body
 * as a PNG named after the UUID, then hands the file to registerTexture. registerTexture decodes
 * the file on the client thread and stores the result in LOADED_SKINS, which getSkin reads.
 * PENDING_REQUESTS keeps to one non-forced load per UUID, and invalidate clears both the memory
 * entry and the disk entry. The base URL comes from a one-line text config that is created or
 * updated when the class first loads.
 */
package ua.ralmetia.skins.client;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PalermoSkinManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("PalermoSkinClient");
    /**
     * Relative path, so it resolves against the process working directory; it holds one PNG per
     * player UUID.
     */
    private static final Path CACHE_DIR = Path.of("palermo", "skins");
    /**
     * Holds a single base URL. It is re-read on every getCandidateUrls call, so edits apply
     * without a restart.
     */
    private static final Path CONFIG_FILE = Path.of("config", "palermo_skins.txt");
    private static final String DEFAULT_SKIN_URL = "https://skins.example/skins/";
    /**
     * Also prefixes two fallback candidates; a config whose trimmed content equals exactly this
     * value is rewritten to DEFAULT_SKIN_URL.
     */
    private static final String LEGACY_DEFAULT_URL = "http://localhost:8085/api/skins/";
    /**
     * Shared by all downloads with a 4-second connect timeout; each request also sets its own
     * 4-second overall timeout.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();

    // Кэш загруженных скинов в оперативной памяти клиента
    private static final Map<UUID, class_8685> LOADED_SKINS = new ConcurrentHashMap<>();
    // Карта активных задач загрузки
    private static final Map<UUID, CompletableFuture<Void>> PENDING_REQUESTS = new ConcurrentHashMap<>();

    static {
        // Runs once, when the class is first used; a failure is only logged, and the class still
        // loads.
        try {
            Files.createDirectories(CACHE_DIR);
            ensureConfigFile();
        } catch (Exception e) {
            LOGGER.error("[RALMETIA] Ошибка создания папки кэша скинов", e);
        }
    }

    /**
     * Writes the default base URL when the file is missing or still holds the legacy URL; any
     * other content is kept, and any I/O error is ignored.
     */
    private static void ensureConfigFile() {
        try {
            if (CONFIG_FILE.getParent() != null) {
                Files.createDirectories(CONFIG_FILE.getParent());
            }
            boolean missing = !Files.exists(CONFIG_FILE);
            if (missing || LEGACY_DEFAULT_URL.equals(Files.readString(CONFIG_FILE).trim())) {
                Files.writeString(CONFIG_FILE, DEFAULT_SKIN_URL);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds download URLs in priority order: configured base plus encoded name, legacy and
     * loopback bases by UUID, the same bases by name, a local path by name, and finally the
     * configured base by UUID. For example, a config value "base" and the name "A B" give first
     * "base/A%20B.png".
     */
    public static List<String> getCandidateUrls(UUID uuid, String username) {
        // A null UUID becomes empty and skips every UUID candidate; a null or blank name skips
        // every name candidate, so both missing yields an empty list.
        String uuidStr = uuid != null ? uuid.toString() : "";
        // A null name stays null here; it is only used behind the non-blank checks below.
        String name = username != null ? encodePathSegment(username) : null;
        List<String> list = new ArrayList<>();
        String configured = configuredBaseUrl();
        if (configured != null && username != null && !username.isBlank()) {
            list.add(configured + name + ".png");
        }
        if (!uuidStr.isEmpty()) {
            list.add(LEGACY_DEFAULT_URL + uuidStr + ".png");
            list.add("http://127.0.0.1:8085/api/skins/" + uuidStr + ".png");
        }
        if (username != null && !username.isBlank()) {
            list.add(LEGACY_DEFAULT_URL + name + ".png");
            list.add("http://127.0.0.1:8085/api/skins/" + name + ".png");
        }
        if (username != null && !username.isBlank()) {
            list.add("http://localhost:3000/skins/" + name + ".png");
        }
        if (configured != null && !uuidStr.isEmpty()) {
            list.add(configured + uuidStr + ".png");
        }
        return list;
    }

    private static String encodePathSegment(String value) {
        // URLEncoder uses form encoding, which turns spaces into "+"; swapping in "%20" makes the
        // value valid as a path segment, so "A B" becomes "A+B" and then "A%20B". A literal plus
        // in a name is already encoded as "%2B", so it is not affected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A missing file, empty content or read error yields DEFAULT_SKIN_URL; a trailing slash is
     * ensured so file names can be appended directly.
     */
    private static String configuredBaseUrl() {
        try {
            String read = Files.exists(CONFIG_FILE) ? Files.readString(CONFIG_FILE).trim() : DEFAULT_SKIN_URL;
            if (read.isEmpty()) {
                read = DEFAULT_SKIN_URL;
            }
            return read.endsWith("/") ? read : read + "/";
        } catch (Exception e) {
            return DEFAULT_SKIN_URL;
        }
    }

    // Возвращает загруженный скин или null, если его ещё нет в памяти
    public static class_8685 getSkin(UUID uuid) {
        return LOADED_SKINS.get(uuid);
    }

    public static void loadSkinAsync(UUID uuid, String username, boolean forceReload) {
        // Without force, a skin that is loaded or still loading returns at once; the mixins call
        // this on every lookup of a missing skin, so this check keeps them to a single task per
        // UUID.
        if (!forceReload && (LOADED_SKINS.containsKey(uuid) || PENDING_REQUESTS.containsKey(uuid))) {
            return;
        }

        // runAsync uses the common ForkJoinPool, which keeps the blocking HTTP and file work off
        // the client thread.
        CompletableFuture<Void> task = CompletableFuture.runAsync(() -> {
            try {
                Path localCacheFile = CACHE_DIR.resolve(uuid + ".png");

                // 1. Если файла нет или требуется принудительное обновление — скачиваем с сервера
                if (forceReload || !Files.exists(localCacheFile)) {
                    boolean downloaded = false;
                    List<String> candidates = getCandidateUrls(uuid, username);

                    // Candidates are tried in list order and the first 200 response wins; a
                    // non-200 status or any exception moves on to the next one.
                    for (String targetUrl : candidates) {
                        try {
                            HttpRequest request = HttpRequest.newBuilder()
                                    .uri(URI.create(targetUrl))
                                    .timeout(Duration.ofSeconds(4))
                                    .GET()
                                    .build();

                            HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                            if (response.statusCode() != 200) {
                                response.body().close();
                                continue; // Пытаемся следующий кандидат
                            }

                            try (InputStream in = response.body()) {
                                // REPLACE_EXISTING lets a successful download overwrite any
                                // earlier file for this UUID.
                                Files.copy(in, localCacheFile, StandardCopyOption.REPLACE_EXISTING);
                            } catch (Exception e) {
                                // A body cut off mid-copy must not stay behind as a cached PNG.
                                Files.deleteIfExists(localCacheFile);
                                throw e;
                            }

                            downloaded = true;

                            LOGGER.info("[RALMETIA] Скин для игрока {} успешно скачан с {}", username, targetUrl);
                            break;
                        } catch (Exception e) {
                            // Игнорируем ошибку на этом кандидате и идём к следующему
                        }
                    }
                    // If every candidate failed and no older file exists, nothing is registered
                    // and the player keeps the default skin; the finally block still clears the
                    // pending entry, so a later lookup can start another attempt.
                    if (!downloaded && !Files.exists(localCacheFile)) {
                        return;
                    }
                }

                // 2. Читаем скачанный скин с диска и регистрируем текстуру в ванильном TextureManager
                if (Files.exists(localCacheFile)) {
                    registerTexture(uuid, username, localCacheFile);
                }
            } catch (Exception ex) {
                LOGGER.warn("[RALMETIA] Не удалось применить кастомный скин для {}: {}", username, ex.getMessage());
            } finally {
                // Runs on success, failure and early return alike; with whenComplete below, a
                // finished task never blocks later non-forced loads.
                PENDING_REQUESTS.remove(uuid);
            }
        });

        // Recorded so that non-forced calls for this UUID return early while the task runs.
        PENDING_REQUESTS.put(uuid, task);
        task.whenComplete((ignored, error) -> PENDING_REQUESTS.remove(uuid, task));
    }

    /**
     * Decoding, texture registration and storing the result run later on the client's main thread
     * through execute, so getSkin keeps returning null until that task has run.
     */
    private static void registerTexture(UUID uuid, String username, Path localFile) {
        class_310.method_1551().execute(() -> {
            try (InputStream in = Files.newInputStream(localFile)) {
                // The texture takes over the image, so it is not closed here.
                class_1011 image = class_1011.method_4309(in);
                
                // Slim model test pixel at (55, 20): if alpha is 0, then it's slim model
                int pixel = image.method_61940(55, 20);
                // Alpha is the top 8 bits of the pixel: 0x00FFFFFF gives alpha 0 and selects
                // field_41122, while 0xFFFFFFFF gives 255 and selects field_41123.
                boolean isSlim = ((pixel >> 24) & 0xFF) == 0;
                class_8685.class_7920 model = isSlim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123;

                // The ID is derived only from the UUID, lowercased with the hyphens removed, so a
                // forced reload registers under the same ID as before.
                class_2960 skinId = class_2960.method_60655("palermo", "skin_" + uuid.toString().toLowerCase().replace("-", ""));
                class_1043 texture = new class_1043(image);
                class_310.method_1551().method_1531().method_4616(skinId, texture);

                // Only the registered ID and the chosen model carry skin-specific data; the three
                // nulls and the true flag are passed as fixed values.
                class_8685 skinTextures = new class_8685(skinId, null, null, null, model, true);
                LOADED_SKINS.put(uuid, skinTextures);

                LOGGER.info("[RALMETIA] Текстура скина успешно зарегистрирована для игрока {} (модель: {})", username, model.name());
            } catch (Exception e) {
                LOGGER.error("[RALMETIA] Ошибка регистрации NativeImage текстуры для {}", uuid, e);
            }
        });
    }

    /**
     * Removing both entries makes the next load download again even when it is not forced; a
     * deletion error is ignored.
     */
    public static void invalidate(UUID uuid) {
        LOADED_SKINS.remove(uuid);
        try {
            Files.deleteIfExists(CACHE_DIR.resolve(uuid + ".png"));
        } catch (Exception ignored) {}
    }
}
