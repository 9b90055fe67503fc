/*
 * Registers the mod's commands on the dispatcher built under stubs and runs them in process, with
 * a source whose printed lines go into a list. The tests check permission levels, the clean
 * cooldown and snapshot deltas. Each test gets a new dispatcher and list, but FuriaConfig fields
 * and FuriaDedup counts are static and carry over between tests.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.optimization.FuriaDedup;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemoryCommandsTest {
    private final List<String> lines = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    @BeforeEach
    void register() {
        MemoryCommands.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
    }

    private void run(int permissionLevel, String command) throws CommandSyntaxException {
        // The level decides which command nodes the source can reach; every line sent to the
        // source is appended to lines.
        dispatcher.execute(command, new CommandSourceStack(permissionLevel, lines::add));
    }

    @Test
    void cleanAndCleanGcNeedPermissionLevelTwo() {
        // At level 1 the clean node is not reachable, so execution fails as an unknown command
        // before anything is printed.
        assertThrows(CommandSyntaxException.class, () -> run(1, "furiamemory clean"));
        assertThrows(CommandSyntaxException.class, () -> run(1, "furiamemory clean gc"));
        assertTrue(lines.isEmpty());
    }

    @Test
    void cleanWaitsOutItsCooldownUnlessItIsZero() throws CommandSyntaxException {
        FuriaConfig.cleanCooldownSeconds = 0;
        run(2, "furiamemory clean");
        FuriaConfig.cleanCooldownSeconds = 5;
        run(2, "furiamemory clean");
        // A zero cooldown skips the wait even right after a clean.
        FuriaConfig.cleanCooldownSeconds = 0;
        run(2, "furiamemory clean gc");

        assertEquals("[FuriaMemory] Aguarde mais 5 s antes de limpar novamente.", lines.get(1));
        assertTrue(lines.get(2).contains(" GC manual solicitou "), lines.get(2));
    }

    @Test
    void snapshotSavesABaselineThenShowsTheDelta() throws CommandSyntaxException {
        run(0, "furiamemory snapshot");
        FuriaDedup.internVertexData(new int[] {7, 70, 700});
        FuriaDedup.internVertexData(new int[] {7, 70, 700});
        run(0, "furiamemory snapshot");

        assertTrue(lines.get(2).startsWith("[FuriaMemory] Snapshot-base salva."), lines.get(2));
        assertTrue(lines.get(5).endsWith(" MB; vertices +1 hits."), lines.get(5));
    }
}
