/*
 * Stand-in for the Minecraft 1.20.1 client, not the real game: run by the launcher inside the game class
 * loader, it loads the mods, reads the world files DIR/saves/*.snbt, bakes a cube model for each id in
 * them, builds the DataFixer, then runs each line of standard input as a chat command of the
 * singleplayer owner until the input ends.
 */
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private static final Set<DSL.TypeReference> REQUIRED_TYPES = Set.of(() -> "level", () -> "player", () -> "chunk");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Without --gameDir, indexOf gives -1, so args[0] is taken as the game directory, while
        // the game's own option parser falls back to the working directory.
        Path gameDir = Path.of(args[List.of(args).indexOf("--gameDir") + 1]);
        ModLoader.loadMods(gameDir);

        List<Tag> world = new ArrayList<>();
        List<ResourceLocation> ids = new ArrayList<>();
        Path saves = gameDir.resolve("saves");
        if (Files.isDirectory(saves)) {
            try (Stream<Path> files = Files.list(saves)) {
                for (Path file : files.filter(file -> file.toString().endsWith(".snbt")).sorted().toList()) {
                    // Only the first complete value in each file is parsed and any text after it
                    // is ignored, whereas the game's SNBT parser rejects trailing data.
                    world.add(new WorldReader(Files.readString(file), ids).value(null));
                }
            }
        }
        DataFixer fixer = new DataFixerBuilder(3465).buildOptimized(REQUIRED_TYPES, Runnable::run);
        System.out.println("World loaded: " + world.size() + " files, " + ids.size() + " ids; DataFixer "
                + (fixer.optimizedTypes().isEmpty() ? "unoptimized" : "optimized for " + fixer.optimizedTypes().size() + " types"));

        List<BakedQuad> models = new ArrayList<>();
        Set<String> modelIds = new LinkedHashSet<>();
        ids.forEach(id -> modelIds.add(id.toString()));
        for (String id : modelIds) {
            TextureAtlasSprite sprite = new TextureAtlasSprite();
            for (Direction face : Direction.values()) {
                models.add(new BakedQuad(vertices(face), -1, face, sprite, true, true));
            }
        }
        System.out.println("Models baked: " + modelIds.size() + " cubes, " + models.size() + " quads");

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack owner = new CommandSourceStack(4, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.strip();
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            if (command.isEmpty()) {
                continue;
            }
            ModLoader.reloadChangedConfigs();
            try {
                dispatcher.execute(command, owner);
            } catch (CommandSyntaxException e) {
                owner.m_81352_(Component.m_237113_(e.getMessage()));
            }
        }
        System.exit(0);
    }

    /** A unit cube face in the game's vertex format: per corner x, y, z, colour, u, v, light, normal. */
    private static int[] vertices(Direction face) {
        int axis = new int[] {1, 2, 0}[face.ordinal() / 2];
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        int[] data = new int[32];
        for (int corner = 0; corner < 4; corner++) {
            float[] position = new float[3];
            position[axis] = face.ordinal() % 2;
            position[(axis + 1) % 3] = corners[corner][0];
            position[(axis + 2) % 3] = corners[corner][1];
            for (int i = 0; i < 3; i++) {
                data[corner * 8 + i] = Float.floatToRawIntBits(position[i]);
            }
            data[corner * 8 + 3] = -1;
            data[corner * 8 + 4] = Float.floatToRawIntBits(corners[corner][0]);
            data[corner * 8 + 5] = Float.floatToRawIntBits(corners[corner][1]);
            data[corner * 8 + 7] = face.ordinal();
        }
        return data;
    }

    /** SNBT with compounds, lists and strings; each string under an "id" key is also a resource location. */
    private static final class WorldReader {
        private final String text;
        private final List<ResourceLocation> ids;
        private int pos;

        WorldReader(String text, List<ResourceLocation> ids) {
            this.text = text;
            this.ids = ids;
        }

        Tag value(String key) {
            if (next('{')) {
                Map<String, Tag> tags = new HashMap<>();
                while (!next('}')) {
                    String name = string();
                    expect(':');
                    tags.put(name, value(name));
                    next(',');
                }
                return new CompoundTag(tags);
            }
            if (next('[')) {
                List<Tag> list = new ArrayList<>();
                while (!next(']')) {
                    list.add(value(null));
                    next(',');
                }
                // Only the first element sets the list type, so later elements of another kind are
                // kept, while the game's SNBT parser rejects a list that mixes tag types.
                byte type = list.isEmpty() ? 0 : list.get(0) instanceof StringTag ? (byte) 8 : list.get(0) instanceof ListTag ? (byte) 9 : (byte) 10;
                return new ListTag(list, type);
            }
            String value = string();
            if ("id".equals(key)) {
                int colon = value.indexOf(':');
                ids.add(colon < 0 ? new ResourceLocation("minecraft", value)
                        : new ResourceLocation(value.substring(0, colon), value.substring(colon + 1)));
            }
            return StringTag.valueOf(value);
        }

        private String string() {
            skipSpace();
            StringBuilder out = new StringBuilder();
            char quote = peek();
            if (quote == '"' || quote == '\'') {
                pos++;
                while (peek() != quote) {
                    if (peek() == '\\') {
                        pos++;
                    }
                    out.append(text.charAt(pos++));
                }
                pos++;
            } else {
                // Character.isLetterOrDigit admits any Unicode letter or digit, whereas the game
                // allows only ASCII letters, digits and _-.+ in an unquoted string.
                while (pos < text.length() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) {
                    out.append(text.charAt(pos++));
                }
                if (out.isEmpty()) {
                    throw new IllegalArgumentException("SNBT: a value was expected at " + pos);
                }
            }
            return out.toString();
        }

        private boolean next(char expected) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == expected) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!next(expected)) {
                throw new IllegalArgumentException("SNBT: '" + expected + "' was expected at " + pos);
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("SNBT: the text ends too early");
            }
            return text.charAt(pos);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
