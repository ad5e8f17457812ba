/*
 * Drives the built plug-in through a Console for each test. Each test types console lines, or
 * player lines that start with @ and a name, then checks only the text printed by that line, or
 * the files written to the plug-in's folder. Every test gets an empty temporary folder, and the
 * server starts only inside the test, so a test can write settings.yml or currencies.yml before
 * the start. Tests that need a restart call stop and start on the same Console, which keeps the
 * folder and with it the saved data.
 */
package net.beltaza.currencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, each through the stand-in server's console. */
class JobsTest {

    /**
     * A new empty folder for each test, so no test sees the files or balances that another test
     * wrote.
     */
    @TempDir
    File dir;
    Console c;

    /**
     * Only builds the Console and leaves the start to each test, so the top and command tests can
     * write their files before the server reads them.
     */
    @BeforeEach
    void create() {
        c = new Console(dir);
    }

    @AfterEach
    void stop() {
        // The null check covers a test that failed before its start. Console.stop does nothing
        // once the server is no longer running, so a test that already stopped is handled too.
        if (c.server != null) c.stop();
    }

    @Test
    void startWritesTheFilesAndNamesTheCurrencies() {
        c.start();
        // The folder starts empty, so all three files must have been created by the first start.
        assertTrue(c.file("settings.yml").isFile() && c.file("currencies.yml").isFile()
                && c.file("menu-shop.yml").isFile());
        // Zero accounts, because no player has joined yet in this fresh folder.
        assertTrue(c.all().contains("[SKCurrencies] Currencies: coins, gems - 0 account(s)."), c.all());
        assertTrue(c.all().contains("PlaceholderAPI hooked"), c.all());
    }

    @Test
    void stopSavesAndTheNextStartReadsBack() throws Exception {
        c.start();
        c.run("join Alice");
        // A new player holds 100 coins, as the list test expects, so this give of 50 leaves the
        // 150 that is read back after the restart.
        c.run("coins give Alice 50");
        c.run("quit Alice");
        // Stop itself must write data.yml, since the file is checked before any new start.
        c.stop();
        assertTrue(c.read("data.yml").contains("Alice"));
        // The same folder, so this start loads the one saved account.
        c.start();
        assertTrue(c.all().contains("coins, gems - 1 account(s)."));
        // Offline, and found by the stored name.
        assertTrue(c.run("coins bal Alice").contains("[console] [Currencies] Alice's Coins: $150.00"));
    }

    @Test
    void listShowsEachCurrencyWithTheViewersBalance() {
        c.start();
        c.run("join Alice");
        String player = c.run("@Alice currencies");
        assertTrue(player.contains("[Alice] [Currencies] Currencies (2):"), player);
        assertTrue(player.contains("- Coins: $100.00 (/coins)") && player.contains("- Gems: 0 gems (/gems)"), player);
        // The console has no balance of its own, so its list shows a dash instead of an amount.
        assertTrue(c.run("currencies list").contains("[console] [Currencies] - Coins: - (/coins)"));
        assertTrue(c.run("currencies dollars").contains("No currency 'dollars'. Known: coins, gems"));
    }

    @Test
    void balanceOwnOthersAndUnknown() {
        c.start();
        c.run("join Alice");
        c.run("join Bob op");
        assertTrue(c.run("@Alice coins").contains("[Alice] [Currencies] Your Coins: $100.00"));
        assertTrue(c.run("@Alice coins bal Bob").contains("You may not do that."));
        assertTrue(c.run("@Bob gems Alice").contains("[Bob] [Currencies] Alice's Gems: 0 gems"));
        assertTrue(c.run("@Bob coins bal Zed").contains("No player named 'Zed' is known."));
        assertTrue(c.run("coins").contains("[console] [Currencies] /coins [bal [player]]"));
    }

    @Test
    void payMovesMoneyLessTaxAndTellsBoth() {
        c.start();
        c.run("join Alice");
        c.run("join Bob");
        // 1,5k is read as 1,500, which is more than the 100 held, so nothing moves and the next
        // pay still starts from 100.
        String paid = c.run("@Alice coins pay Bob 1,5k");
        assertTrue(paid.contains("You do not have $1,500.00. You have $100.00."), paid);
        paid = c.run("@Alice coins pay Bob 10");
        // A payment of 10 arrives as 9.50 after 0.50 tax, so the receiver goes from 100 to 109.50.
        assertTrue(paid.contains("[Alice] [Currencies] You paid $10.00 to Bob; they got $9.50 after $0.50 tax."), paid);
        assertTrue(paid.contains("[Alice] sound entity.experience_orb.pickup"), paid);
        assertTrue(paid.contains("[Bob] [Currencies] Alice paid you $9.50. You now have $109.50."), paid);
        assertTrue(paid.contains("[Bob] sound entity.player.levelup"), paid);
        assertTrue(c.run("@Alice coins pay Bob 0").contains("'0' is not a valid amount."));
        assertTrue(c.run("coins pay Bob 1").contains("[console] [Currencies] Only players can do that."));
    }

