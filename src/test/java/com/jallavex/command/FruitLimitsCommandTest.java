/*
 * Drives the fruitlimits command tree on a TestServer in two ways. Console lines are compared word
 * for word with the printed text. The run helper builds a CommandSourceStack at a chosen
 * permission level, collects its Component messages and returns the command's integer result. Set
 * commands are checked against what they write to serverconfig/jallavex-server.toml and what
 * ClientCapsCache then holds. Permissions are tested by running lines as Bob, who joined without
 * op, and by calling run at levels 1 and 2.
 */
package com.jallavex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.jallavex.TestServer;
import com.jallavex.data.FruitUsersData;
import com.jallavex.limits.ClientCapsCache;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FruitLimitsCommandTest {
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");

    @TempDir
    Path world;

    /** Runs a command at a permission level, its messages going to out, and returns its result. */
    private static int run(TestServer running, int level, String command, List<Component> out) {
        // The source has the server but a null entity, and it carries the given level. Messages
        // land in out in the order they are sent. The dispatcher's return value comes back
        // unchanged, and it is 0 when the command refuses, as the ban, unban and release checks
        // show.
        CommandSourceStack stack = new CommandSourceStack(out::add, level, "Test", running.server, null);
        return running.server.m_129892_().m_230957_(stack, command);
    }

    private String config() throws Exception {
        // The server writes its config inside the world folder, so each test reads back the file
        // its own commands saved.
        return Files.readString(world.resolve("serverconfig/jallavex-server.toml"));
    }

    /** Alice (the local client, op) and Bob have each eaten a Gomu Gomu no Mi. */
    private TestServer twoGomuUsers() throws Exception {
        // Both players eat gomu and 20 ticks pass, giving 2/2 at the default limit of 2; only
        // Alice joins as op.
        TestServer running = TestServer.start(world);
        running.run("join Alice op", "join Bob", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice",
                "give Bob mineminenomi:gomu_gomu_no_mi", "use Bob", "tick 20");
        return running;
    }

    @Test
    void listShowsTheDefaultThenEachUsedOrLimitedFruitInColour() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            // A fresh world prints only the default line and the notice that no fruit has users.
            assertEquals("Default limit: 2 users per fruit\nNo Devil Fruit has users yet.\n", running.run("fruitlimits"));
            // Gura gets a limit but no users, Carol's mera has a user but no limit of its own, and
            // gomu is lowered to 1 after two players ate it. That gives three fruit rows.
            running.run("join Alice op", "join Bob", "join Carol", "fruitlimits set gura_gura_no_mi 5",
                    "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice", "give Bob mineminenomi:gomu_gomu_no_mi", "use Bob",
                    "give Carol mineminenomi:mera_mera_no_mi", "use Carol", "tick 20", "fruitlimits set gomu_gomu_no_mi 1");
            List<Component> out = new ArrayList<>();
            // The result is 3 while out holds 4 messages, because the gold default line comes
            // before the three rows, which appear here as gomu, gura, mera.
            assertEquals(3, run(running, 0, "fruitlimits list", out));
            assertEquals(4, out.size());
            assertTrue(out.get(0).toString().contains("literal{Default limit: 2 users per fruit}[style={color=gold}]"));
            // Colour follows fullness: 2 users over a limit of 1 is red and full, 0 of 5 is green,
            // and 1 of 2 is yellow. Open slots are the limit minus the users, 5 and 1 here.
            assertEquals("Gomu Gomu no Mi: 2/1 users (full)", out.get(1).getString(), "a limit below the count is full");
            assertTrue(out.get(1).toString().contains("literal{: 2/1 users (full)}[style={color=red}]"));
            assertEquals("Gura Gura no Mi: 0/5 users (5 slots open)", out.get(2).getString());
            assertTrue(out.get(2).toString().contains("[style={color=green}]"));
            assertEquals("Mera Mera no Mi: 1/2 users (1 slot open)", out.get(3).getString());
            assertTrue(out.get(3).toString().contains("[style={color=yellow}]"));
        }
    }

    @Test
    void checkShowsOneFruitByBareOrFullIdAndRejectsOthers() throws Exception {
        try (TestServer running = twoGomuUsers()) {
            // Check accepts a bare path, which resolves in the mineminenomi namespace, or a full
            // id. An unknown id and a registered item that isn't a fruit both produce the same
            // Unknown line.
            assertEquals("Gomu Gomu no Mi: 2/2 users (full)\nMera Mera no Mi: 0/2 users (2 slots open)\n",
                    running.run("fruitlimits check gomu_gomu_no_mi", "fruitlimits check mineminenomi:mera_mera_no_mi"));
            assertTrue(running.run("fruitlimits check mineminenomi:foo").startsWith("Unknown Devil Fruit: mineminenomi:foo\n"));
            assertTrue(running.run("fruitlimits check minecraft:iron_sword").startsWith("Unknown Devil Fruit: minecraft:iron_sword\n"));
        }
    }

    @Test
    void usersListsSortedNamesAndMarksTheInactive() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            // Limit 3 leaves room for all three eaters. They join in reverse order, so the sorted
            // name row shows that sorting took place.
            running.run("fruitlimits set gomu_gomu_no_mi 3");
            for (String name : List.of("Carol", "Bob", "Alice")) {
                running.run("join " + name, "give " + name + " mineminenomi:gomu_gomu_no_mi", "use " + name);
            }
            running.run("leave Carol");
            // Carol's lastSeen is set to 0 after she leaves, and the 20 ticks let the server count
            // again, so she shows as inactive.
            FruitUsersData.get(running.server).users().values().stream()
                    .filter(record -> record.name.equals("Carol")).forEach(record -> record.lastSeen = 0);
            running.run("tick 20");
            List<Component> out = new ArrayList<>();
            assertEquals(3, run(running, 2, "fruitlimits users gomu_gomu_no_mi", out));
            // The header counts only active users, 2 of the limit of 3, while the name row still
            // lists all three sorted and marks Carol.
            assertEquals("Gomu Gomu no Mi: 2/3 users (1 slot open)", out.get(0).getString(), "the inactive don't count");
            assertEquals("  Alice, Bob, Carol (inactive)", out.get(1).getString());
            // A fruit with no users still prints its header, followed by the No users line.
            assertEquals("Mera Mera no Mi: 0/2 users (2 slots open)\n  No users\n", running.run("fruitlimits users mera_mera_no_mi"));
        }
    }

    @Test
    void setAndUnsetSaveTheFruitLimitAndUpdateClients() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice op");
            // Set writes an id=limit entry to fruitLimits in the config and updates the cache at
            // once, with no tick in between.
            assertEquals("Gomu Gomu no Mi limit set to 5\n", running.run("fruitlimits set gomu_gomu_no_mi 5"));
            assertTrue(config().contains("fruitLimits = [\"mineminenomi:gomu_gomu_no_mi=5\"]"));
            assertEquals(5, ClientCapsCache.limit(GOMU));
            // The limit argument accepts 1 to 1000, so the integer parser rejects 0 and 1001
            // before the command body runs.
            assertTrue(running.run("fruitlimits set gomu_gomu_no_mi 0").startsWith("Integer must not be less than 1, found 0\n"));
            assertTrue(running.run("fruitlimits set gomu_gomu_no_mi 1001").startsWith("Integer must not be more than 1000, found 1001\n"));
            // Unset empties the saved list, and the cache falls back to the default of 2.
            assertEquals("Gomu Gomu no Mi now uses the default limit (2)\n", running.run("fruitlimits unset gomu_gomu_no_mi"));
            assertTrue(config().contains("fruitLimits = []"));
            assertEquals(2, ClientCapsCache.limit(GOMU));
        }
    }

    @Test
    void defaultSavesTheDefaultLimitAndUpdatesClients() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice op");
            // The new default also changes the cache value for a fruit without its own limit, so
            // gomu reads 4.
            assertEquals("Default Devil Fruit limit set to 4\n", running.run("fruitlimits default 4"));
            assertTrue(config().contains("defaultLimit = 4"));
            assertEquals(4, ClientCapsCache.limit(GOMU));
        }
    }

    @Test
    void banStripsEatersAndInventoriesAtOnceAndUnbanUndoesIt() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            // Alice eats her gomu but Bob only carries his, so the ban has to reach both an eater
            // and an inventory.
            running.run("join Alice op", "join Bob", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice",
                    "give Bob mineminenomi:gomu_gomu_no_mi");
            assertEquals("No Devil Fruit is banned.\n", running.run("fruitlimits bans"));
            // The ban acts at once: Alice loses the power, Bob's item crumbles, and the summary
            // line is printed last.
            String said = running.run("fruitlimits ban gomu_gomu_no_mi");
            assertTrue(said.contains("[to Alice] The Gomu Gomu no Mi is banned on this server: its power has left you."));
            assertTrue(said.contains("[to Bob] The Gomu Gomu no Mi is banned on this server and crumbles away."));
            assertTrue(said.endsWith("Gomu Gomu no Mi is banned: it can't be eaten, never appears, and everyone who ate it has lost it.\n"));
            assertTrue(config().contains("bannedFruits = [\"mineminenomi:gomu_gomu_no_mi\"]"));
            List<Component> out = new ArrayList<>();
            // Banning a fruit that is already banned returns 0 and only reports it; the full id
            // works here as well as the bare one.
            assertEquals(0, run(running, 2, "fruitlimits ban mineminenomi:gomu_gomu_no_mi", out));
            assertEquals("Gomu Gomu no Mi is already banned.", out.get(0).getString());
            assertEquals("Banned Devil Fruits:\n - Gomu Gomu no Mi (mineminenomi:gomu_gomu_no_mi)\n", running.run("fruitlimits bans"));
            assertEquals("Gomu Gomu no Mi is no longer banned: it can appear and be eaten again.\n",
                    running.run("fruitlimits unban gomu_gomu_no_mi"));
            assertTrue(config().contains("bannedFruits = []"));
            // out still holds the earlier refusal, so the unban refusal is at index 1.
            assertEquals(0, run(running, 2, "fruitlimits unban gomu_gomu_no_mi", out));
            assertEquals("Gomu Gomu no Mi isn't banned.", out.get(1).getString());
        }
    }

    @Test
    void awakeningCommandsWorkWithoutAwakenPath() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            // The awakenpath mod is not loaded here, yet the awakening settings can still be read
            // and saved.
            assertEquals("Awakenings: 0 in all, default limit 1 per fruit\nNobody has awakened a fruit yet.\n",
                    running.run("fruitlimits awakening"));
            // A per-fruit limit of 0 means the fruit can't be awakened, and total 5 caps awakened
            // players across the server; total 0 later removes that cap.
            assertEquals("Gomu Gomu no Mi can no longer be awakened\nMera Mera no Mi awakening limit set to 3\n"
                    + "Default awakening limit set to 2\nAt most 5 awakened players in all\n",
                    running.run("fruitlimits awakening set gomu_gomu_no_mi 0", "fruitlimits awakening set mera_mera_no_mi 3",
                            "fruitlimits awakening default 2", "fruitlimits awakening total 5"));
            // Once a total is set the header reads 0/5, and only fruits with their own limit get a
            // row.
            assertEquals("Awakenings: 0/5 in all, default limit 2 per fruit\nGomu Gomu no Mi: 0/0\nMera Mera no Mi: 0/3\n",
                    running.run("fruitlimits awakening"));
            assertEquals("Mera Mera no Mi awakenings now use the default limit (2)\nNo limit on awakened players in all\n",
                    running.run("fruitlimits awakening unset mera_mera_no_mi", "fruitlimits awakening total 0"));
            // Cutting the text at the [awakening] header stops the top-level fruitLimits and
            // defaultLimit entries from matching.
            String awakening = config().substring(config().indexOf("[awakening]"));
            assertTrue(awakening.contains("fruitLimits = [\"mineminenomi:gomu_gomu_no_mi=0\"]"));
            assertTrue(awakening.contains("defaultLimit = 2"));
            assertTrue(awakening.contains("totalLimit = 0"));
        }
    }

    @Test
    void releaseFreesTheRecordedCopyByNameInAnyCase() throws Exception {
        try (TestServer running = twoGomuUsers()) {
            running.run("leave Bob");
            // Bob is offline and the name matches in any case, so typing bob frees Bob's copy, and
            // the reply echoes the name as typed.
            assertEquals("Released bob's copy of Gomu Gomu no Mi. If they are online and still hold it, it counts again.\n",
                    running.run("fruitlimits release gomu_gomu_no_mi bob"));
            // One copy is freed, so check reads 1/2 and the cache count drops to 1 as well.
            assertEquals("Gomu Gomu no Mi: 1/2 users (1 slot open)\n", running.run("fruitlimits check gomu_gomu_no_mi"));
            assertEquals(1, ClientCapsCache.count(GOMU));
            List<Component> out = new ArrayList<>();
            // Releasing the same copy again returns 0, and Alice never ate mera, so that release
            // is refused too.
            assertEquals(0, run(running, 2, "fruitlimits release gomu_gomu_no_mi Bob", out));
            assertEquals("Bob isn't recorded as a user of Gomu Gomu no Mi", out.get(0).getString());
            assertEquals("Alice isn't recorded as a user of Mera Mera no Mi\n", running.run("fruitlimits release mera_mera_no_mi Alice"));
        }
    }

    @Test
    void playersBelowLevelTwoMayOnlyListCheckAndBans() throws Exception {
        try (TestServer running = twoGomuUsers()) {
            // Each of these subcommands needs op, and Bob gets the parser's Incorrect argument
            // message rather than a permission message.
            for (String command : List.of("users gomu", "set gomu 1", "unset gomu", "default 1", "ban gomu", "unban gomu",
                    "release gomu Alice", "releaseweapon 0", "awakening")) {
                assertTrue(running.run("as Bob fruitlimits " + command).startsWith("[to Bob] Incorrect argument for command\n"), command);
            }
            // List, check and bans work for Bob and print to him, and each line is prefixed with
            // [to Bob].
            assertEquals("[to Bob] Default limit: 2 users per fruit\n[to Bob] Gomu Gomu no Mi: 2/2 users (full)\n"
                    + "[to Bob] Gomu Gomu no Mi: 2/2 users (full)\n[to Bob] No Devil Fruit is banned.\n",
                    running.run("as Bob fruitlimits list", "as Bob fruitlimits check gomu_gomu_no_mi", "as Bob fruitlimits bans"));
            // Users needs level 2: at level 1 it returns 0, and at level 2 it returns 2.
            assertEquals(0, run(running, 1, "fruitlimits users gomu_gomu_no_mi", new ArrayList<>()));
            assertEquals(2, run(running, 2, "fruitlimits users gomu_gomu_no_mi", new ArrayList<>()));
        }
    }

    @Test
    void suggestionsOfferFruitsTheirUsersAndBannedFruits() throws Exception {
        try (TestServer running = twoGomuUsers()) {
            // A bare prefix is completed to the full fruit id. Release suggests the users recorded
            // for the chosen fruit, and none for mera. Unban offers only banned fruits.
            assertEquals("Suggestions: mineminenomi:gomu_gomu_no_mi\n", running.run("suggest fruitlimits check gomu"));
            assertEquals("Suggestions: Alice, Bob\n", running.run("suggest fruitlimits release gomu_gomu_no_mi "));
            assertEquals("No suggestions\n", running.run("suggest fruitlimits release mera_mera_no_mi "));
            running.run("fruitlimits ban mera_mera_no_mi");
            assertEquals("Suggestions: mineminenomi:mera_mera_no_mi\n", running.run("suggest fruitlimits unban "));
        }
    }
}
