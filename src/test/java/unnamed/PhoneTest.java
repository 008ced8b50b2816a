package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode on a fresh drive folder and drives it as a
 * user does: typing into the fields shown, choosing the commands and list entries offered.
 */
public abstract class PhoneTest {
    static final String PASSWORD = "secret12";
    File root;
    MobileSafe safe;

    @Before
    public void newDrive() throws Exception {
        root = Files.createTempDirectory("phone").toFile();
    }

    /** Starts the MIDlet as the README does and waits for the splash. */
    void start() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        System.setProperty("phone.root", root.getPath());
        Headless.main(new String[] { "--device", "org/microemu/device/default/siemens.xml", "--appclassloader",
                "system", "unnamed.MobileSafe", "--propertiesjad", "Security.jad" });
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || !(MIDletBridge.getCurrentMIDlet() instanceof MobileSafe)); i++) {
            Thread.sleep(50);
        }
        safe = (MobileSafe) MIDletBridge.getCurrentMIDlet();
        waitFor(2);
    }

    /** Starts and skips the splash with a key; screen 4 (new password) or 3 (log in) follows. */
    void startPastSplash(int next) throws Exception {
        start();
        key(-5);
        waitFor(next);
    }

    /** Sets the master password on a new drive and reaches the main list. */
    void firstUse() throws Exception {
        startPastSplash(4);
        setPassword();
    }

    /** From screen 4: the password twice, on to the main list. */
    void setPassword() throws Exception {
        type(PASSWORD);
        command("OK");
        waitFor(5);
        type(PASSWORD);
        command("OK");
        waitFor(16);
    }

    /** Starts again on the same drive and logs in. */
    void restartAndLogIn() throws Exception {
        startPastSplash(3);
        logIn(PASSWORD);
        waitFor(16);
    }

    /** From the main list: a page from the template-th template with this title, on its icon screen. */
    void newPage(int template, String title) throws Exception {
        itemCommand(0, "Open");
        waitFor(30);
        choose(template);
        waitFor(31);
        type(title);
        command("OK");
        waitFor(32);
    }

    /** The same page, saved with its template's icon, open. */
    void addPage(int template, String title) throws Exception {
        newPage(template, title);
        command("OK");
        waitFor(35);
    }

    void logIn(String password) throws Exception {
        type(password);
        command("OK");
    }

    int screen() {
        return MobileSafe.getScreenId(safe);
    }

    Displayable shown() {
        return Display.getDisplay(safe).getCurrent();
    }

    Form form() {
        return (Form) MobileSafe.getCurrentDisplayable(safe);
    }

    /** Waits until screen id is built and shown. */
    void waitFor(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            Displayable current = MobileSafe.getCurrentDisplayable(safe);
            if (screen() == id && current != null && (shown() == current || shown() instanceof Alert)) {
                Thread.sleep(20);
                return;
            }
            Thread.sleep(50);
        }
        fail("expected screen " + id + " but it is " + screen());
    }

    /** Types the texts into the text fields of the form shown, in order. */
    void type(String... texts) {
        int next = 0;
        for (int i = 0; i < form().size() && next < texts.length; i++) {
            if (form().get(i) instanceof TextField) {
                ((TextField) form().get(i)).setString(texts[next++]);
            }
        }
        assertEquals("text fields", texts.length, next);
    }

    /** Chooses the screen's command with this label, as the soft keys do. */
    void command(String label) throws Exception {
        Displayable screen = MobileSafe.getCurrentDisplayable(safe);
        display().commandAction(find(commands(screen), label), screen);
    }

    /** Chooses the command with this label of the index-th item of the form shown. */
    void itemCommand(int index, String label) throws Exception {
        Item item = form().get(index);
        Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        safe.commandAction(find((Vector) commands.get(item), label), item);
    }

    /** Selects an entry of the list shown. */
    void choose(int index) throws Exception {
        List list = (List) MobileSafe.getCurrentDisplayable(safe);
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Asserts that an alert with this text is shown, and dismisses it. */
    void assertAlert(String text) throws Exception {
        for (int i = 0; i < 100 && !(shown() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        assertTrue("alert expected, shown: " + shown(), shown() instanceof Alert);
        assertEquals(text, ((Alert) shown()).getString());
        display().commandAction(Alert.DISMISS_COMMAND, shown());
        for (int i = 0; i < 100 && shown() instanceof Alert; i++) {
            Thread.sleep(50);
        }
    }

    /** The labels of the items or entries shown. */
    String texts() {
        StringBuilder texts = new StringBuilder();
        Displayable screen = MobileSafe.getCurrentDisplayable(safe);
        if (screen instanceof List) {
            for (int i = 0; i < ((List) screen).size(); i++) {
                texts.append(((List) screen).getString(i)).append('|');
            }
        } else {
            for (int i = 0; i < form().size(); i++) {
                Item item = form().get(i);
                texts.append(item.getLabel()).append(':').append(text(item)).append('|');
            }
        }
        return texts.toString();
    }

    static String text(Item item) {
        if (item instanceof StringItem) {
            return ((StringItem) item).getText();
        }
        try {
            Field text = item.getClass().getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(item)).trim();
        } catch (Exception e) {
            return item instanceof TextField ? ((TextField) item).getString() : "";
        }
    }

    File file(String name) {
        return new File(root, "0/Security/" + name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Vector commands(Displayable screen) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    static Command find(Vector commands, String label) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (label.equals(command.getLabel())) {
                return command;
            }
            labels.append(command.getLabel()).append(' ');
        }
        throw new AssertionError("no command " + label + " among " + labels);
    }
}