    @Test
    void topRanksWithPagesAndTheAskersPlace() throws Exception {
        // One entry per page, so two ranked players give two pages, and the second page holds the
        // lower player.
        c.write("settings.yml", "top:\n  per-page: 1\n").start();
        c.run("join Alice");
        // Checked while nobody has gems yet, before any set.
        assertTrue(c.run("@Alice gems top").contains("Nobody has any Gems yet."));
        c.run("join Bob");
        c.run("gems set Alice 5");
        c.run("gems set Bob 9");
        c.run("currencies reload");
        String page = c.run("@Alice gems top 2");
        assertTrue(page.contains("Top Gems (page 2/2):") && page.contains("2. Alice: 5 gems"), page);
        assertFalse(page.contains("Bob"), page);
        assertTrue(page.contains("Your place: #2"), page);
        // The test expects a page that is not a number to show page one, which holds the leader.
        assertTrue(c.run("@Alice gems baltop two").contains("1. Bob: 9 gems"));
    }

    @Test
    void shopBuysRunsTheCommandsAndRedraws() {
        c.start();
        c.run("join Alice");
        // The -s flag gives without the usual message. The 40 gems cover the 10 for the diamond
        // and the title bought later.
        c.run("gems give Alice 40 -s");
        String menu = c.run("@Alice gems shop");
        assertTrue(menu.contains("[Alice] menu opened: Gem shop (27 slots)"), menu);
        assertTrue(menu.contains("slot 11: DIAMOND \"A diamond\"") && menu.contains("Price: 10 gems | Click to buy"), menu);
        assertTrue(menu.contains("Not available to you"), menu);
        String bought = c.run("click Alice 11");
        assertTrue(bought.contains("[Alice] receives 1 x diamond"), bought);
        assertTrue(bought.contains("You bought A diamond for 10 gems. You have 30 gems left."), bought);
        assertTrue(bought.contains("menu redrawn") && bought.contains("\"Your balance\" 30 gems"), bought);
        // After the diamond, 30 gems remain. The final balance of 5 shows that the title cost 25,
        // and that the clicks on slots 13 and 22 take nothing.
        assertTrue(c.run("click Alice 15").contains("[say] Alice is now a Collector"));
        // A second click on a title already owned is refused, so the balance stays at 5.
        assertTrue(c.run("click Alice 15").contains("You already own Collector title."));
        assertTrue(c.run("click Alice 13").contains("You may not buy VIP sword."));
        assertTrue(c.run("click Alice 22").contains("[Alice] menu closed"));
        assertTrue(c.run("@Alice gems").contains("Your Gems: 5 gems"));
        assertTrue(c.run("@Alice coins shop").contains("Coins has no shop."));
    }

    @Test
    void adminGivesTakesAndSetsForOnlineAndOfflinePlayers() {
        c.start();
        c.run("join Alice");
        assertTrue(c.run("@Alice coins give Alice 5").contains("You may not do that."));
        String given = c.run("coins give Alice 5");
        assertTrue(given.contains("[console] [Currencies] Gave $5.00 to Alice. They now have $105.00."), given);
        assertTrue(given.contains("[Alice] [Currencies] You received $5.00."), given);
        c.run("quit Alice");
        // Take is capped at the balance: asking 500 from 105 takes 105 and leaves 0. It works
        // while the player is offline.
        assertTrue(c.run("coins take Alice 500").contains("Took $105.00 from Alice. They now have $0.00."));
        assertTrue(c.run("coins remove Alice 0").contains("'0' is not a valid amount."));
        c.run("join Alice");
        // A per-currency admin permission is enough for a player to run set on gems.
        c.run("perm Alice skcurrencies.admin.gems true");
        String own = c.run("@Alice gems set Alice 7");
        assertTrue(own.contains("Set Alice's Gems to 7 gems."), own);
    }

    @Test
    void helpShowsTheUsageAndTheAdminUsageToAdmins() {
        c.start();
        c.run("join Alice");
        String player = c.run("@Alice gems whatever");
        assertTrue(player.contains("/gems [bal [player]]") && !player.contains("give|take|set"), player);
        assertTrue(c.run("gems help").contains("/gems give|take|set <player> <amount> [-s]"));
    }

