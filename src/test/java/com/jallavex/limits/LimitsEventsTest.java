/*
 * Drives the limit events through commands on a test server. Fruits at their limit are refused to
 * new eaters but not to their holders. Joining rebuilds, saves and recounts a record and sends the
 * new caps. Returning inactive users lose a fruit others have filled, and the inactivity window
 * can be turned off. Records are saved on leave and on the tick, and caps are sent only when they
 * change. Helpers read the live records, the saved user file and the config file, which is edited
 * on disk and reloaded by one tick.
 */
package com.jallavex.limits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import com.jallavex.TestServer;
import com.jallavex.data.FruitUsersData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;

class LimitsEventsTest {
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");
    private static final ResourceLocation MERA = new ResourceLocation("mineminenomi", "mera_mera_no_mi");
    private static final ResourceLocation YAMI = new ResourceLocation("mineminenomi", "yami_yami_no_mi");
    /**
     * One day in milliseconds, used to move lastSeen back in time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path world;

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, the id an offline-mode player with that
     * name gets, so records can be looked up by name.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static IDevilFruit fruitOf(ServerPlayer player) {
        return DevilFruitCapability.get(player).orElseThrow();
    }

    /**
     * Counts the encoded channel packets sent to the player; the tests take each one as a caps
     * update.
     */
    private static long sentCaps(ServerPlayer player) {
        return player.f_8906_.sent().stream().filter(SimpleChannel.Encoded.class::isInstance).count();
    }

    private static FruitUsersData.UserRecord record(TestServer running, String name) {
        return FruitUsersData.get(running.server).users().get(id(name));
    }

    /**
     * Reads the users file straight from disk and walks down the compounds "data", then "Users",
     * then the player's UUID string, so it shows what was written rather than the live record.
     */
    private CompoundTag savedUser(String name) throws Exception {
        return NbtIo.m_128937_(world.resolve("data/jallavex_users.dat").toFile())
                .m_128469_("data").m_128469_("Users").m_128469_(id(name).toString());
    }

    /**
     * Replaces text in the config on disk and ticks once so the server reads it again; a from
     * string not in the file changes nothing.
     */
    private void setConfig(TestServer running, String from, String to) throws Exception {
        Path file = world.resolve("serverconfig/jallavex-server.toml");
        Files.writeString(file, Files.readString(file).replace(from, to));
        running.run("tick");
    }

    @Test
    void aFruitAtItsLimitIsRefusedToOthersButNotToItsHolder() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            // Alice is op so she can run the limit command; the 20 ticks let the count pick up her
            // eaten gomu.
            running.run("join Alice op", "join Bob", "fruitlimits set gomu_gomu_no_mi 1",
                    "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice", "tick 20");
            assertEquals(1, FruitLimits.count(GOMU));

