/*
 * Drives the commands of the main list, screen 16: settings with the lock minutes, idle auto-lock,
 * help, about, info and exit. The tests check the texts shown, fields of the running MobileSafe
 * and the bytes of settings.dat. lastActivityTime is static, so idle time is set by backdating it
 * rather than by waiting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 14 to 19: settings, auto-lock, help, about, info, exit. */
public class MenuTest extends PhoneTest {
    /**
     * Opens settings from the main list, enters the minutes and saves, ending back on screen 16.
     */
    void setLockMinutes(String minutes) throws Exception {
        command("Settings");
        waitFor(17);
        type(minutes);
        command("OK");
        waitFor(16);
    }

    @Test
    public void lockMinutesAreCheckedAndKept() throws Exception {
        firstUse();
        command("Settings");
        waitFor(17);
        // Removing everything up to the field label and the separators leaves only the field's
        // current value, 2 by default.
        assertEquals("2", texts().replaceAll(".*Lock after minutes:", "").replace("|", ""));
        type("0");
        command("OK");
        waitFor(16);
        // A typed 0 is not stored as given: lockMinutes becomes 1.
        assertEquals(1, safe.lockMinutes);
        setLockMinutes("15");
        restartAndLogIn();
        assertEquals(15, safe.lockMinutes);
        byte[] settings = Files.readAllBytes(file("settings.dat").toPath());
        // Index 4 of settings.dat holds the minutes; 15 fits in that one byte.
        assertEquals(15, settings[4]);
    }

    @Test
    public void idleTimeLocksAndAKeyLeadsToLogIn() throws Exception {
        firstUse();
        addPage(1, "Card");
        // Two minutes are the default. The watchers of MIDlets that earlier tests started see
        // the same clock, and each one that locks its own MIDlet restarts it, so try again.
        for (int i = 0; i < 20 && screen() != 44; i++) {
            // Backdating by three minutes goes past the default two, so the idle watcher should
            // lock.
            MobileSafe.lastActivityTime = System.currentTimeMillis() - 3 * 60 * 1000;
            Thread.sleep(1500);
        }
        waitFor(44);
        // Locking drops the key and the cached pages, so the page title must come back from
        // storage after log-in.
        assertNull(safe.key);
        assertEquals(0, safe.cachedPages.size());
        key(-5);
        waitFor(3);
        logIn(PASSWORD);
        waitFor(16);
        assertEquals("Card", text(form().get(1)));
    }

    @Test
    public void helpReturnsWhereItCameFromAndCountsKeysAsActivity() throws Exception {
        firstUse();
        itemCommand(0, "Help");
        waitFor(18);
        assertEquals("Help", form().getTitle());
        // Backdating first ensures the check below passes only if the key press sets the time
        // anew.
        MobileSafe.lastActivityTime -= 60 * 1000;
        long before = System.currentTimeMillis();
        key(-1);
        assertTrue(MobileSafe.lastActivityTime >= before);
        command("OK");
        waitFor(16);
        addPage(3, "Note");
        // Help opened from a page is screen 45 with page help text, and OK returns to the page,
        // screen 35, not to the main list.
        itemCommand(0, "Help");
        waitFor(45);
        assertTrue(texts().contains("Select a page to open it."));
        command("OK");
        waitFor(35);
    }

    @Test
    public void aboutShowsVersionAndDate() throws Exception {
        firstUse();
        command("About");
        waitFor(19);
        assertEquals("About", form().getTitle());
        assertEquals("Version 1.0.0, 2004 - 09 - 09", ((StringItem) form().get(0)).getText());
        command("OK");
        waitFor(16);
    }

    @Test
    public void infoTellsHowDataIsKept() throws Exception {
        firstUse();
        command("Info");
        waitFor(21);
        assertEquals("Info", form().getTitle());
        assertTrue(texts().contains("encrypted with AES"));
        command("OK");
        waitFor(16);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        firstUse();
        command("Exit");
        // Polls for up to 5 s, 100 times 50 ms, until the emulator's current MIDlet is no longer
        // this one.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == safe; i++) {
            Thread.sleep(50);
        }
        assertNotSame(safe, MIDletBridge.getCurrentMIDlet());
        assertNull(safe.key);
    }
}
