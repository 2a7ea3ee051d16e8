/*
 * Tests how FruitUsersData tracks infused weapons with the infusion and awakenpath mods loaded. It
 * covers where a weapon is counted as being, refusing to infuse a capped fruit, freeing weapons
 * that go missing or sit unused, the one-weapon-per-owner rule, and a one-time owner migration.
 * infuse repeats the same drop sequence each time. found clears the weapon records before running
 * its lines, so each check shows only what the server finds again by itself.
 */
package com.jallavex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.jallavex.TestServer;
import com.jallavex.data.FruitUsersData;

import net.blitz.infusion.infusion.InfusionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfusionCompatTest {
    private static final ResourceLocation ZOU = new ResourceLocation("mineminenomi", "zou_zou_no_mi");

    @TempDir
    Path world;

    /**
     * Drops a sword and then a fruit at the player's spot and ticks 2, enough for the infusion in
     * these tests. It returns the printed output so callers can count warnings.
     */
    static String infuse(TestServer running, String player, String fruit) {
        return running.run("give " + player + " minecraft:iron_sword", "use " + player, "drop " + player,
                "give " + player + " mineminenomi:" + fruit, "drop " + player, "tick 2");
    }

    private static Map<UUID, FruitUsersData.WeaponRecord> weapons(TestServer running) {
        return FruitUsersData.get(running.server).weapons();
    }

    /** Forgets the weapon records, runs the lines and a second, and lists the Zou Zou no Mi users found again. */
    private static String found(TestServer running, String... lines) {
        // Because the records are cleared first, a row in the result can only come from the server
        // finding the weapon during the 20 ticks.
        weapons(running).clear();
        running.run(lines);
        return running.run("tick 20", "fruitlimits users zou_zou_no_mi");
    }

    @Test
    void infusedWeaponsCountWhereverTheyAre() throws Exception {
        String row;
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op");
            infuse(running, "Alice", "zou_zou_no_mi");
            // row holds the weapon's eight-character id prefix, which every later check matches.
            row = "infused weapon #" + weapons(running).keySet().iterator().next().toString().substring(0, 8);
            assertTrue(found(running, "tick 40").contains(row + " (with Alice)"));
            assertTrue(found(running, "hold Alice").contains(row + " (with Alice)"), "on the cursor");
            assertTrue(found(running, "hold Alice", "summon Alice").contains(row + " (with Alice)"), "summoned");
            // The weapon is followed through the ender chest, a chest, and a shulker box that is
            // broken so it drops with the weapon inside. It then goes back into a chest, and each
            // place is reported in its own words.
            assertTrue(found(running, "summon Alice", "store Alice ender").contains(row + " (in Alice's ender chest)"));
            assertTrue(found(running, "take Alice ender", "setblock 2 64 2 minecraft:chest", "store Alice 2 64 2")
                    .contains(row + " (in a container at 2 64 2)"));
            assertTrue(found(running, "take Alice 2 64 2", "setblock 3 64 2 minecraft:shulker_box", "store Alice 3 64 2",
                    "setblock 3 64 2 minecraft:air destroy").contains(row + " (on the ground at 3 64 2)"), "nested, on the ground");
            assertTrue(found(running, "tp Alice 3 64 2", "tick 40", "store Alice 2 64 2")
                    .contains(row + " (in a container at 2 64 2)"), "nested in a container");
            running.run("take Alice 2 64 2", "tick 20", "leave Alice");
            // After Alice leaves holding the weapon, the row still reads with Alice. The map is
            // cleared before close, and the second server still lists the weapon with Alice.
            assertTrue(running.run("tick 20", "fruitlimits users zou_zou_no_mi").contains(row + " (with Alice)"));
            weapons(running).clear();
        }
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            assertTrue(running.run("fruitlimits users zou_zou_no_mi").contains(row + " (with Alice)"), "read from the file");
        }
    }

    @Test
    void aCappedFruitIsNotInfusedAndAFinishedOrWipedInfusionIsRecorded() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op", "join Bob", "tp Bob 10 64 10", "fruitlimits set zou_zou_no_mi 1",
                    "give Bob mineminenomi:zou_zou_no_mi", "use Bob", "tick 20");
            // With zou limited to 1 and Bob's eaten copy, Alice's infusion is refused. The 5 extra
            // ticks show that the warning is not repeated.
            String said = infuse(running, "Alice", "zou_zou_no_mi") + running.run("tick 5");
            assertEquals(2, said.split("\\[to Alice] The Zou Zou no Mi already has too many users. It can't be sealed into a"
                    + " weapon until a user loses it.").length, "warned once: " + said);
            assertTrue(weapons(running).isEmpty());

            // Raising the limit to 2 lets the sword and fruit still on the ground infuse within 2
            // ticks, and the record belongs to Alice.
            running.run("fruitlimits set zou_zou_no_mi 2", "tick 2");
            assertEquals(running.player("Alice").m_20148_(), weapons(running).values().iterator().next().belongsTo);
            running.run("tick 40");
            // Removing the fruit from the stack at Alice's m_36056_ drops the record at once, with
            // no tick run.
            InfusionData.removeFruit(running.player("Alice").m_150109_().m_36056_());
            assertTrue(weapons(running).isEmpty(), "a wiped infusion drops its record");
        }
    }

    @Test
    void missingWeaponsAreFreedAfterTheGraceAndUnusedOnesCrumble() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            Path config = world.resolve("serverconfig/jallavex-server.toml");
            // The grace and unused-days settings are rewritten to 5 seconds and 2 days while the
            // server runs, and the later assertions rely on the new values.
            Files.writeString(config, Files.readString(config).replace("missingWeaponGraceSeconds = 30",
                    "missingWeaponGraceSeconds = 5").replace("deleteUnusedWeaponsAfterDays = 3", "deleteUnusedWeaponsAfterDays = 2"));
            running.run("join Alice op", "join Bob", "tp Bob 10 64 10", "tick");
            infuse(running, "Alice", "zou_zou_no_mi");
            running.run("tp Alice 30 64 30");
            infuse(running, "Bob", "uma_uma_no_mi");
            running.run("tp Bob 40 64 40");
            UUID zou = null;
            // For the zou weapon, the entity found under the record's owner id is removed so the
            // weapon goes missing. The uma weapon gets lastUsed 50 hours back, past the 48 hours
            // of 2 days.
            for (Map.Entry<UUID, FruitUsersData.WeaponRecord> weapon : weapons(running).entrySet()) {
                if (weapon.getValue().fruit.equals(ZOU)) {
                    zou = weapon.getKey();
                    running.server.m_129783_().m_8791_(weapon.getValue().owner).m_146870_();
                } else {
                    weapon.getValue().lastUsed = System.currentTimeMillis() - 50 * 3600_000L;
                }
            }
            // One round of ticks frees the unused uma weapon and makes it crumble where Bob left
            // it.
            String said = running.run("tick 20");
            assertTrue(said.contains("(mineminenomi:uma_uma_no_mi) was not used for 2 days; its copy is free and it will crumble."));
            assertTrue(said.contains("Expired infused weapon (mineminenomi:uma_uma_no_mi) crumbled on the ground at 10 64 10."));

            FruitUsersData.WeaponRecord missing = weapons(running).get(zou);
            // lastSeen goes back a minute and missingSince 3 seconds, which is under the 5-second
            // grace, so the record stays. Another 3 seconds makes 6 and frees the copy.
            missing.lastSeen -= 60_000;
            missing.missingSince -= 3000;
            running.run("tick 20");
            assertTrue(weapons(running).containsKey(zou), "kept within the grace");
            missing.missingSince -= 3000;
            assertTrue(running.run("tick 20").contains("Infused weapon #" + zou.toString().substring(0, 8)
                    + " (mineminenomi:zou_zou_no_mi) is gone from on the ground at 0 64 0; its copy is free again."));
            assertTrue(running.run("fruitlimits check zou_zou_no_mi").contains("0/2 users"));
        }
    }

    @Test
    void eachPlayerOwnsOneWeapon() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op", "join Bob", "tp Bob 90 64 90");
            infuse(running, "Alice", "zou_zou_no_mi");
            running.run("tp Alice 30 64 30");
            // A second infusion by Alice revokes her first weapon, so zou is free again.
            assertTrue(infuse(running, "Alice", "uma_uma_no_mi").contains("[to Alice] You can own only one Devil Fruit weapon."
                    + " Your old one (Zou Zou no Mi, on the ground at 0 64 0) turns back into a plain weapon, and its fruit is free again."));
            assertTrue(running.run("fruitlimits check zou_zou_no_mi").contains("0/2 users"));

            // Bob walking over Alice's uma sword takes ownership. After he stores it and Alice
            // infuses kame, picking that one up turns it plain, because he already owns a weapon.
            String said = running.run("tp Alice 50 64 50", "tp Bob 30 64 30", "tick 60");
            assertTrue(said.contains("[to Bob] The Iron Sword is yours now."), said);
            running.run("store Bob ender");
            infuse(running, "Alice", "kame_kame_no_mi");
            said = running.run("tp Alice 70 64 70", "tp Bob 50 64 50", "tick 60");
            assertTrue(said.contains("[to Bob] Iron Sword turned back into a plain weapon: you already own a Devil Fruit"
                    + " weapon, and a player can own only one. Its fruit is free again."), said);
            assertTrue(running.run("fruitlimits check kame_kame_no_mi").contains("0/2 users"));
        }
    }

    @Test
    void theOwnerMigrationRunsOnceAtStart() throws Exception {
        // Two records share one owner, and older's lastUsed is a minute earlier. The migration
        // keeps newer and moves older to revokedWeapons.
        UUID older = UUID.randomUUID();
        UUID newer = UUID.randomUUID();
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            UUID owner = UUID.randomUUID();
            for (UUID id : new UUID[]{older, newer}) {
                FruitUsersData.WeaponRecord record = new FruitUsersData.WeaponRecord(ZOU, "lost");
                record.belongsTo = owner;
                record.lastUsed -= id == older ? 60_000 : 0;
                weapons(running).put(id, record);
            }
            FruitUsersData.saveNow(running.server);
        }
        File file = world.resolve("data/jallavex_users.dat").toFile();
        CompoundTag saved = NbtIo.m_128937_(file);
        // The saved flag is reset on disk between runs so the next start migrates again; the third
        // start finds the flag set and prints nothing.
        saved.m_128469_("data").m_128379_("OwnersMigrated", false);
        NbtIo.m_128944_(saved, file);
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            assertTrue(running.said().contains(
                    "One infused weapon each: 1 owners found, 1 extra weapons turn back into plain weapons."));
            assertEquals(Set.of(newer), weapons(running).keySet());
            assertTrue(FruitUsersData.get(running.server).revokedWeapons().containsKey(older));
        }
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            assertFalse(running.said().contains("One infused weapon each"), "the migration ran once");
        }
    }
}
