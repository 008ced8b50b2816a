/*
 * Covers start-up, choosing the first password, logging in and the reset that follows repeated
 * wrong passwords. The tests check the screens shown, the alerts and whether settings.dat,
 * info.dat and the data folder exist on the drive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 4: start, first password, log-in, reset. */
public class PasswordTest extends PhoneTest {
    @Test
    public void startShowsSplashThenNewPasswordThenLogIn() throws Exception {
        start();
        // The splash is a ScreenCanvas, shown before the password form.
        assertTrue(shown() instanceof ScreenCanvas);
        waitFor(4); // after 3 s without a key
        assertEquals("Password", form().getTitle());
        assertEquals("Password", form().get(0).getLabel());
        // settings.dat exists from start, but info.dat only once a password is set.
        assertTrue(file("settings.dat").exists());
        assertFalse(file("info.dat").exists());
    }

    @Test
    public void firstPasswordMustBeLongEnoughAndRepeated() throws Exception {
        startPastSplash(4);
        type("short");
        command("OK");
        // A password under 8 characters raises the alert and returns to screen 4.
        assertAlert("The password must have 8 characters.");
        waitFor(4);
        type(PASSWORD);
        command("OK");
        waitFor(5);
        // A second entry that differs raises the alert and returns to screen 4 without writing
        // info.dat.
        type("secret13");
        command("OK");
        assertAlert("Wrong password");
        waitFor(4);
        assertFalse(file("info.dat").exists());
        setPassword();
        assertEquals("New page", text(form().get(0)));
        assertEquals(528, file("info.dat").length()); // the 512-byte check block, encrypted and padded
    }

    @Test
    public void logInAcceptsOnlyTheRightPassword() throws Exception {
        firstUse();
        // On a drive that holds a password, the splash leads to the log-in screen 3 instead of 4.
        startPastSplash(3);
        logIn("wrongpwd");
        assertAlert("Wrong password");
        waitFor(3);
        logIn(PASSWORD);
        waitFor(16);
        assertEquals("Security", form().getTitle());
    }

    @Test
    public void threeWrongPasswordsOfferResetWhichDeletesEverything() throws Exception {
        firstUse();
        startPastSplash(3);
        for (int i = 0; i < 2; i++) {
            logIn("wrongpwd");
            assertAlert("Wrong password");
            waitFor(3);
        }
        // The third wrong password goes to screen 46 with no alert.
        logIn("wrongpwd");
        waitFor(46);
        // Yes removes info.dat and the data folder and returns to the splash, screen 2.
        command("Yes");
        waitFor(2);
        assertFalse(file("info.dat").exists());
        assertFalse(file("data").exists());
        key(-5);
        waitFor(4);
        setPassword();
        command("Settings"); // settings.dat is gone until the settings are saved again
        waitFor(17);
        type("5");
        command("OK");
        waitFor(16);
        assertTrue(file("settings.dat").exists());
    }
}
