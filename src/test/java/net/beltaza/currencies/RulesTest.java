/*
 * Each test writes config files into a fresh folder, starts a Console on it, drives it with text
 * commands such as 'join Alice' or '@Alice coins pay Bob 5', and asserts on the reply, the whole
 * log or the files it rewrote; the first test needs no console and calls the static helpers
 * directly.
 */
package net.beltaza.currencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the jobs rest on. */
class RulesTest {

    /**
     * JUnit gives each test a new empty folder, so files written by one test never reach another.
     */
    @TempDir
    File dir;
    Console c;

    @AfterEach
    void stop() {
        // Teardown is skipped when no console was made or its server is still null.
        if (c != null && c.server != null) c.stop();
    }

    @Test
    void amountsAreReadWithSuffixesAndDecimalCommasAndNothingElse() {
        // With 2 decimals '1,5' is read as a decimal comma (150), but '1,000' as a thousands
        // separator (1000.00, so 100000).
        assertEquals(150, Amounts.parse("1,5", 2));
        assertEquals(100000, Amounts.parse("1,000", 2));
        assertEquals(150000, Amounts.parse("1.5k", 2));
        // Digits past the 2 decimals are cut, not rounded: 1.239 gives 123, not 124.
        assertEquals(123, Amounts.parse("1.239", 2));
        // -1 marks refused input: a minus sign, an exponent, or a value past the range at 4
        // decimals.
        assertEquals(-1, Amounts.parse("-5", 2));
        assertEquals(-1, Amounts.parse("1e3", 0));
        assertEquals(-1, Amounts.parse("999999999t", 4));
        assertEquals("1.23M", Amounts.shortForm(123456789, 2));
        assertEquals(Amounts.MAX, Amounts.plus(Amounts.MAX, 1));
        // A 1% tax on 99 is 0.99 and comes out as 0, while 2.5% of 1000 is exactly 25.
        assertEquals(0, CurrenciesPlugin.tax(99, 1));
        assertEquals(25, CurrenciesPlugin.tax(1000, 2.5));
    }

    @Test
    void missingKeysComeBackButRemovedLayoutItemsStayRemoved() throws Exception {
        c = new Console(dir);
        c.write("settings.yml", "prefix: '> '\nmessages:\n  balance: 'You: %balance%'\n");
        // Start must add missing keys such as owned without restoring other items, which the
        // absent SUNFLOWER checks.
        c.write("menu-shop.yml", "menu:\n  layout:\n    title: Shop\n    items:\n      close:\n"
                + "        slot: 22\n        material: BARRIER\n        action: close\n");
        c.start();
        assertTrue(c.read("settings.yml").contains("pay-self:"));
        assertTrue(c.read("settings.yml").contains("You: %balance%"));
        assertTrue(c.read("menu-shop.yml").contains("owned:"));
        assertFalse(c.read("menu-shop.yml").contains("SUNFLOWER"));
        c.run("join Alice");
        assertTrue(c.run("@Alice coins pay Alice 5").contains("[Alice] > You cannot pay yourself."));
    }

    @Test
    void unusableCurrenciesAndOffersAreWarnedAboutAndLeftOut() throws Exception {
        c = new Console(dir);
        // Bad_Id and every offer but ok break one rule each, and twice takes the slot ok already
        // holds.
        c.write("currencies.yml", "currencies:\n  Bad_Id: {}\n  gems:\n    shop:\n      enabled: true\n"
                + "      items:\n        noslot: {price: 1, command: say x}\n        free: {slot: 1, price: abc, command: say x}\n"
                + "        empty: {slot: 2, price: 1}\n        ok: {slot: 2, price: 1, command: say x}\n"
                + "        twice: {slot: 2, price: 1, command: say y}\n");
        c.start();
        String log = c.all();
        assertTrue(log.contains("'Bad_Id' is not a usable id"), log);
        assertTrue(log.contains("noslot has no slot - left out."), log);
        assertTrue(log.contains("free: price 'abc' is not a number"), log);
        assertTrue(log.contains("empty has no commands"), log);
        assertTrue(log.contains("twice sits on slot 2 like ok"), log);
        assertTrue(log.contains("Currencies: gems - 0 account(s)."), log);
    }

