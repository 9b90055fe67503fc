/*
 * Each test runs the built mod jar in a separate game process on a fresh temporary game folder,
 * then drives the game through its standard input and checks the lines it prints. start copies the
 * jar and the world save, optionally writes a config file and empty jars for other mod ids, and
 * launches the game. Every test calls start first. After that, send waits on output partway
 * through, and end closes the input and expects a zero exit code. stop runs after every test and
 * kills any game still running.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in game on a game folder of its own, with the built mod jar in mods/. */
@Timeout(60)
class GameStartIT {
    /**
     * The 300-character string is used twice in WORLD, once in double quotes and once in single
     * quotes, so both quoting styles carry a long value.
     */
    private static final String LONG = "x".repeat(300);
    /**
     * Of the nine string values, two are the long notes, and minecraft:stone and "1" each appear
     * twice, which gives the 7 processed and 2 deduplicated StringTag counts expected below.
     */
    private static final String WORLD = "{Data: {LevelName: \"Mundo\", Note: \"" + LONG + "\", Note2: '" + LONG + "',"
            + " Player: {id: \"minecraft:player\", Inventory: [{id: \"minecraft:stone\", Count: \"1\"},"
            + " {id: \"minecraft:stone\", Count: \"1\"}, {id: \"furia:gem\"}]}}}";

    /**
     * JUnit gives each test its own empty folder and deletes it afterwards, so no config or save
     * carries over between tests.
     */
    @TempDir
    Path gameDir;
    /**
     * Set by start; stop destroys it after every test, so each test must call start before
     * anything else.
     */
    private Process game;
    private Writer input;
    private BufferedReader output;

