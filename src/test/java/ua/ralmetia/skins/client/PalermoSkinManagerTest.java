/*
 * Checks the ordered list of skin download URLs built from a player's UUID and name. The base URL
 * comes from config/palermo_skins.txt in the working directory, and the file is read again on each
 * call. A blank name or a null UUID drops the candidates that would use it.
 */
package ua.ralmetia.skins.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PalermoSkinManagerTest {
    /**
     * A fixed UUID keeps the expected URLs exact, and its usual dashed string form appears in them
     * as it is.
     */
    private static final UUID ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    /**
     * Each test writes the base URL before it asserts, because JUnit does not promise an order for
     * test methods and all the tests share this one file.
     */
    private static void configure(String baseUrl) throws IOException {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "palermo_skins.txt"), baseUrl);
    }

    @Test
    void candidatesComeInTheDocumentedOrder() throws IOException {
        configure("http://base");
        assertEquals(List.of(
            "http://base/A%20B.png",
            "http://localhost:8085/api/skins/" + ID + ".png",
            "http://127.0.0.1:8085/api/skins/" + ID + ".png",
            "http://localhost:8085/api/skins/A%20B.png",
            "http://127.0.0.1:8085/api/skins/A%20B.png",
            "http://localhost:3000/skins/A%20B.png",
            "http://base/" + ID + ".png"), PalermoSkinManager.getCandidateUrls(ID, "A B"));
    }

    @Test
    void missingNameOrUuidSkipsItsCandidates() throws IOException {
        // This base has a trailing slash and the other test's base has none, yet both give a
        // single slash before the file name.
        configure("http://base/");
        // A name made only of whitespace counts as missing, so only the three UUID candidates
        // remain, in their usual relative order.
        assertEquals(List.of(
            "http://localhost:8085/api/skins/" + ID + ".png",
            "http://127.0.0.1:8085/api/skins/" + ID + ".png",
            "http://base/" + ID + ".png"), PalermoSkinManager.getCandidateUrls(ID, " "));
        assertEquals(List.of(
            "http://base/A.png",
            "http://localhost:8085/api/skins/A.png",
            "http://127.0.0.1:8085/api/skins/A.png",
            "http://localhost:3000/skins/A.png"), PalermoSkinManager.getCandidateUrls(null, "A"));
        // When both inputs are missing, the result is an empty list and no exception is thrown.
        assertEquals(List.of(), PalermoSkinManager.getCandidateUrls(null, null));
    }

    @Test
    void baseUrlIsReadOnEveryCallAndAnEmptyOneFallsBackToTheDefault() throws IOException {
        configure("http://one/");
        assertEquals("http://one/A.png", PalermoSkinManager.getCandidateUrls(null, "A").get(0));
        // An empty file makes the first candidate use the default base instead.
        configure("");
        assertEquals("https://skins.example/skins/A.png", PalermoSkinManager.getCandidateUrls(null, "A").get(0));
    }
}
