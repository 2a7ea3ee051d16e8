/*
 * Checks the server config file that the mod writes and reads under the world's serverconfig
 * folder. One test starts a fresh world and looks for every key with its default value and a
 * comment line above it. The other writes a file with bad entries before start and checks that the
 * bad entries are dropped and the lookups use the rest. It also checks that the cleaned file is
 * saved and that editing the file during a run is picked up after a tick.
 */
package com.jallavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jallavex.TestServer;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitsConfigTest {
    private static final ResourceLocation GURA = new ResourceLocation("mineminenomi", "gura_gura_no_mi");
    private static final ResourceLocation MERA = new ResourceLocation("mineminenomi", "mera_mera_no_mi");
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");

    @TempDir
    Path world;

    /**
     * Path of the mod's server config, relative to the temp world so each test gets its own file.
     */
    private Path file() {
        return world.resolve("serverconfig/jallavex-server.toml");
    }

    @Test
    void theFileHoldsEveryKeyWithItsCommentAndDefault() throws Exception {
        try (TestServer ignored = TestServer.start(world)) {
            List<String> lines = Files.readAllLines(file());
            for (String entry : List.of("defaultLimit = 2", "fruitLimits = []", "inactivityDays = 7",
                    "removeFruitFromReturningInactiveUsers = true", "rerollCappedFruits = true",
                    "disableMineMineNoMiOneFruitPerWorld = true", "bannedFruits = []", "[infusion]", "enabled = true",
                    "countInfusedWeapons = true", "blockCappedInfusion = true", "autoReleaseMissingWeapons = true",
                    "missingWeaponGraceSeconds = 30", "deleteUnusedWeaponsAfterDays = 3", "maxCarriedInfusedWeapons = 1",
                    "oneInfusedWeaponPerPlayer = true", "[awakening]", "defaultLimit = 1", "totalLimit = 0")) {
                // Lines are trimmed before the lookup so indented entries under a section header
                // still match; indexOf gives the first match, so a repeated key such as
                // defaultLimit is told apart by its value.
                int at = lines.stream().map(String::trim).toList().indexOf(entry);
                // Requiring at > 0 also guarantees a line above exists for the comment check that
                // follows.
                assertTrue(at > 0, entry + " is in the file");
                assertTrue(lines.get(at - 1).trim().startsWith("#"), entry + " has its comment");
            }
        }
    }

    @Test
    void entriesWrittenToDiskAreValidatedNormalizedAndReloaded() throws Exception {
        Files.createDirectories(file().getParent());
        // Only the first two fruitLimits entries are well formed with a positive count; the other
        // four ("bad", a zero, "a=b=c", a non-number) must be dropped. defaultLimit 5000 is out of
        // range, and the awakening section holds a 0 and a negative entry.
        Files.writeString(file(), String.join("\n",
                "defaultLimit = 5000",
                "fruitLimits = [\"Gura_Gura_No_Mi=1\", \"mineminenomi:mera_mera_no_mi= 3\", \"bad\", \"mera_mera_no_mi=0\", \"a=b=c\", \"gomu=x\"]",
                "bannedFruits = [\" Gomu_Gomu_no_mi\", \"Bad Id\"]",
                "[awakening]",
                "fruitLimits = [\"gomu_gomu_no_mi=0\", \"mera_mera_no_mi=-1\"]",
                ""));
        try (TestServer running = TestServer.start(world)) {
            assertEquals(2, LimitsConfig.DEFAULT_LIMIT.get(), "an out-of-range value goes back to its default");
            // Kept entries stay exactly as written, spaces and case included, yet the lookups
            // below still resolve them: Gura_Gura_No_Mi gives 1 and the spaced "= 3" gives 3.
            assertEquals(List.of("Gura_Gura_No_Mi=1", "mineminenomi:mera_mera_no_mi= 3"), LimitsConfig.FRUIT_LIMITS.get());
            assertEquals(1, LimitsConfig.limitFor(GURA));
            assertEquals(3, LimitsConfig.limitFor(MERA));
            assertEquals(2, LimitsConfig.limitFor(GOMU), "a fruit without an entry has the default");
            // The ban entry has a leading space and mixed case and still bans gomu; a null id is
            // never banned.
            assertTrue(LimitsConfig.isBanned(GOMU));
            assertFalse(LimitsConfig.isBanned(GURA));
            assertFalse(LimitsConfig.isBanned(null));
            assertEquals(0, LimitsConfig.awakenLimitFor(GOMU), "0 is a valid awakening limit");
            // With its -1 entry dropped, mera falls back to the awakening defaultLimit of 1.
            assertEquals(1, LimitsConfig.awakenLimitFor(MERA), "a negative awakening entry is dropped");
            // normalize trims and lowercases, and adds the mineminenomi namespace only when the id
            // has none; "other:fruit" keeps its own.
            assertEquals(GURA, LimitsConfig.normalize(" Gura_Gura_No_Mi "));
            assertEquals(new ResourceLocation("other", "fruit"), LimitsConfig.normalize("other:fruit"));
            assertFalse(Files.readString(file()).contains("bad"), "the corrected file is saved");

            // The file is edited on disk during the run; one tick is enough for the new default of
            // 4 to reach both limitFor and the list command.
            Files.writeString(file(), Files.readString(file()).replace("defaultLimit = 2", "defaultLimit = 4"));
            running.run("tick");
            assertEquals(4, LimitsConfig.limitFor(GOMU), "a changed file is read again");
            assertTrue(running.run("fruitlimits list").contains("Default limit: 4 users per fruit"));
        }
    }
}