    @Test
    void reloadKeepsBalancesAcrossDecimalsAndTellsOfCommandChanges() throws Exception {
        c.start();
        c.run("join Alice");
        c.run("coins set Alice 12.5");
        // The file is edited on disk, as an admin would, and only the reload below picks the
        // change up.
        c.write("currencies.yml", c.read("currencies.yml").replace("decimals: 2", "decimals: 3")
                .replace("command: coins", "command: cash"));
        assertTrue(c.run("@Alice currencies reload").contains("You may not do that."));
        String reload = c.run("currencies reload");
        assertTrue(reload.contains("Reloaded: 2 currencies (coins, gems)."), reload);
        // A changed command name takes effect only after a restart, so /coins still answers, while
        // the stored 12.5 now shows with three decimals.
        assertTrue(reload.contains("take effect after a restart: /cash, /coin, /money, /gems"), reload);
        assertTrue(c.run("@Alice coins").contains("Your Coins: $12.500"));
    }

    @Test
    void ownCommandsAreRegisteredSkippedWhenTakenAndRemovedOnStop() throws Exception {
        // Two aliases that cannot be taken: say belongs to the server, and currency is the
        // plug-in's own command.
        c.write("currencies.yml", "currencies:\n  gems:\n    aliases: [say, currency]\n").start();
        assertTrue(c.all().contains("/say (currency gems) already belongs to Minecraft or the server itself"), c.all());
        assertTrue(c.all().contains("/currency belongs to this plugin itself - skipped."), c.all());
        // The namespaced form still reaches the gems command.
        assertTrue(c.run("skcurrencies:gems").contains("/gems [bal [player]]"));
        assertTrue(c.run("say hi").contains("[say] hi"));
        c.stop();
        // After stop, neither the plain nor the namespaced command is left in the command map.
        assertNull(c.server.getCommandMap().getCommand("gems"));
        assertNull(c.server.getCommandMap().getCommand("skcurrencies:gems"));
    }

    @Test
    void tabCompletesSubCommandsNamesAndSilentFlag() {
        c.start();
        c.run("join Alice");
        // A trailing space asks for completions of the next word. A player is offered no admin
        // sub-commands.
        assertTrue(c.run("tab Alice gems ").contains("[tab] bal, top, pay, shop"));
        assertTrue(c.run("tab console gems g").contains("[tab] give"));
        // Names are completed from the online players.
        assertTrue(c.run("tab console gems give A").contains("[tab] Alice"));
        assertTrue(c.run("tab console gems give Alice 5 ").contains("[tab] -s"));
        assertTrue(c.run("tab Alice currencies ").contains("[tab] coins, gems, list"));
    }

    @Test
    void placeholdersFillBalancesAndTopPlaces() {
        c.start();
        c.run("join Alice");
        c.run("coins set Alice 1234567");
        c.run("currencies reload");
        String text = c.run("papi Alice %skcurrencies_coins% %skcurrencies_coins_short% %skcurrencies_coins_formatted%"
                + " %skcurrencies_gems_name% %skcurrencies_coins_position% %skcurrencies_coins_top_1_name%"
                + " %skcurrencies_coins_top_2_name% %skcurrencies_coins_top_2_raw% %skcurrencies_gems_bogus%");
        // Only one account exists, so the position is 1, top place 2 has the name - and the raw
        // value 0, and the unknown key stays as written.
        assertEquals("[papi] 1,234,567.00 1.23M $1,234,567.00 Gems 1 Alice - 0 %skcurrencies_gems_bogus%",
                text.lines().filter(line -> line.startsWith("[papi]")).findFirst().orElse(text));
    }

    @Test
    void joinSavesTheNameAndQuitDropsTheCooldown() throws Exception {
        c.start();
        c.run("join Alice");
        // The join alone stores the player's name, before any balance changes.
        Console.await(() -> c.read("data.yml").contains("name: Alice"));
        c.run("join Bob");
        c.run("@Alice coins pay Bob 2");
        // A second pay right after the first runs into the cooldown.
        assertTrue(c.run("@Alice coins pay Bob 2").contains("before paying again"));
        c.run("quit Alice");
        c.run("join Alice");
        // Quitting and joining again clears the cooldown, so the same pay goes through at once.
        assertTrue(c.run("@Alice coins pay Bob 2").contains("You paid $2.00 to Bob"));
    }
}
