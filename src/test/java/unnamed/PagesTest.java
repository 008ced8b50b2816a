/*
 * Drives page and entry editing through the emulator and checks both the screen and what survives
 * a restart and log-in. texts() renders each form item as label:text, so the trailing "null:New
 * entry" is the unlabelled item for adding an entry, and "null:New page" heads the main list.
 * Pages are stored per index as data/data<n>.dat files, which some tests check directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 to 11: pages and their entries. */
public class PagesTest extends PhoneTest {
    /** From a page: the entry at index gets this name and value (the "new entry" item adds one). */
    void editEntry(int index, String name, String value) throws Exception {
        // The add item sits one past the last entry, so an index equal to the page size takes
        // "Add"; for a page with 2 entries, index 2 adds and index 1 edits.
        itemCommand(index, index < pageSize() ? "Edit" : "Add");
        waitFor(40);
        type(name);
        command("OK");
        waitFor(42);
        type(value);
        command("OK");
        waitFor(35);
    }

    int pageSize() {
        // Counts the entries of the page selected in the cached page list.
        return ((Section) safe.cachedPages.elementAt(safe.selectedPageIndex)).items.size();
    }

    void backToMainList() throws Exception {
        // The command with an empty label leaves the page for screen 16.
        command("");
        waitFor(16);
    }

    void openPage(int index) throws Exception {
        // Main list item 0 is "New page", so page index 0 is form item 1.
        itemCommand(index + 1, "Open");
        waitFor(35);
    }

    @Test
    public void addPageFromTemplateThenAddAndEditEntries() throws Exception {
        firstUse();
        itemCommand(0, "Open");
        waitFor(30);
        assertEquals("New template|Bank card|E-mail|Note|", texts());
        choose(1);
        waitFor(31);
        type("");
        command("OK");
        // An empty title is refused and screen 31 stays.
        waitFor(31); // an empty title stays
        type("My bank");
        command("OK");
        waitFor(32);
        command("OK");
        waitFor(35);
        assertEquals("My bank", form().getTitle());
        assertEquals("Card number:0000 0000 0000 0000|PIN:0000|null:New entry|", texts());
        itemCommand(2, "Add");
        waitFor(40);
        type("");
        command("OK");
        waitFor(40); // an empty name stays
        type("Login");
        command("OK");
        waitFor(42);
        type("jane");
        command("OK");
        waitFor(35);
        editEntry(1, "PIN", "4711");
        // The first page is stored as data/data0.dat.
        assertTrue(file("data/data0.dat").exists());

        restartAndLogIn();
        assertEquals("My bank", text(form().get(1)));
        openPage(0);
        assertEquals("Card number:0000 0000 0000 0000|PIN:4711|Login:jane|null:New entry|", texts());
    }

    @Test
    public void deleteEntryAfterConfirming() throws Exception {
        firstUse();
        addPage(1, "Card");
        itemCommand(0, "Delete");
        waitFor(43);
        // Back on the confirmation returns to the page without deleting, so the same entry is
        // still at index 0.
        command("Back");
        waitFor(35);
        itemCommand(0, "Delete");
        waitFor(43);
        // The confirmation names the entry being deleted.
        assertEquals("Delete this?\n:Card number|", texts());
        command("Yes");
        waitFor(35);
        assertEquals("PIN:0000|null:New entry|", texts());
        restartAndLogIn();
        openPage(0);
        assertEquals("PIN:0000|null:New entry|", texts());
    }

    @Test
    public void moveEntryInsidePageAndToAnotherPage() throws Exception {
        firstUse();
        addPage(1, "Card");
        editEntry(2, "CVC", "123");
        // Index 2 is the new CVC entry; "Insert here" on item 0 moves it to the front.
        itemCommand(2, "Move");
        waitFor(35);
        itemCommand(0, "Insert here");
        waitFor(35);
        assertEquals("CVC:123|Card number:0000 0000 0000 0000|PIN:0000|null:New entry|", texts());
        backToMainList();
        addPage(2, "Mail");
        restartAndLogIn(); // no page is being edited
        openPage(0);
        // After the restart, item 2 of the first page is PIN, which moves to index 1 of the second
        // page.
        itemCommand(2, "Move");
        waitFor(35);
        backToMainList();
        openPage(1);
        itemCommand(1, "Insert here");
        waitFor(35);
        assertEquals("User:name@example.com|PIN:0000|Password:|null:New entry|", texts());

        restartAndLogIn();
        openPage(0);
        // The first page no longer holds PIN once the move is saved and reloaded.
        assertEquals("CVC:123|Card number:0000 0000 0000 0000|null:New entry|", texts());
        backToMainList();
        openPage(1);
        assertEquals("User:name@example.com|PIN:0000|Password:|null:New entry|", texts());
    }

    @Test
    public void editPageTitle() throws Exception {
        firstUse();
        addPage(3, "Note");
        backToMainList();
        itemCommand(1, "Edit");
        waitFor(31);
        type("Diary");
        command("OK");
        waitFor(32);
        assertEquals("Diary", form().getTitle());
        command("OK");
        waitFor(35);
        restartAndLogIn();
        assertEquals("Diary", text(form().get(1)));
    }

    @Test
    public void deletePageAfterConfirming() throws Exception {
        firstUse();
        addPage(1, "Card");
        backToMainList();
        addPage(2, "Mail");
        backToMainList();
        // Item 1 is the first page, "Card", which the confirmation names.
        itemCommand(1, "Delete");
        waitFor(34);
        assertEquals("Delete this?\n:Card|", texts());
        command("Yes");
        waitFor(16);
        restartAndLogIn();
        assertEquals(2, form().size());
        assertEquals("Mail", text(form().get(1)));
        // Only one page remains, and no data1.dat is left.
        assertFalse(file("data/data1.dat").exists());
    }

    @Test
    public void reorderPages() throws Exception {
        firstUse();
        addPage(1, "A");
        backToMainList();
        // With one page the Move command is not offered.
        assertNull("Move needs two pages", findItemCommand(1, "Move"));
        addPage(2, "B");
        backToMainList();
        addPage(3, "C");
        backToMainList();
        // Item 3 is page C; inserting at item 1 puts it before A and B.
        itemCommand(3, "Move");
        waitFor(16);
        itemCommand(1, "Insert here");
        waitFor(16);
        restartAndLogIn();
        assertEquals("null:New page|null:C|null:A|null:B|", texts());
    }

    /**
     * Runs the command if it exists; find throws AssertionError when no command has the label,
     * which becomes null.
     */
    String findItemCommand(int index, String label) throws Exception {
        try {
            itemCommand(index, label);
            return label;
        } catch (AssertionError e) {
            return null;
        }
    }
}
