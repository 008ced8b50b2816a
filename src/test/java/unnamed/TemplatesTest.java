/*
 * Drives the app through its template screens with the UI steps inherited from PhoneTest, then
 * restarts and logs in again to check what was saved. One test makes a template called Car with
 * two entries and uses it for a new page. The other deletes a template, then renames another,
 * removes its icon and its only entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 13: templates and their entries. */
public class TemplatesTest extends PhoneTest {
    /**
     * Uses the Open command of the first item to reach the template list, then waits until that
     * screen is shown.
     */
    void toTemplates() throws Exception {
        itemCommand(0, "Open");
        waitFor(30);
    }

    /**
     * Uses the Add command of the item at index, answers the name prompt and then the value prompt
     * with OK, and ends on the entry list, so calls can follow one another.
     */
    void addTemplateEntry(int index, String name, String value) throws Exception {
        itemCommand(index, "Add");
        waitFor(60);
        type(name);
        command("OK");
        waitFor(61);
        type(value);
        command("OK");
        waitFor(59);
    }

    @Test
    public void newTemplateWithEntriesServesNewPagesAfterRestart() throws Exception {
        firstUse();
        toTemplates();
        choose(0);
        waitFor(64);
        type("");
        command("OK");
        waitFor(64); // an empty title stays
        type("Car");
        command("OK");
        // The screen after the title is accepted as it is here; in the other test its Edit command
        // leads to the icon choice.
        waitFor(65);
        command("OK");
        waitFor(59);
        assertEquals("Car", form().getTitle());
        addTemplateEntry(0, "Plate", "AB 123");
        addTemplateEntry(1, "VIN", "");
        // Both new entries come before the New entry row, and VIN is kept with an empty value.
        assertEquals("Plate:AB 123|VIN:|null:New entry|", texts());
        command(""); // back from the entries to the template list
        waitFor(30);
        // The new template must already be on disk before the restart.
        assertTrue(file("profile/profile3.dat").exists());

        restartAndLogIn();
        toTemplates();
        // Car appears after the three earlier templates only if it was read back from its file.
        assertEquals("New template|Bank card|E-mail|Note|Car|", texts());
        command("");
        waitFor(16);
        // Index 4 is Car in the list above, counting New template as 0, and the new page gets
        // Car's entries.
        addPage(4, "My car");
        assertEquals("Plate:AB 123|VIN:|null:New entry|", texts());
    }

    /**
     * Sets the selection of the current List directly, so the next command applies to that row.
     */
    void select(int index) {
        ((List) MobileSafe.getCurrentDisplayable(safe)).setSelectedIndex(index, true);
    }

    @Test
    public void deleteTemplateThenEditOneAndDeleteItsEntry() throws Exception {
        firstUse();
        toTemplates();
        // Index 1 is Bank card, which the confirmation then names.
        select(1);
        command("Delete");
        waitFor(63);
        assertEquals("Delete this?\n:Bank card|", texts());
        command("Yes");
        waitFor(30);
        assertEquals("New template|E-mail|Note|", texts());
        // After the delete, index 2 is Note.
        select(2);
        command("Edit");
        waitFor(64);
        assertEquals("Note", ((TextField) form().get(0)).getString());
        type("Memo");
        command("OK");
        waitFor(65);
        command("Edit");
        waitFor(50);
        choose(2); // no icon
        waitFor(65);
        command("OK");
        waitFor(59);
        itemCommand(0, "Help");
        waitFor(45);
        command("OK");
        waitFor(59);
        itemCommand(0, "Delete");
        waitFor(62);
        command("Yes");
        waitFor(59);
        // Only the New entry row is left, so Note had exactly one entry.
        assertEquals("null:New entry|", texts());
        command(""); // one Back reaches the template list
        waitFor(30);

        restartAndLogIn();
        toTemplates();
        assertEquals("New template|E-mail|Memo|", texts());
        assertFalse(file("profile/profile2.dat").exists());
        // Memo is reloaded from disk here, so its empty entry list and null icon show that the
        // entry delete and the no-icon choice were saved.
        Section memo = (Section) safe.profiles.elementAt(1);
        assertEquals(0, memo.items.size());
        assertNull(memo.icon);
    }
}
