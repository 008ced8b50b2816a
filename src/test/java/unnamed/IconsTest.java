/*
 * Drives the page icon screens through the emulator, each test on a fresh drive. Every test makes
 * a new page from the first template, reaches its icon screen and picks a built-in icon, a picture
 * file or no icon. While browsing, the icon on show is checked through safe.images[3]; after a
 * restart and log-in, the stored icon is checked through the first cached page. Solid-colour
 * picture files let an icon be recognised by one pixel: picture writes them and colour reads them
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** Job 12: choosing a page's icon, built in or from a picture file. */
public class IconsTest extends PhoneTest {
    /**
     * Key codes that key() sends to step back and forward through the icons on screens 55 and 56.
     */
    static final int LEFT = -59;
    static final int RIGHT = -60;

    /** A new page from the first template, on its icon screen 32. */
    void newPageAtIcon() throws Exception {
        // firstUse sets the password, and newPage stops on screen 32; "Edit" then opens screen 50,
        // whose three entries the tests pick by index.
        firstUse();
        newPage(1, "Card");
        command("Edit");
        waitFor(50);
        assertEquals("Icon|Pictures|Delete|", texts());
    }

    /** The colour of the middle pixel of the first page's icon in the main list. */
    int pageIconColour() {
        // Reads page 0 of the cached page list, so after a log-in it shows the icon loaded back
        // from storage.
        return colour(((Section) safe.cachedPages.elementAt(0)).icon);
    }

    /**
     * Reads the single pixel at x 7, y 7, which still lies inside an icon scaled to 14 pixels
     * wide.
     */
    static int colour(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 7, 7, 1, 1);
        // The mask drops the alpha byte, so 0xff0000 compares equal whatever alpha the image
        // carries.
        return pixel[0] & 0xffffff;
    }

    /**
     * Writes a 20x20 picture in one colour; i runs over all 400 pixels, for example i = 45 gives x
     * 5, y 2. ImageIO picks the writer by the format argument, so notes.txt holds PNG data. mkdirs
     * creates nested folders such as the one holding y.
     */
    static void picture(File file, int rgb, String format) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage picture = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 400; i++) {
            picture.setRGB(i % 20, i / 20, rgb);
        }
        ImageIO.write(picture, format, file);
    }

    @Test
    public void builtInIconsStepWithLeftAndRightAndStayAfterLogIn() throws Exception {
        newPageAtIcon();
        choose(0);
        waitFor(52);
        choose(1); // "Icon 1" is image 5
        waitFor(55);
        key(RIGHT);
        waitFor(55);
        // assertSame checks that the very image object images[6], one past the chosen images[5],
        // is on show, not just equal pixels.
        assertSame(safe.images[6], safe.images[3]);
        key(LEFT);
        key(LEFT);
        key(LEFT); // the first icon stays
        waitFor(55);
        // Three LEFT presses from images[6] pass images[5] and stop at images[4] without wrapping.
        assertSame(safe.images[4], safe.images[3]);
        command("OK");
        waitFor(32);
        command("OK");
        waitFor(35);
        restartAndLogIn();
        // After the restart the page icon is a freshly loaded image, so it is compared by colour.
        assertEquals(colour(safe.images[4]), pageIconColour());
    }

    @Test
    public void pictureFilesFromFoldersBecomeTheIcon() throws Exception {
        File pictures = new File(root, "0/Pictures");
        picture(new File(pictures, "a.png"), 0xff0000, "png");
        picture(new File(pictures, "b.bmp"), 0x00ff00, "bmp");
        picture(new File(pictures, "notes.txt"), 0, "png");
        picture(new File(pictures, "z\u00e9/c.png"), 0x0000ff, "png");
        picture(new File(pictures, "z\u00e9/d.jpg"), 0xffffff, "jpg");
        picture(new File(pictures, "z\u00e9/y/e.png"), 0, "png");
        newPageAtIcon();
        choose(1);
        waitFor(53);
        // notes.txt is not listed even though it holds PNG data; files come first and the folder
        // follows with a trailing slash.
        assertEquals("a.png|b.bmp|z\u00e9/|", texts());
        choose(1);
        waitFor(56);
        assertEquals(0x00ff00, colour(safe.images[3]));
        key(RIGHT); // a folder is last: stays on b.bmp
        waitFor(56);
        assertEquals(0x00ff00, colour(safe.images[3]));
        key(LEFT);
        waitFor(56);
        assertEquals(0xff0000, colour(safe.images[3]));
        assertEquals(14, safe.images[3].getWidth()); // scaled as a picked one is
        key(LEFT); // the first picture stays
        waitFor(56);
        assertEquals(0xff0000, colour(safe.images[3]));
        // The command with an empty label leads back to screen 50.
        command("");
        waitFor(50);
        choose(1);
        waitFor(53);
        // Index 2 is the folder zé/; its listing starts with "..".
        choose(2);
        waitFor(53);
        assertEquals("..|c.png|d.jpg|y/|", texts());
        // Index 3 enters y/; the ".." that follows must lead back to zé/, not to Pictures.
        choose(3);
        waitFor(53);
        choose(0); // ".." from a folder inside one with an accented name
        waitFor(53);
        assertEquals("..|c.png|d.jpg|y/|", texts());
        choose(1);
        waitFor(56);
        // RIGHT moves to d.jpg and LEFT back to c.png, so blue is the icon taken with OK.
        key(RIGHT);
        waitFor(56);
        key(LEFT);
        waitFor(56);
        command("OK");
        waitFor(32);
        assertEquals(0x0000ff, colour(((ImageItem) form().get(0)).getImage()));
        command("OK");
        waitFor(35);
        restartAndLogIn();
        assertEquals(0x0000ff, pageIconColour());
    }

    @Test
    public void noIconClearsTheChoice() throws Exception {
        newPageAtIcon();
        // Index 2 on screen 50 returns straight to screen 32 with no image, dropping the icon the
        // template gave.
        choose(2);
        waitFor(32);
        assertNull(((ImageItem) form().get(0)).getImage());
        command("OK"); // the template's icon is not kept
        waitFor(35);
        restartAndLogIn();
        assertNull(((Section) safe.cachedPages.elementAt(0)).icon);
    }
}