    @Test
    void payRefusesEachBrokenRule() throws Exception {
        c = new Console(dir);
        // With require-online set, a known player who has quit cannot be paid.
        c.write("settings.yml", "pay:\n  require-online: true\n");
        c.start();
        c.run("join Alice");
        c.run("join Bob");
        c.run("quit Bob");
        assertTrue(c.run("@Alice coins pay Bob 5").contains("Bob is not online."));
        c.run("join Bob");
        assertTrue(c.run("@Alice coins pay Bob 0.5").contains("The least you can pay is $1.00."));
        assertTrue(c.run("@Alice coins pay Bob 20k").contains("The most you can pay is $10,000.00."));
        assertTrue(c.run("@Alice coins pay Zed 5").contains("No player named 'Zed' is known."));
        assertTrue(c.run("@Alice coins pay Bob").contains("/coins pay <player> <amount>"));
        // Alice has no gems, so the refusal must bring both the message and the villager sound.
        String broke = c.run("@Alice gems pay Bob 5");
        assertTrue(broke.contains("You do not have 5 gems. You have 0 gems."), broke);
        assertTrue(broke.contains("[Alice] sound entity.villager.no"), broke);
        c.run("@Alice coins pay Bob 5");
        // A second payment straight after the first hits the 3 second wait.
        assertTrue(c.run("@Alice coins pay Bob 5").contains("Wait 3s before paying again."));
        assertTrue(c.run("@Bob coins").contains("$104.75"));
        // The replace only matches this exact text and indentation in the written currencies.yml;
        // otherwise nothing changes and the last check fails.
        c.write("currencies.yml", c.read("currencies.yml").replace("pay:\n      enabled: true", "pay:\n      enabled: false"));
        c.run("currencies reload");
        assertTrue(c.run("@Bob coins pay Alice 5").contains("Coins cannot be paid."));
    }

    @Test
    void shopRefundsAnUnknownCommandAndRefusesWhatCannotBeBought() throws Exception {
        c = new Console(dir);
        c.write("currencies.yml", "currencies:\n  gems:\n    shop:\n      enabled: true\n      items:\n"
                + "        broken: {slot: 0, name: Broken, price: 5, command: '/fly %player%'}\n"
                + "        dear: {slot: 1, name: Dear, price: 500, command: 'say hi'}\n");
        c.start();
        c.run("join Alice");
        c.run("gems give Alice 5");
        c.run("@Alice gems shop");
        // Alice holds 5 of the 500, so 495 are missing.
        assertTrue(c.run("click Alice 1").contains("You need 495  more for Dear."));
        String failed = c.run("click Alice 0");
        // The leading slash is dropped and %player% filled in before the command runs.
        assertTrue(failed.contains("'fly Alice' is not a command this server knows"), failed);
        assertTrue(failed.contains("Buying Broken failed - your gems were refunded."), failed);
        assertTrue(failed.contains("[Alice] menu redrawn"), failed);
        assertTrue(failed.contains("\"Your balance\" 5 "), failed);
        assertTrue(c.run("@Alice gems").contains("Your gems: 5 "));
        assertTrue(c.run("gems shop").contains("Only players can do that."));
    }

    @Test
    void aFailedWriteIsFollowedByAFullOne() throws Exception {
        c = new Console(dir);
        // A folder where the data file should be makes every write fail.
        c.file("data.yml").mkdirs();
        c.start();
        c.run("join Alice");
        Console.await(() -> c.all().contains("Could not save balances"));
        // Removing the folder lets writes succeed again.
        c.file("data.yml").delete();
        c.run("join Bob");
        // Alice joined only while writes failed, so finding her too shows the next save wrote all
        // data, not just Bob's.
        Console.await(() -> c.read("data.yml").contains("Bob"));
        assertTrue(c.read("data.yml").contains("Alice"));
    }
}