    /**
     * A null config writes no config folder, so the mod creates its own defaults. Each extra id
     * becomes a jar holding only a mods.toml that names it.
     */
    private void start(String config, String... otherModIds) throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        Files.createDirectories(gameDir.resolve("saves"));
        // The relative path resolves against the working directory, so the mod jar must already be
        // built at target/furiamemory-1.0.0.jar when the tests run; Files.copy fails otherwise.
        Files.copy(Path.of("target/furiamemory-1.0.0.jar"), gameDir.resolve("mods/furiamemory.jar"));
        Files.writeString(gameDir.resolve("saves/world.snbt"), WORLD);
        if (config != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(configFile(), config);
        }
        for (String modId : otherModIds) {
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(gameDir.resolve("mods/" + modId + ".jar")))) {
                jar.putNextEntry(new ZipEntry("META-INF/mods.toml"));
                jar.write(("[[mods]]\nmodId = \"" + modId + "\"\n").getBytes());
            }
        }
        // Java from java.home runs the game on the same JDK as the tests. redirectErrorStream
        // merges stderr into the output, so crashes show up in what send and end read.
        game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                Path.of("stubs/target/minecraft-client.jar").toAbsolutePath().toString(), "--gameDir", gameDir.toString())
                .redirectErrorStream(true).start();
        // outputWriter feeds the game's standard input; inputReader reads its merged output.
        input = game.outputWriter();
        output = game.inputReader();
    }

    private Path configFile() {
        return gameDir.resolve("config/furiamemory-common.toml");
    }

    /** Types the command, then reads what the game prints up to a line that holds the given text. */
    private List<String> send(String command, String until) throws IOException {
        // The flush is needed because the writer buffers; without it the command never reaches the
        // game, and readLine blocks until the 60 s timeout.
        input.write(command + "\n");
        input.flush();
        List<String> lines = new ArrayList<>();
        // readLine gives null only once the game has closed its output, usually by exiting, which
        // ends the loop and leads to the failure below.
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            lines.add(line);
            if (line.contains(until)) {
                return lines;
            }
        }
        throw new AssertionError(until + " was never printed:\n" + String.join("\n", lines));
    }

    /** Types the commands, ends the input and reads all that the game prints until it stops. */
    private List<String> end(String... commands) throws Exception {
        for (String command : commands) {
            input.write(command + "\n");
        }
        // Closing flushes the buffered commands and ends the game's input, which the game must
        // take as a cue to exit; lines() then reads until its output closes.
        input.close();
        List<String> lines = output.lines().toList();
        // The exit code must be 0; on failure the message shows all that was printed.
        assertEquals(0, game.waitFor(), () -> String.join("\n", lines));
        return lines;
    }

    private static void assertPrinted(List<String> lines, String text) {
        // Matches the text anywhere inside a line, not whole lines.
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> text + " not in:\n" + String.join("\n", lines));
    }

    @AfterEach
    void stop() {
        // Kills a game that a failing test left running; after end the process has already exited.
        game.destroy();
    }

    @Test
    void theModLoadsAndRunsItsCommands() throws Exception {
        start(null);
        // The first snapshot saves the base and the second prints the delta. The slashed clean
        // runs, and the plain one right after it falls inside the default 30 s cooldown, hence the
        // 30 s wait message. nada is not a subcommand.
        List<String> lines = end("furiamemory snapshot", "furiamemory snapshot", "/furiamemory clean",
                "furiamemory clean", "furiamemory report", "furiamemory nada");

        assertPrinted(lines, "[FuriaMemory] Inicializado. Compatibilidade: nenhum mod de otimizacao conhecido detectado");
        assertPrinted(lines, "[FuriaMemory] Heap maximo da JVM: ");
        assertPrinted(lines, "[FuriaMemory] Snapshot-base salva.");
        assertPrinted(lines, "[FuriaMemory] Delta desde o ultimo snapshot: heap ");
        assertPrinted(lines, " entradas descartadas. Modulos reativados: 0.");
        assertPrinted(lines, "[FuriaMemory] Aguarde mais 30 s antes de limpar novamente.");
        assertPrinted(lines, "=== Furia Memory - Report ===");
        assertPrinted(lines, "Unknown or incomplete command: furiamemory nada");
    }

    @Test
    void theConfigFileIsWrittenAndAnEditIsReloadedBeforeTheNextCommand() throws Exception {
        start(null);
        // Waiting for the end of clean's output makes sure the game is up and has written its
        // config file before the file is read.
        send("furiamemory clean", "Modulos reativados");
        String written = Files.readString(configFile());
        assertTrue(written.contains("#Cooldown, em segundos, do comando clean.") && written.contains("cleanCooldownSeconds = 30"), written);

        // The next clean comes right after the first one, so it runs only if the edit to 0 was
        // reloaded first; otherwise it would print the 30 s wait.
        Files.writeString(configFile(), written.replace("cleanCooldownSeconds = 30", "cleanCooldownSeconds = 0"));
        assertPrinted(end("furiamemory clean gc"), " GC manual solicitou ");
    }

    @Test
    void worldDataAndBakedModelsGoThroughTheMixins() throws Exception {
        start(null);
        List<String> lines = end("furiamemory clean", "furiamemory report");

        // Of the 18 faces processed, 12 were duplicates, so 18 - 12 = 6 distinct arrays stay in
        // the cache, and clean discards them.
        assertPrinted(lines, "[FuriaMemory] Cache de vertices: 6 entradas descartadas.");
        assertPrinted(lines, "DataFixer optimized for 3 types");
        // StringTag: 7 of 9 strings (the two long ones are skipped); ResourceLocation: 4 namespaces and 4 paths;
        // vertices: 3 cubes of 6 faces.
        assertEquals(List.of("  Processed: 7", "  Deduplicated: 2", "  Processed: 8", "  Deduplicated: 3",
                        "  Processed: 18", "  Deduplicated: 12"),
                lines.stream().filter(line -> line.startsWith("  Processed") || line.startsWith("  Deduplicated"))
                        .map(line -> line.replaceAll(" \\(.*", "")).toList());
        assertEquals(6, lines.stream().filter(line -> line.endsWith(": executed")).count());
    }

    @Test
    void lazyDataFixerHandsBackTheUnoptimizedBuildAndAnOutOfRangeValueFallsBack() throws Exception {
        // 150 is outside the accepted range, so the mod falls back to the default 25 and writes
        // that value back to the file, as checked below.
        start("[modules]\nlazyDataFixer = true\n[tuning]\nminHitRatePercent = 150\n");
        List<String> lines = end("furiamemory report");

        assertPrinted(lines, "DataFixer unoptimized");
        assertTrue(Files.readString(configFile()).contains("minHitRatePercent = 25"), Files.readString(configFile()));
    }

    @Test
    void modernFixIsDetectedAndTheDataFixerIsLeftToIt() throws Exception {
        // With a modernfix jar present, the optimized DataFixer build is kept even though
        // lazyDataFixer is true.
        start("[modules]\nlazyDataFixer = true\n", "modernfix");
        List<String> lines = end("furiamemory report");

        assertPrinted(lines, "[FuriaMemory] Inicializado. Compatibilidade: ModernFix detectado (modulo DataFixer cedido para ele)");
        assertPrinted(lines, "DataFixer optimized for 3 types");
        assertPrinted(lines, "  ModernFix detectado (modulo DataFixer cedido para ele)");
    }
}
