/*
 * Checks what removing an eaten fruit undoes: devil fruit abilities, equipped and passive
 * abilities, the flight flags and ability attribute modifiers. Mine Mine no Mi's one fruit per
 * world keeps its setting here, and the "was lost by" lines it prints show it was told of each
 * removal. A creative player's flight flag is left on, and a fruit held under Yami is reported
 * along with Yami once.
 */
package com.jallavex.limits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jallavex.TestServer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.api.abilities.AbilityAttributeModifier;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;

class RemoveFruitTest {
    @TempDir
    Path world;

    /**
     * Looks up the attack damage attribute and checks whether any of its modifiers is an ability
     * attribute modifier.
     */
    private static boolean hasDamageModifier(ServerPlayer player) {
        return player.m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("generic.attack_damage")))
                .m_22122_().stream().anyMatch(AbilityAttributeModifier.class::isInstance);
    }

    /**
     * Runs before each test and starts from a config file holding only this key, so the mod leaves
     * one fruit per world in place and its loss lines appear.
     */
    @BeforeEach
    void keepOneFruitPerWorld() throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/jallavex-server.toml"), "disableMineMineNoMiOneFruitPerWorld = false\n");
    }

    @Test
    void aRemovedFruitTakesItsAbilitiesFlightAndModifiersAndTellsOneFruitPerWorld() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice", "join Bob", "gamemode creative Bob", "give Alice mineminenomi:tori_tori_no_mi_phoenix",
                    "use Alice", "give Bob mineminenomi:tori_tori_no_mi_phoenix", "use Bob");
            ServerPlayer alice = running.player("Alice");
            IAbilityData abilities = AbilityCapability.get(alice).orElseThrow();
            // Before the ban, Alice has the flight flag checked here and an ability damage
            // modifier from the phoenix.
            assertTrue(alice.m_150110_().f_35935_ && hasDamageModifier(alice), "the phoenix gives flight and a modifier");

            // The ban command removes the fruit at once, with no tick needed before the loss line
            // shows.
            String said = running.run("fruitlimits ban tori_tori_no_mi_phoenix");
            assertTrue(said.contains("mineminenomi:tori_tori_no_mi_phoenix was lost by Alice: Banned"), said);
            assertTrue(abilities.getUnlockedAbilities().stream().noneMatch(AbilityCategory.DEVIL_FRUITS.isCorePartofCategory()));
            // Every predicate on passives matches, so an empty result means no passive abilities
            // are left at all.
            assertTrue(abilities.getEquippedAbilities().isEmpty() && abilities.getPassiveAbilities(ability -> true).isEmpty());
            // Both flight flags are cleared for the survival player.
            assertFalse(alice.m_150110_().f_35935_ || alice.m_150110_().f_35936_);
            assertFalse(hasDamageModifier(alice));
            // Bob ate the same fruit but is in creative, so his flight flag stays set.
            assertTrue(running.player("Bob").m_150110_().f_35936_, "a creative player keeps flying");
        }
    }

    @Test
    void removingAFruitUnderYamiTellsOneFruitPerWorldOfBoth() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            // Lee eats Ope and then Yami, so Ope sits under the Yami power.
            running.run("join Lee", "give Lee mineminenomi:ope_ope_no_mi", "use Lee", "give Lee mineminenomi:yami_yami_no_mi",
                    "use Lee");
            String said = running.run("fruitlimits ban yami_yami_no_mi", "tick 60");
            assertTrue(said.contains("mineminenomi:ope_ope_no_mi was lost by Lee: Banned"), said);
            // Split with limit -1 counts exact occurrences: Yami is reported lost once over 60
            // ticks, along with Ope, and the Yami power flag ends up false.
            assertEquals(1, said.split("mineminenomi:yami_yami_no_mi was lost by Lee: Banned", -1).length - 1, said);
            assertFalse(DevilFruitCapability.get(running.player("Lee")).orElseThrow().hasYamiPower());
        }
    }
}