            String said = running.run("give Bob mineminenomi:gomu_gomu_no_mi", "use Bob");
            assertTrue(said.contains("The world cannot hold another Gomu Gomu no Mi (1/1 users). "
                    + "It returns only when a user loses it."), said);
            assertFalse(said.contains("Bob used"), said);
            ServerPlayer bob = running.player("Bob");
            // The refused fruit stays in Bob's main hand, and the last packet sent resyncs that
            // held slot to the client.
            assertEquals("1 gomu_gomu_no_mi", bob.m_21120_(InteractionHand.MAIN_HAND).toString(), "the fruit stays in hand");
            assertEquals("set slot 0 of container -2 to 1 gomu_gomu_no_mi",
                    bob.f_8906_.sent().get(bob.f_8906_.sent().size() - 1).toString(), "the held slot is resynced");
            // Forge's post returns true when the event was cancelled, so this shows that the
            // use-item start event is blocked as well as the eat.
            assertTrue(MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(bob,
                    bob.m_21120_(InteractionHand.MAIN_HAND))), "using the item is refused too");

            // Alice already holds gomu, so another gomu is not refused even at 1/1.
            assertTrue(running.run("give Alice mineminenomi:gomu_gomu_no_mi", "use Alice").contains("Alice used"));
            // Slot 0 still holds the refused gomu, so Bob selects slot 1 before the mera is given
            // and used.
            assertTrue(running.run("select Bob 1", "give Bob mineminenomi:mera_mera_no_mi", "use Bob")
                    .contains("Bob used [Mera Mera no Mi]"));
            running.run("tick 20");
            assertEquals(1, FruitLimits.count(MERA), "the eaten free fruit counts");
        }
    }

    @Test
    void joiningTracksSavesRecountsAndSendsTheCaps() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice op", "give Alice mineminenomi:mera_mera_no_mi", "use Alice",
                    "give Alice mineminenomi:yami_yami_no_mi", "use Alice");
            fruitOf(running.player("Alice")).setAwakenedFruit(true);
            running.run("leave Alice");
            FruitUsersData.UserRecord alice = record(running, "Alice");
            // Makes the record stale: lastSeen moves back a day, both sets are emptied and the
            // saved file is deleted, so the join must rebuild and save it from the player.
            alice.lastSeen -= DAY;
            alice.fruits.clear();
            alice.awakened.clear();
            Files.delete(world.resolve("data/jallavex_users.dat"));

            running.run("join Alice");
            assertTrue(System.currentTimeMillis() - alice.lastSeen < 60_000);
            assertEquals(Set.of(MERA, YAMI), alice.fruits, "Yami power counts as Yami Yami no Mi");
            assertEquals(Set.of(MERA), alice.awakened);
            // 8 is the NBT string tag id, so this reads the first string in the saved Awakened
            // list.
            assertEquals("mineminenomi:mera_mera_no_mi", savedUser("Alice").m_128437_("Awakened", 8).m_128778_(0));
            assertEquals(1, FruitLimits.count(YAMI));
            // The client-side cache got mera at 1, so the joining player was sent the current
            // counts.
            assertEquals(1, ClientCapsCache.count(MERA), "the joining client got the new counts");
        }
    }

    @Test
    void aReturningInactiveUserLosesAFruitOthersFilledUnlessTurnedOff() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice op", "fruitlimits set gomu_gomu_no_mi 1", "fruitlimits set mera_mera_no_mi 1");
            // Bob, Carol and Dave eat gomu, mera and gura, leave, and are back-dated 8 days, past
            // the default inactivityDays of 7; the id is built as e.g. gomu_gomu_no_mi.
            for (String[] eaten : new String[][] {{"Bob", "gomu"}, {"Carol", "mera"}, {"Dave", "gura"}}) {
                running.run("join " + eaten[0], "give " + eaten[0] + " mineminenomi:" + eaten[1] + "_" + eaten[1]
                        + "_no_mi", "use " + eaten[0], "leave " + eaten[0]);
                record(running, eaten[0]).lastSeen -= 8 * DAY;
            }
            // After a tick drops the inactive users from the counts, Alice and Erin take the gomu
            // and mera slots, both capped at 1.
            running.run("tick 20", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice",
                    "join Erin", "give Erin mineminenomi:mera_mera_no_mi", "use Erin", "tick 20");
            // Gomu counts 1, only Alice, although Bob still holds it.
            assertEquals(1, FruitLimits.count(GOMU), "the inactive holder no longer counts");

            String said = running.run("join Bob");
            assertTrue(said.contains("While you were away, your Gomu Gomu no Mi slipped away and found a new user..."), said);
            assertTrue(fruitOf(running.player("Bob")).getDevilFruit().isEmpty());
            // Dave's gura has no per-fruit entry, so the default of 2 leaves room and he keeps it.
            assertFalse(running.run("join Dave").contains("slipped away"), "a fruit with room is kept");

            // With removal turned off Carol keeps mera next to Erin, giving 2 against a limit of
            // 1, and she may still eat more.
            setConfig(running, "removeFruitFromReturningInactiveUsers = true", "removeFruitFromReturningInactiveUsers = false");
            assertFalse(running.run("join Carol").contains("slipped away"));
            assertEquals(2, FruitLimits.count(MERA), "the fruit goes over its limit");
            assertTrue(running.run("give Carol mineminenomi:mera_mera_no_mi", "use Carol").contains("Carol used"),
                    "its holder is never refused");
        }
    }

    @Test
    void usersUnseenForInactivityDaysStopCountingUnlessItIsZero() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice op", "join Bob", "give Bob mineminenomi:gomu_gomu_no_mi", "use Bob",
                    "leave Bob", "tick 20");
            assertEquals(1, FruitLimits.count(GOMU), "an offline user seen lately counts");
            // Eight days back is past the default of 7, so after a tick Bob no longer counts.
            record(running, "Bob").lastSeen -= 8 * DAY;
            running.run("tick 20");
            assertEquals(0, FruitLimits.count(GOMU), "eight days away no longer counts");

            // With inactivityDays at 0 the same eight-day-old record counts again.
            setConfig(running, "inactivityDays = 7", "inactivityDays = 0");
            running.run("tick 20");
            assertEquals(1, FruitLimits.count(GOMU), "0 turns inactivity off");
        }
    }

    @Test
    void leavingAndTheTickKeepRecordsSavedAndCapsAreSentOnlyWhenChanged() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice op", "join Bob", "tick 20");
            ServerPlayer bob = running.player("Bob");
            // The baseline is taken after the join and a tick, so later differences count only
            // sends caused by Bob's eating.
            long sent = sentCaps(bob);
            running.run("give Bob mineminenomi:gomu_gomu_no_mi", "use Bob", "tick 20");
            assertEquals("mineminenomi:gomu_gomu_no_mi", savedUser("Bob").m_128437_("Fruits", 8).m_128778_(0));
            assertEquals(1, FruitLimits.count(GOMU));
            // Exactly one caps packet follows the count change.
            assertEquals(sent + 1, sentCaps(bob), "changed caps are sent");
            running.run("tick 20");
            // An idle tick with unchanged counts sends nothing more.
            assertEquals(sent + 1, sentCaps(bob), "unchanged caps are not sent again");

            running.run("give Bob mineminenomi:mera_mera_no_mi", "use Bob", "leave Bob");
            // No tick runs after the leave, so mera being on disk shows the leave itself wrote the
            // record.
            assertEquals("mineminenomi:mera_mera_no_mi", savedUser("Bob").m_128437_("Fruits", 8).m_128778_(0),
                    "leaving saves the record at once");
        }
    }
}
