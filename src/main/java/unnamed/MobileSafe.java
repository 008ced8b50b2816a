/*
 * Runs a password-protected store of pages, each a titled list of name/value entries, together
 * with reusable page templates (profiles), a picker for built-in and stored images, and a camera
 * capture screen, on the Siemens MIDP extensions. Screens are built on demand by buildScreen from
 * the packed records of actionTable, and every user command arrives as a MenuCommand whose flags
 * and slot handleCommand turns into navigation or one numbered action. Each navigation first calls
 * commitCurrentScreen, which copies form fields into inputValues and saves list selections, then
 * updateScreen builds the new screen and adds the parts that depend on pages, profiles, files or
 * images. A key made from the password encrypts a known block into info.dat and each page into
 * data/dataN.dat with AES in CBC mode, while profiles and the lock setting are stored unencrypted
 * beside them. Long jobs run behind progress screen 57, and the static accessors at the end expose
 * private state to code outside the instance.
 */
package unnamed;

import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class MobileSafe extends MIDlet implements CommandListener, ItemCommandListener, KeyDispatcher {
    /**
     * Flat run of screen records read by lookupScreenKind, lookupListType and buildScreen: each
     * record is id, length, kind, then the kind's fields. The length counts its own slot, the kind
     * slot and the fields, so a reader standing on the length slot reaches the next id by adding
     * it. Consecutive records that share an id together make one screen: first the form, list or
     * canvas record, then its items and commands. An image index of 255 means no image, and text
     * index 1023 gives an empty string in getString.
     */
    private int[] actionTable = new int[] { 44, 5, 0, 0, 0, 4, 3, 3, 1, 45, 3, 6, 4, 23, 8, 16, 0, 3, 8, 10, 43, 0, 0, 0, 7, 1, 4, 3, 1, 45,
            4, 6, 4, 23, 8, 16, 0, 4, 8, 10, 43, 0, 0, 0, 8, 1, 5, 3, 1, 45, 5, 6, 4, 24, 8, 16, 1, 5, 8, 10, 43, 0, 0,
            0, 9, 1, 46, 3, 1, 45, 46, 6, 5, 255, 63, 0, 0, 46, 8, 10, 74, 0, 1, 0, 30, 1, 46, 7, 3, 42, 1, 2, 8, 3, 1,
            5, 0, 2, 3000, 1, 2, 5, 0, 6, 3000, 0, 17, 3, 1, 44, 17, 8, 10, 43, 1, 0, 1, 16, 1, 18, 3, 1, 27, 18, 6, 5,
            255, 28, 0, 0, 18, 8, 10, 43, 1, 0, 0, 53, 1, 21, 3, 1, 33, 21, 6, 5, 255, 8, 0, 0, 21, 8, 10, 43, 1, 0, 1,
            16, 1, 19, 3, 1, 0, 19, 8, 10, 43, 1, 0, 1, 16, 1, 57, 3, 1, 2, 16, 3, 1, 2, 34, 3, 1, 9, 34, 8, 10, 74, 0,
            1, 0, 14, 1, 34, 7, 3, 42, 1, 2, 8, 16, 30, 4, 2, 1, 66, 30, 7, 3, 1023, 1, 2, 8, 16, 31, 3, 1, 35, 31, 6,
            4, 22, 30, 0, 2, 31, 7, 3, 1023, 1, 2, 8, 16, 31, 8, 10, 43, 0, 0, 0, 49, 1, 32, 3, 1, 29, 32, 6, 7, 29, 0,
            3, 7, 32, 7, 3, 12, 0, 99, 0, 10, 32, 7, 3, 1023, 1, 2, 8, 31, 32, 8, 10, 43, 0, 0, 0, 17, 1, 35, 3, 1, 25,
            35, 7, 3, 1023, 1, 0, 8, 16, 45, 3, 1, 27, 45, 6, 5, 255, 28, 0, 0, 45, 8, 10, 43, 1, 1, 0, 53, 1, 40, 3, 1,
            75, 40, 6, 4, 35, 30, 0, 3, 40, 8, 10, 43, 0, 0, 0, 50, 1, 40, 7, 3, 1023, 1, 0, 0, 2, 42, 3, 1, 75, 42, 8,
            10, 43, 0, 1, 0, 15, 1, 42, 7, 3, 1023, 1, 98, 0, 2, 43, 3, 1, 9, 43, 8, 10, 74, 0, 1, 0, 13, 1, 43, 7, 3,
            42, 1, 2, 0, 2, 64, 3, 1, 35, 64, 6, 4, 22, 30, 0, 2, 64, 7, 3, 1023, 1, 2, 0, 2, 64, 8, 10, 43, 0, 0, 0,
            51, 1, 65, 3, 1, 29, 65, 6, 7, 29, 0, 3, 7, 65, 7, 3, 12, 0, 99, 0, 10, 65, 7, 3, 1023, 1, 2, 0, 2, 65, 8,
            10, 43, 0, 0, 0, 48, 1, 59, 3, 1, 25, 59, 7, 3, 1023, 1, 0, 0, 2, 60, 3, 1, 75, 60, 6, 4, 35, 30, 0, 3, 60,
            8, 10, 43, 0, 0, 0, 52, 1, 60, 7, 3, 1023, 1, 0, 0, 2, 61, 3, 1, 75, 61, 8, 10, 43, 0, 1, 0, 45, 1, 61, 7,
            3, 1023, 1, 98, 0, 2, 62, 3, 1, 9, 62, 8, 10, 74, 0, 1, 0, 46, 1, 62, 7, 3, 42, 1, 2, 0, 2, 63, 3, 1, 9, 63,
            8, 10, 74, 0, 1, 0, 47, 1, 63, 7, 3, 42, 1, 2, 0, 2, 50, 4, 2, 1, 32, 50, 6, 5, 255, 29, 52, 8, 50, 6, 5,
            255, 26, 53, 8, 50, 6, 5, 255, 9, 29, 0, 50, 7, 3, 1023, 1, 0, 0, 2, 52, 4, 2, 1, 48, 52, 7, 3, 1023, 1, 0,
            8, 50, 53, 4, 2, 1, 26, 54, 5, 0, 0, 0, 4, 55, 3, 1, 49, 55, 7, 3, 1023, 1, 0, 8, 52, 55, 8, 10, 43, 0, 1,
            0, 11, 1, 56, 3, 1, 49, 56, 7, 3, 1023, 1, 0, 8, 50, 56, 8, 10, 43, 0, 1, 0, 11, 1 }; //action table
    /**
     * Starts at -1 so startApp can tell the first start; while busy, updateScreen replaces it with
     * 57.
     */
    private int screenId; //current screen id
    private List menuList; //list of menu items
    private Form form; //current form
    /**
     * Five text slots shared by all forms: 0 new or entered password, 1 its confirmation, 2 page
     * or profile title, 3 entry name, 4 entry value.
     */
    private String[] inputValues; //stores values of input fields
    /**
     * Each Integer packs a form item index in the low 8 bits and the inputValues slot above them;
     * commitCurrentScreen unpacks it.
     */
    private Vector formFieldIndexes; //indexes of fields in form
    /**
     * One IntPair per list row: x is the action slot and y the MenuCommand flags used when the row
     * is selected.
     */
    private Vector listActions; //actions for list items
    /**
     * Remembered list rows, one Integer per screen, packing the screen id above the low 8 bits and
     * the row index in them.
     */
    private Vector selectionMap;
    /**
     * Stack of screen ids; flag-1 commands push the current screen, and Back actions pop the
     * screen to return to.
     */
    private Vector history; //navigation history
    /**
     * Bytes of the .lng resource after its 2-byte length header: byte 0 is the text encoding,
     * bytes 1 and 2 the string count, then a table of little-endian offsets.
     */
    public static byte[] langData; //language data
    private Image canvasBuffer; //buffer Image for canvas
    private String alertTitle; //alert title
    private String alertMessage; //alert message
    /**
     * When set, updateScreen shows progress screen 57 in place of the requested screen and
     * prepares an UnlockThread.
     */
    private boolean busy; //screen is processing
    /**
     * The screen asked for while busy, kept because screenId is overwritten with 57.
     */
    private int pendingTarget; //pending screen target
    /**
     * The displayable last made current by updateScreen; commandAction ignores commands from any
     * other.
     */
    private Displayable currentScreen; //current screen
    /**
     * Screen id before the latest navigation; screens 18 and 45 keep it in returnScreen.
     */
    int previousScreen;
    /**
     * Only row 0, column 0 is read in this class, as the type written to every new or edited entry
     * and passed to createItem.
     */
    static int[][] levelTable = new int[][]{{0, 0, 15, 2}, {2, 2, 18, 2}, {-2, -1, 16, 2}, {1, 1, 17, 2}, {4, 3, 19, 2}, {5, 4, 21, 2}};
    /**
     * Decrypted pages in file order, so index i is saved to data/data<i>.dat.
     */
    Vector cachedPages; //cached top-level items
    Vector profiles; //templates that new pages are copied from
    /**
     * Index into cachedPages; equal to cachedPages.size() while a new page is being created, which
     * action 17 takes as the sign to append it.
     */
    int selectedPageIndex; //selected item index
    /**
     * Page whose title and icon screen 31 edits and whose name screen 34 shows; a null value sends
     * those screens back to 16.
     */
    Section pendingPage; //selected top-level item
    /**
     * Non-null between actions 18 and 19; while set, screen 16 gives every row a drop command in
     * place of the move command.
     */
    Section movingPage; //item being moved
    SettingEntry currentEntry; //selected second-level entry
    int entryIndex; //index of second-level item
    SettingEntry clipboardEntry; //item being copied/moved
    Section sourcePage; //source page for move operation
    Section movingProfile; //profile holding the entry being moved
    Section editingProfile; //currently edited profile
    Image[] images; //loaded images
    static long lastActivityTime; //time of last user activity
    int screenWidth; //screen width
    int screenHeight; //screen height
    /**
     * Null while locked; action 9 and the login path fill it, and screen 44 clears it.
     */
    byte[] key = null; //encryption key
    /**
     * One cipher serves both directions because encrypt and decrypt re-initialise it on each call.
     */
    private BufferedBlockCipher cipher = null; //cipher instance
    //known block: info.dat holds it encrypted under the key, so a password is checked against it
    private final byte[] checkBlock = new byte[]{-95, -87, -8, -51, -47, -59, -27, 98, 106, -122, 83, -93, 22, 115, -56, 123, 55, 59, 17,
            45, -93, 99, 0, 86, -42, 94, 16, -67, -95, -43, 61, 0, -7, -122, 3, 1, -69, -50, -4, 31, 18, 72, 125, -64,
            -31, -73, 122, -117, 50, -106, 102, 47, -102, -7, 36, 102, 73, 118, -63, -48, -124, 42, 14, 2, 57, -12, -69,
            103, -23, 29, 43, 25, -108, -7, 63, 33, -102, -42, -85, 115, 6, -70, 97, 11, 117, -94, 15, -78, -80, 69,
            -46, -13, 51, 125, -13, 33, 7, 63, 97, 48, 122, -35, 112, -14, -15, 0, -9, 49, 70, 77, 62, 40, 52, -125, 55,
            117, 35, 55, -98, 66, 119, 78, -86, -11, -44, 51, 81, -110, 97, -90, -15, -9, 81, 112, 92, 85, -98, 7, 60,
            -48, 76, -118, 33, -116, -46, 0, -55, -35, -101, 17, -31, 35, -70, -104, -53, -55, 49, -57, -53, -1, 20,
            -79, 15, 71, -107, 70, 103, -24, 4, 117, 88, -22, -7, 20, -78, 54, 10, -77, -9, 54, 85, -87, 32, 75, -50,
            85, -47, -56, 56, -13, -78, -47, 69, -44, -53, 28, 50, -62, 104, 16, -2, -72, 123, -68, -3, 69, -58, -8,
            -103, 25, -45, 29, -49, 63, 74, -40, -71, 82, -80, 52, 124, 119, 81, -18, -20, 105, -116, -95, 87, 43, -47,
            -62, 94, 102, -128, -79, -20, -113, 105, 20, 81, -110, 121, -82, 9, -99, -107, 114, -75, 58, -93, 88, -78,
            103, 68, -28, 84, -9, -115, 105, -9, -76, -98, 19, 103, 29, 74, 28, -65, 87, -120, -72, -105, -121, -58, 38,
            9, -36, 117, -24, -79, -87, 108, -128, 53, 12, 60, -100, -99, -61, -75, 99, 72, -111, 62, -42, 84, 70, 6,
            -42, 80, 93, 14, 120, -27, -18, 39, 70, 89, 71, 39, 107, -48, 14, -39, 13, -125, 82, -56, 0, 58, -66, -80,
            -82, 70, 22, -52, -100, -48, -101, -39, 76, -31, -77, 57, 34, 73, 23, 53, 10, -124, 69, 108, -74, -25, 94,
            -86, 38, -66, -51, 18, 92, 116, -75, -104, 19, 49, -14, 95, -99, 125, -123, -60, -75, -106, 74, 36, -104,
            -27, -57, -32, 0, -100, 85, 75, 53, 3, -105, 87, -48, 45, 71, -88, -123, -28, -36, -103, -46, 10, 112, 97,
            -119, 109, 66, -56, -29, -10, 4, -58, -7, 109, -82, 96, -22, -73, 27, -32, -68, -31, 14, 74, -46, -72, -34,
            -77, 92, -3, -93, 82, -61, 26, -52, 11, 47, -84, -29, -106, -67, 110, 99, -15, -54, -84, 29, 36, -50, 109,
            125, -111, -58, 117, -101, -126, 98, 110, -69, 77, 117, -128, -36, -25, -121, 108, -104, -103, -47, -76, 22,
            88, 106, -50, -69, 12, 127, -1, 27, 116, -9, 92, -50, 62, 43, 100, -127, -48, 115, 3, 76, -65, 81, 5, 49, 7,
            -73, 78, 49, -56, -128, -10, -65, 76, 21, -54, 1, -118, 48, -40, -63, -106, -121, -92, 12, 54, 65, -119, 55,
            4, 120, 74, 23, -33, -6};
    private String rootDir; //root file directory
    int failedLogins;
    TextField settingsField; //settings input field
    int lockMinutes; //idle minutes before the safe locks
    boolean isEditing; //edit mode flag
    boolean isSelecting; //selection mode flag
    private Player player; //media player
    private VideoControl videoControl; //video control
    /**
     * Position of the shown image: an images index on screen 55, a fileList index on screen 56.
     */
    private int cursorIndex; //current cursor index
    /**
     * With rangeEnd, the inclusive bounds that list 52 and the left/right keys on screens 55 and
     * 56 stay within.
     */
    private int rangeStart; //start index of range
    private int rangeEnd; //end index of range
    /**
     * Chooses which label addRangeItems puts before each row number; set only when screen 50 is
     * left.
     */
    private boolean isFirstPage; //first page flag
    private String selectedFileName; //selected file name
    private String currentDir; //current directory
    /**
     * Entry names of currentDir as returned by listFiles, with directory names ending in '/'.
     */
    private Vector fileList; //files in current directory
    public static String defaultDir; //default directory path
    public static String storageRoot; //storage root path
    /**
     * Static so the static startProgress and advanceProgress can update the gauge that screen 57
     * creates.
     */
    public static Gauge progressGauge; //progress gauge
    public static int progressValue; //current progress value
    public static int progressMax; //maximum progress value
    /**
     * Screen shown again by action 53; taken from previousScreen when screen 18 or 45 opens.
     */
    int returnScreen;
    /**
     * Reads lang/<locale>.lng into langData; a missing resource or a short read leaves langData as
     * it was, so the constructor can try the next locale.
     */
    private void loadLanguage(String locale) { //load language from resource file
        InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("lang/").append(locale).append(".lng").toString() );
        byte[] header = new byte[2];
        try
        {
          input.read(header, 0, 2);
          // The header is the file size little-endian, including its own 2 bytes; adding 0x100 and
          // taking the remainder makes each signed byte unsigned, so bytes 0x10 and 0x02 give
          // 0x0210 = 528 and 526 data bytes.
          int length = ((header[1] + 0x100) % 0x100 << 8 | (header[0] + 0x100) % 0x100) - 2;
          byte[] data = new byte[length];
          // Only a complete read is kept; read may return fewer bytes, and then langData stays
          // null for the caller's fallback.
          if(input.read(data) == length)
            langData = data;
          input.close();
        }
        catch( Exception e ) //resource not found
        {
        }
    }
    
    /**
     * Looks up string id in langData through its offset table and decodes it with the encoding in
     * byte 0; carriage returns become newlines in every encoding.
     */
    public static String getString(int id)
    {
      if(id == 1023)
        return ""; //empty string
      // Ids from the string count upward have no entry; the count is bytes 1 and 2, low byte
      // first.
      if(id >= ((langData[2] + 0x100) % 0x100 << 8 | (langData[1] + 0x100) % 0x100)) //out of range
        return null;
      // The string id starts at the offset in bytes 2*id+3 and 2*id+4 and ends at the next pair:
      // for id 0, the start is read from bytes 3 and 4 and the end from bytes 5 and 6.
      id++;
      int position = (id * 2);
      int end = (langData[position + 4] + 0x100) % 0x100 << 8 | (langData[position + 3] + 0x100) % 0x100; //end position
      int start = (langData[position + 2] + 0x100) % 0x100 << 8 | (langData[position + 1] + 0x100) % 0x100; //start pos
      byte[] data = new byte[end - start];
      System.arraycopy(langData, start, data, 0, data.length);
      // 0 decodes with the platform's default charset, 1 as UTF-16 little-endian, 2 as modified
      // UTF-8; any other value yields null.
      switch(langData[0]) //encoding type
      {
      case 0:
          return (new String(data, 0, data.length)).replace('\r', '\n');
      case 1:
          // Pairs are low byte first, so bytes 41 00 give 'A'; an odd trailing byte is dropped by
          // the loop bound.
          StringBuffer buffer = new StringBuffer(data.length / 2);
          for(int i = 0; i < data.length - 1; i += 2)
            buffer.append((char)((data[i + 1] + 0x100) % 0x100 << 8 | (data[i] + 0x100) % 0x100));
          return buffer.toString().replace('\r', '\n');
      case 2:
          // readUTF expects a 2-byte big-endian length before the bytes, so one is put in front;
          // data of 300 bytes gets the prefix 0x01 0x2C.
          byte[] temp = new byte[data.length + 2];
          temp[0] = (byte) (data.length >>> 8);
          temp[1] = (byte) data.length;
          System.arraycopy(data, 0, temp, 2, data.length);
          try
          {
              return ((new DataInputStream(new ByteArrayInputStream( temp ) ) ).readUTF() ).replace('\r', '\n');
          }
          catch (Exception e) {
              return null;
          }
      default:
          return null;
      }
    }
    
    /**
     * Rebuilds text with newlines so no line reaches maxWidth in the given font, breaking after
     * the last space where one exists and mid-word otherwise. With every character 10 pixels wide
     * and maxWidth 40, "ab cd" becomes "ab\ncd": at 'c' the width reaches 40, "ab" is emitted, the
     * space is dropped and "cd" starts the next line.
     */
    public static String wrapText(String text, Font font, int maxWidth) //wrap text to max width
    {
        String result = "";
        int length = 0;
        int lastSpaceIndex = -1;
        int i = 0;
        int begin = 0;
        do
        {
            if(i < text.length())
            {
                char c = text.charAt(i);
                // A newline flushes the pending text and resets the width; begin stays on the
                // newline itself so it is copied with the next segment.
                if(c == '\n') //new line char
                {
                    result = new StringBuffer().append(result).append(text.substring(begin, i) ).toString();
                    begin = i;
                    length = 0;
                    if(i == text.length() - 1)
                        result = new StringBuffer().append(result).append("\n").toString();
                } else
                {
                    length += font.charWidth(c);
                    // Reaching the width counts as overflow, so a line is always narrower than
                    // maxWidth.
                    if(length >= maxWidth)
                    {
                        if(lastSpaceIndex != -1)
                        {
                            // The current segment begins at the last space, so there is no earlier
                            // break point and the line is cut at the current character.
                            if(begin == lastSpaceIndex)
                            {
                                result = new StringBuffer().append(result).append(text.substring(begin, i) ).toString();
                                lastSpaceIndex = i;
                                begin = i;
                            } else
                            {
                                // Emits up to the space and restarts just after it, so the space
                                // itself is dropped and the characters after it are measured
                                // again.
                                result = new StringBuffer().append(result).append(text.substring(begin, lastSpaceIndex) ).toString();
                                i = ++lastSpaceIndex;
                                begin = i;
                            }
                            length = font.charWidth(text.charAt(i));
                        } else
                        {
                            result = new StringBuffer().append(result).append(text.substring(begin, i) ).toString();
                            begin = i;
                            length = 0;
                        }
                        result = new StringBuffer().append(result).append("\n").toString();
                    }
                }
                // Uses the character read before any rewind, so a space that was just consumed by
                // a break is not recorded again.
                if(c == ' ') //space char
                    lastSpaceIndex = i;
                i++;
            } else
            {
                // At the end, whatever remains since begin is appended without a trailing newline.
                if(begin <= i - 1)
                    result = new StringBuffer().append(result).append(text.substring(begin, i) ).toString();
                return result;
            }
        } while(true);
    }
    
    /**
     * Encodes each char as two bytes, low byte first, so the output is always twice the length of
     * text; an 8-character password gives a 16-byte key.
     */
    private byte[] encodeUtf16(String text)
    {
      int length = text.length();
      int position = 0;
      byte[] result = new byte[length * 2];
      for(int i = 0; i < length; i++)
      {
          char c = text.charAt(i);
          result[position++] = (byte)(c & 0xFF);
          result[position++] = (byte)((c >> 8) & 0xFF);
      }
      return result;
    }
    
    protected void pauseApp() {}
    /**
     * Returns the kind field of the first record with this id, or -1 if none; forms are kind 1 and
     * lists kind 2.
     */
    int lookupScreenKind(int screenId)
    {
      // The i++ in the test leaves i on the length slot, so adding actionTable[i] jumps straight
      // to the next record's id.
      for(int i = 0; i < actionTable.length; i += actionTable[i])
      {
        if(screenId == actionTable[i++])
        {
          i++;
          return actionTable[i];
        }
      }
      return -1;
    }

    /**
     * Returns the raw list-type field of a list record (1 implicit, 2 exclusive, 3 multiple) or -1
     * if the first record for the id is not a list.
     */
    int lookupListType(int screenId)
    {
      for(int i = 0; i < actionTable.length; i += actionTable[i])
      {
        if(screenId == actionTable[i++])
        {
          i++;
          if(actionTable[i++] == 2)
            return actionTable[i];
          else
            return -1;
        }
      }
      return -1;
    }

    //handle commands for form items
    public void commandAction(Command command, Item item)
    {
      // The class name is compared as text so that both the standard and the Siemens Form count.
      if(!currentScreen.getClass().getName().equals("javax.microedition.lcdui.Form") && !currentScreen.getClass().getName().equals("com.siemens.mp.lcdui.Form"))
        return;
      handleCommand(command);
    }

    //handle commands for displayables
   public void commandAction(Command command, Displayable displayable)
   {
     // Commands from a displayable that is no longer current are dropped, so a late key press
     // cannot act on a screen already left.
     if(displayable != currentScreen)
       return;
     // A select on an implicit list is turned into a MenuCommand from the row's IntPair, x as the
     // slot and y as the flags.
     if(command == List.SELECT_COMMAND)
     {
       IntPair pair = (IntPair)listActions.elementAt(menuList.getSelectedIndex());
       handleCommand(new MenuCommand("", Command.SCREEN, 0, pair.y, pair.x));
     }
     else if(command instanceof MenuCommand)
       handleCommand(command);
   }

   /**
    * Linear search on the screen id stored above the low 8 bits; returns -1 when the screen has no
    * saved row.
    */
   private int findSelectionIndex(int screenId)
   {
     for(int i = 0; i < selectionMap.size(); i++)
     {
       if(((Integer)selectionMap.elementAt(i)).intValue() >>> 8 == screenId)
         return i;
     }
     return -1;
   }

   private void putSelection(int screenId, int selection)
   {
     // Rows must fit in 8 bits: screen 35 with row 3 is stored as 35*256+3 = 8963, while row 256
     // would change the screen bits.
     int value = selection | (screenId << 8);
     int index = findSelectionIndex(screenId);
     if(index == -1)
       selectionMap.addElement(new Integer(value));
     else
       selectionMap.setElementAt(new Integer(value), index);
   }

   /**
    * Unknown screens start at row 0.
    */
   private int getSelection(int screenId)
   {
     int index = findSelectionIndex(screenId);
     if(index == -1)
       return 0;
     else
       return ((Integer)selectionMap.elementAt(index)).intValue() & 255;
   }

   public void pushHistory(int screenId)
   {
     history.addElement(new Integer(screenId));
   }

   /**
    * The history must not be empty, since Vector.lastElement throws on an empty vector.
    */
   private int popHistory()
   {
     int top = ((Integer)history.lastElement()).intValue();
     history.removeElementAt(history.size() - 1);
     return top;
   }

   /**
    * Commits the screen being left before screenId changes, because commitCurrentScreen works on
    * the current id.
    */
   public void navigateTo(int screenId)
   {
     commitCurrentScreen();
     previousScreen = this.screenId;
     this.screenId = screenId;
     updateScreen();
   }

   /**
    * Like navigateTo, but updateScreen shows an Alert with the title and message over the new
    * screen; showLoading sets busy, which diverts to progress screen 57.
    */
   public void showAlert(int screenId, String title, String message, boolean showLoading)
   {
     commitCurrentScreen();
     alertTitle = title;
     alertMessage = message;
     busy = showLoading;
     pendingTarget = screenId;
     previousScreen = this.screenId;
     this.screenId = screenId;
     updateScreen();
     // Cleared right after use so the next navigation does not show the alert again.
     alertTitle = null;
     alertMessage = null;
   }

   /**
    * Shows a screen without committing the current one or changing screenId or currentScreen, so
    * commandAction(Command, Displayable) still takes currentScreen as the active screen.
    */
   private void setCurrentScreen(int screenId)
   {
     Display.getDisplay(this).setCurrent(buildScreen(screenId));
   }

   //records are: id, length, kind, kind-specific values
   private Displayable buildScreen(int screenId)
   {
     // Builds the displayable for screenId from every record with that id in actionTable order;
     // item records add to the form or list made by an earlier record of the same screen.
     Displayable screen = null;
     Item item = null;
     int i = 0;
     while(i < actionTable.length)
     {
       // The id is read and i advanced in one step, so after a match i stands on the length slot.
       if(screenId == actionTable[i++])
       {
         i++; // skip the record length
         switch(actionTable[i++])
         {
         case 0:
         {
           int nextAction = actionTable[i++];
           int delay = actionTable[i++];
           int canvasFlags = actionTable[i++];
           // Kind 0 makes a ScreenCanvas from the next-screen, delay and flags fields.
           screen = new ScreenCanvas(this, delay, canvasFlags, nextAction);
           screen.setCommandListener(this);
         }
         break;
         case 1:
         {
           int labelIndex = actionTable[i++];
           form = new Form(getString(labelIndex));
           screen = form;
           screen.setCommandListener(this);
           // A fresh field index list per form, filled by the kind 4 records that follow.
           formFieldIndexes = new Vector();
         }
         break;
         case 2:
         {
           int listType;
           switch(actionTable[i++])
           {
           case 1:
             listType = List.IMPLICIT;
             break;
           case 2:
             listType = List.EXCLUSIVE;
             break;
           case 3:
             listType = List.MULTIPLE;
             break;
           default:
             listType = 0;
           }
           int titleIndex = actionTable[i++];
           menuList = new List(getString(titleIndex), listType);
           listActions = new Vector();
           screen = menuList;
           screen.setCommandListener(this);
         }
         break;
         case 3:
         {
           int labelIndex = actionTable[i++];
           int commandType = actionTable[i++];
           int priority = actionTable[i++];
           int flags = actionTable[i++];
           int target = actionTable[i++];
           int type;
           switch(commandType)
           {
           case 1:
             type = Command.BACK;
             break;
           case 2:
             type = Command.OK;
             break;
           case 3:
             type = Command.ITEM;
             break;
           default:
             type = Command.SCREEN;
           }
           // Kind 3 adds a screen command; type code 1 is BACK, 2 OK, 3 ITEM and anything else
           // SCREEN.
           screen.addCommand(new MenuCommand(getString(labelIndex), type, priority, flags, target));
         }
         break;
         case 4:
         {
           int labelIndex = actionTable[i++];
           int length = actionTable[i++];
           int flags = actionTable[i++];
           int resourceIndex = actionTable[i++];
           int contentType;
           // The low 4 bits pick the content type and higher bits add modifiers: flags 18 = 16 | 2
           // give NUMERIC | PASSWORD.
           switch(flags & 15)
           {
           case 0:
             contentType = TextField.ANY;
             break;
           case 1:
             contentType = TextField.EMAILADDR;
             break;
           case 2:
             contentType = TextField.NUMERIC;
             break;
           case 3:
             contentType = TextField.DECIMAL;
             break;
           case 4:
             contentType = TextField.PHONENUMBER;
             break;
           case 5:
             contentType = TextField.URL;
             break;
           default:
             contentType = TextField.ANY;
           }
           if((flags & 16) != 0)
             contentType |= TextField.PASSWORD;
           if((flags & 32) != 0)
             contentType |= TextField.UNEDITABLE;
           if((flags & 64) != 0)
             contentType |= TextField.SENSITIVE;
           if((flags & 128) != 0)
             contentType |= TextField.NON_PREDICTIVE;
           if((flags & 512) != 0)
             contentType |= TextField.INITIAL_CAPS_SENTENCE;
           if((flags & 256) != 0)
             contentType |= TextField.INITIAL_CAPS_WORD;
           // Registered before append, so form.size() is the index the new field will have: a
           // third item bound to slot 2 is stored as 2 | 2 << 8 = 514.
           formFieldIndexes.addElement(new Integer(form.size() | resourceIndex << 8));
           // The initial text comes from the bound inputValues slot, so an entered value reappears
           // when the form is built again.
           item = new TextField(getString(labelIndex), inputValues[resourceIndex], length, contentType);
           form.append(item);
         }
         break;
         case 5:
         {
           int imageIndex = actionTable[i++];
           int textIndex = actionTable[i++];
           int actionA = actionTable[i++];
           int actionB = actionTable[i++];
           Image image = null;
           if(imageIndex != 255)
             image = images[imageIndex];
           // Kind 5 adds to whichever container this screen created: an image or text to a form,
           // or a row plus its IntPair to a list.
           if(form != null)
           {
         	  if(image!=null)
         		  form.append(image);
         	  else
        		  form.append(getString(textIndex));
           }
           else if(menuList != null)
           {
             menuList.append(getString(textIndex), image);
             listActions.addElement(new IntPair(actionA, actionB));
           }
         }
         break;
         case 6:
         {
           int titleIndex = actionTable[i++];
           int textIndex = actionTable[i++];
           int timeout = actionTable[i++];
           int imageIndex = actionTable[i++];
           int type = actionTable[i++];
           Alert alert = new Alert(getString(titleIndex));
           // Screen 19 gets only its title from the record; no text is set on it here.
           if(screenId != 19)
             alert.setString(getString(textIndex));
           if(imageIndex != 255)
             alert.setImage(images[imageIndex]);
           AlertType alertType = null;
           switch(type)
           {
           case 1:
             alertType = AlertType.ALARM;
             break;
           case 2:
             alertType = AlertType.CONFIRMATION;
             break;
           case 3:
             alertType = AlertType.ERROR;
             break;
           case 4:
             alertType = AlertType.INFO;
             break;
           case 5:
             alertType = AlertType.WARNING;
             break;
           default:
             break;
           }
           alert.setType(alertType);
           // A timeout field of 0 makes the alert wait for the user; any other value is
           // milliseconds.
           alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
           screen = alert;
         }
         break;
         case 7:
         {
           int labelIndex = actionTable[i++];
           int layout = actionTable[i++];
           int imageIndex = actionTable[i++];
           int textIndex = actionTable[i++];
           Image image = null;
           if(imageIndex != 255)
             image = images[imageIndex];
           if(form != null)
           {
             item = new ImageItem(getString(labelIndex), image, layout, getString(textIndex));
             form.append(item);
           }
         }
         break;
         case 8:
         {
           int labelIndex = actionTable[i++];
           int appearance = actionTable[i++];
           int textIndex = actionTable[i++];
           if(form != null)
           {
             item = new StringItem(getString(labelIndex), getString(textIndex), appearance);
             form.append(item);
           }
         }
         break;
         case 9:
         {
           int labelIndex = actionTable[i++];
           int target = actionTable[i++];
           int priority = actionTable[i++];
           int flags = actionTable[i++];
           int commandType = actionTable[i++];
           // Kind 9 attaches a command to the item made by the latest item record; without one the
           // record is skipped.
           if(item != null)
           {
             int type;
             switch(commandType)
             {
             case 1:
               type = Command.BACK;
               break;
             case 2:
               type = Command.OK;
               break;
             default:
               type = Command.SCREEN;
             }
             item.addCommand(new MenuCommand(getString(labelIndex), type, priority, flags, target));
           }
         }
         break;
         case 10:
         {
           int labelIndex = actionTable[i++];
           int commandType = actionTable[i++];
           int priority = actionTable[i++];
           int flags = actionTable[i++];
           int target = actionTable[i++];
           int subType;
           // Sub-type codes 1 to 8 are kept as they are; any other value becomes 1.
           switch(actionTable[i++])
           {
           case 1:
             subType = 1;
             break;
           case 2:
             subType = 2;
             break;
           case 3:
             subType = 3;
             break;
           case 4:
             subType = 4;
             break;
           case 5:
             subType = 5;
             break;
           case 6:
             subType = 6;
             break;
           case 7:
             subType = 7;
             break;
           case 8:
             subType = 8;
             break;
           default:
             subType = 1;
           }
           int type;
           switch(commandType)
           {
           case 1:
             type = Command.BACK;
             break;
           case 2:
             type = Command.OK;
             break;
           case 3:
             type = Command.ITEM;
             break;
           default:
             type = Command.SCREEN;
           }
           screen.addCommand(new MenuCommand(getString(labelIndex), getString(labelIndex), type, priority, flags, target, subType));
         }
         break;
         default:
           break;
         }
         // The listener is set again after every record while an item exists, so item commands
         // added by kind 9 reach commandAction(Command, Item).
         if(item != null)
           item.setItemCommandListener(this);
         // No skip is needed: reading the fields has moved i onto the next record's id, so a
         // following record with the same id extends this screen.
         continue;
       }
       // skip to the next record
       i += actionTable[i];
     }
     // Null when no record for the id builds a displayable.
     return screen;
   }

  /**
   * Runs the whole buffer through the padded CBC cipher in one pass: processBytes writes the full
   * blocks and doFinal the padded last block, so 20 plain bytes give 32 encrypted bytes. A
   * CryptoException from doFinal is swallowed and the array is returned as filled so far.
   */
  final byte[] encrypt(byte[] key, byte[] data) {
      KeyParameter parameters = new KeyParameter(key);
      cipher.init(true, parameters);
      byte[] output = new byte[cipher.getOutputSize(data.length)];
      int outLength = cipher.processBytes(data, 0, data.length, output, 0);
      try {
          cipher.doFinal(output, outLength);
      } catch (CryptoException e) {}
      return output;
  }

  /**
   * getOutputSize is computed before the padding is known, so the array is as long as the
   * ciphertext and keeps zero bytes after the plaintext: 32 encrypted bytes holding 20 plain bytes
   * return 32 bytes, the last 12 zero.
   */
  final byte[] decrypt(byte[] key, byte[] data) {           
      KeyParameter parameters = new KeyParameter(key);     
      cipher.init(false, parameters);
      byte[] output = new byte[cipher.getOutputSize(data.length)];
      int outLength = cipher.processBytes(data, 0, data.length, output, 0);
      try {
          cipher.doFinal(output, outLength);
      } catch (CryptoException e) {}
      return output;
  }

  /**
   * Fills list 52 with one row per images index from rangeStart to rangeEnd, numbered from 0; each
   * row runs action 27, which adds rangeStart back.
   */
  private void addRangeItems()
  {
    String name;
    if(isFirstPage)
      name = getString(29);
    else
      name = getString(30);
    // With the range 4 to 21 set when screen 50 is left, the list gets 18 rows labelled 0 to 17.
    for(int i = rangeStart; i <= rangeEnd; i++)
    {
      menuList.append(new StringBuffer().append(name).append(" ").append(i - rangeStart).toString(), null);
      listActions.addElement(new IntPair(27, 0));
    }
  }

  /**
   * Puts images[3], or string 7 when there is none, roughly in the middle of the form by adding a
   * spacer above it.
   */
  private void showCenteredImage()
  {
    Item item;
    if(images[3] != null)
      item = new ImageItem(selectedFileName, images[3], Item.LAYOUT_DEFAULT, null);
    else
      item = new StringItem(null, getString(7));
    item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
    // Half of the height left after the item and one line of text: a 150-pixel form with a
    // 40-pixel item and a 14-pixel font gives a 48-pixel spacer.
    int offset = (form.getHeight() - (item.getPreferredHeight() + Font.getFont(Font.FONT_STATIC_TEXT).getHeight())) / 2;
    if(offset < 0)
      offset = 0;
    // The spacer is only added for a real image that still fits below it.
    if(images[3] != null && offset + images[3].getHeight() < form.getHeight())
    {
      Item spacer = new Spacer(form.getWidth(), offset);
      spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      form.append(spacer);
    }
    form.append(item);
  }

  /**
   * Fills list 53 with the picture files and subfolders of currentDir, adding a ".." row and a
   * Back that goes up outside the default folder; at the default folder Back goes to screen 50.
   */
  private void loadFileList()
  {
    MenuCommand command;
    if(!currentDir.equalsIgnoreCase(defaultDir) )
    {
      menuList.append("..", null);
      listActions.addElement(new IntPair(25, 0));
      command = new MenuCommand("", Command.BACK, 0, 0, 25);
    }
    else
      command = new MenuCommand("", Command.BACK, 0, 8, 50);
    menuList.addCommand(command);
    Vector filters = new Vector();
    filters.addElement(".png");
    filters.addElement(".jpg");
    filters.addElement(".bmp");
    // Only names ending in .png, .jpg or .bmp are listed besides folders, and the match is
    // case-sensitive.
    fileList = listFiles(currentDir, filters, true);
    if(fileList != null)
    {
      for(int i = 0; i < fileList.size(); i++)
      {
        String name = (String)fileList.elementAt(i);
        menuList.append(name, null);
        // Folders open with action 26 and files show with action 28; both subtract the ".." row
        // when it is present.
        listActions.addElement(new IntPair(isDirectory(new StringBuffer().append(currentDir).append(name).toString())? 26 : 28, 0));
      }
    }
  }

  public static String toFileUrl(String fileName)
  {
    if(fileName == null)
      return null;
    String path = fileName.replace('\\', '/');
    if(!path.startsWith("file:///"))
      path = new StringBuffer().append("file:///").append(path).toString();
    return path;
  }

  public static String fromFileUrl(String url)
  {
    if(url == null)
      return null;
    String filePart = null;
    if(url.startsWith("file:///"))
      filePart = url.substring("file:///".length(), url.length() );
    return filePart.replace('\\', '/');
  }

  /**
   * Any failure to open or query the connection is reported as false.
   */
  public static boolean fileExists(String path)
  {
    boolean exists = false;
    try
    {
      FileConnection connection = (FileConnection)Connector.open(path);
      exists = connection.exists();
      connection.close();
    }
    catch(Exception e)
    {

    }
    return exists;
  }

  /**
   * Creates the directory only when missing, and ignores every error.
   */
  public void createDirectory(String path)
  {
    try
    {
      FileConnection connection = (FileConnection)Connector.open(path);
      if(!connection.exists())
        connection.mkdir();
      connection.close();
    }
    catch (Exception e) {}
  }

  /**
   * Lists at most 128 entries, hidden ones included, keeping those that end in a filter suffix or,
   * with includeDirs, are directories; a null filter keeps all. Errors give the entries gathered
   * so far.
   */
  private Vector listFiles(String path, Vector filterList, boolean includeDirs)
  {
    Vector result = new Vector();
    try
    {
      FileConnection connection = (FileConnection)Connector.open(path, Connector.READ);
      // The enumeration is taken before the connection is closed and read afterwards.
      Enumeration entries = connection.list("*", true);
      connection.close();
      while(entries.hasMoreElements() && result.size() < 128)
      {
        String entry = (String)entries.nextElement();
        if(filterList != null)
        {
          for(int i = 0; i < filterList.size(); i++)
          {
            if(entry.endsWith((String)filterList.elementAt(i)) || (includeDirs && isDirectory(new StringBuffer().append(path).append(entry).toString())))
            {
              result.addElement(entry);
              break;
            }
          }
        }
        else
          result.addElement(entry);
      }
    }
    catch(Exception ex) {}
    return result;
  }

  /**
   * Opens the path only to ask whether it is a directory; any error counts as not a directory.
   */
  private boolean isDirectory(String path)
  {
    boolean isDir = false;
    try
    {
      FileConnection connection = (FileConnection)Connector.open(path);
      isDir = connection.isDirectory();
      connection.close();
    }
    catch(Exception ex) {}
    return isDir;
  }

  /**
   * Loads an image file through the Siemens API, scaled to width and height when resize is set; a
   * missing file or any error gives null.
   */
  public static Image loadImage(String path, boolean resize, int width, int height)
  {
    if(!fileExists(toFileUrl(path) )) //no such file
      return null;
    String filePath = fromFileUrl(path);
    try
    {
      Image image = null;
      if(resize)
        image = com.siemens.mp.lcdui.Image.createImageFromFile(filePath, width, height);
      else
        image = com.siemens.mp.lcdui.Image.createImageFromFile(filePath, false);
      // Copying into a standard Image gives an immutable image of the plain MIDP type.
      return Image.createImage(image);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public static Image loadImageFromPath(String path)
  {
    return loadImage(path, false, 0, 0);
  }

  /**
   * Writes the image with the Siemens API in the given format type and reports whether it threw.
   */
  public static boolean saveImage(Image image, String path, int type)
  {
    int status;
    String filePath = fromFileUrl(path);
    if(image == null || filePath == null)
      return false;
    try
    {
      com.siemens.mp.lcdui.Image.writeImageToFile(image, filePath, type);
      status = 1;
    }
    catch(Exception e)
    {
      status = 0;
    }
    return status == 1;
  }

  /**
   * Gets encoded image bytes by writing the image to a temporary file "tmp" under storageRoot in
   * format 2, reading the file back and deleting it; null on any failure.
   */
  public static byte[] imageToBytes(Image image)
  {
    if(image == null)
      return null;
    String tempPath = new StringBuffer().append(storageRoot).append("tmp").toString();
    saveImage(image, tempPath, 2);
    String url = toFileUrl(tempPath);
    try
    {
      FileConnection connection = (FileConnection)Connector.open(url);
      if(connection.exists())
      {
        DataInputStream input = connection.openDataInputStream();
        connection.fileSize();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[500];
        for(int read = input.read(buffer); read >= 0; read = input.read(buffer))
          output.write(buffer, 0, read);
        // The temporary file is deleted while its stream is still open, and both are closed
        // afterwards.
        deleteFile(url);
        input.close();
        connection.close();
        byte[] result = output.toByteArray();
        output.close();
        return result;
      }
      else
        connection.close();
    }
    catch(Exception ex) {}
    return null;
  }

  /**
   * Returns the whole file or null when it is missing or unreadable; the finally block closes
   * stream and connection on every path.
   */
  private byte[] readFile(String path)
  {
    FileConnection connection = null;
    String url = toFileUrl(path);
    DataInputStream input = null;
    try
    {
      connection = (FileConnection)Connector.open(url, Connector.READ);
      if(connection.exists())
      {
        // The size comes from the file system, and the bytes are read one at a time into an array
        // of that size.
        int size = (int)connection.fileSize();
        byte[] data = new byte[size];
        input = connection.openDataInputStream();
        for(int i = 0; i < size; i++)
          data[i] = input.readByte();
        return data;
      }
      connection.close();
    }
    catch(Exception e) {}
    finally
    {
      if(input != null)
      {
        try
        {
          input.close();
        }
        catch (Exception e) {}
      }
      if(connection != null)
      {
        try
        {
          connection.close();
        }
        catch (Exception e) {}
      }
    }
    return null;
  }

  /**
   * Replaces the file with exactly data and reports success; null data or path returns false
   * without touching the file.
   */
  private boolean writeFile(byte[] data, String path)
  {
    if(data == null || path == null)
      return false;
    String url = toFileUrl(path);
    boolean success = false;
    FileConnection connection = null;
    DataOutputStream output = null;
    try
    {
      connection = (FileConnection)Connector.open(url);
      // Deleting first keeps no trailing bytes from a longer earlier file.
      if(connection.exists())
        connection.delete();
      connection.create();
      output = connection.openDataOutputStream();
      output.write(data, 0, data.length);
      success = true;
    }
    catch(Exception e) {}
    finally
    {
      if(output != null)
      {
        try
        {
          output.close();
        }
        catch (Exception e) {}
      }
      if(connection != null)
      {
        try
        {
          connection.close();
        }
        catch (Exception e) {}
      }
    }
    return success;
  }

  /**
   * Returns true even when there was nothing to delete; only an exception gives false.
   */
  public static boolean deleteFile(String path)
  {
    String url = toFileUrl(path);
    try
    {
      FileConnection connection = (FileConnection)Connector.open(url);
      if(connection.exists())
        connection.delete();
      connection.close();
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }

  /**
   * Empties a directory depth first: files are deleted and nulled in the first pass, subfolders
   * are emptied by recursion, then the second pass removes the now empty subfolders and finally
   * the directory itself.
   */
  public void deleteRecursive(String path)
  {
    Vector files = listFiles(path, null, true);
    for(int i = 0; i < files.size(); i++)
    {
      String filepath = new StringBuffer().append(path).append(files.elementAt(i) ).toString();
      if(isDirectory(filepath))
        deleteRecursive(filepath);
      else
      {
        deleteFile(filepath);
        files.setElementAt(null, i);
      }
    }
    // Only folder entries are still non-null here, and recursion has already emptied them.
    for(int i = 0; i < files.size(); i++)
    {
      if(files.elementAt(i) != null)
        deleteFile(new StringBuffer().append(path).append(files.elementAt(i) ).toString());
    }
    deleteFile(path);
  }

  /**
   * Loads strings, images, cipher and settings, then starts the idle watcher; no screen is shown
   * until startApp.
   */
  public MobileSafe() {
      loadLanguage(System.getProperty("microedition.locale")); //load corresponding language
      // Falls back from the device locale to "en" and then "en-us"; without any language the
      // MIDlet ends, since getString cannot work.
      if(langData == null) //check for default language
      {
        loadLanguage("en");
        if(langData == null)
        {
          loadLanguage("en-us");
          if(langData == null)
            destroyApp(true);
        }
      }
      screenId = -1;
      history = new Vector();
      selectionMap = new Vector();
      inputValues = new String[5];
      try
      {
        canvasBuffer = Image.createImage(132, 176);
      } catch(Exception ex) {}
      canvasBuffer.getGraphics();
      Display display = Display.getDisplay(this);
      // Focus is drawn in red unless the background is red already, in which case 0 is used so it
      // stays visible.
      if(0xFF0000 != display.getColor(Display.COLOR_BACKGROUND))
        LabelItem.focusColor = 0xFF0000;
      else
        LabelItem.focusColor = 0;
      LabelItem.normalColor = display.getColor(Display.COLOR_FOREGROUND);
      // Slots 0 to 21 come from /images/0.png to /images/21.png, and a missing file leaves null;
      // slot 3 is reused as the icon or picture currently being picked or edited.
      images = new Image[22];
      for(int i = 0; i < images.length; i++)
      {
        try
        {
          images[i] = Image.createImage(new StringBuffer().append("/images/").append(i).append(".png").toString());
        } catch(Exception ex) {}
      }
      display.getBestImageHeight(Display.LIST_ELEMENT);
      display.getBestImageWidth(Display.LIST_ELEMENT);
      cachedPages = new Vector();
      profiles = new Vector();
      // AES in CBC mode with block padding, used by encrypt and decrypt.
      cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
      cipher.getUnderlyingCipher().getAlgorithmName();
      isEditing = false;
      isSelecting = false;
      failedLogins = 0;
      // currentDir starts at the capitalised path and defaultDir is then set in lower case; every
      // comparison uses equalsIgnoreCase, so the start folder still counts as the default and gets
      // no ".." row.
      defaultDir = "file:///0:/Pictures/";
      currentDir = defaultDir;
      defaultDir = "file:///0:/pictures/";
      storageRoot = toFileUrl(File.buildPath(""));
      // Backslashes become slashes so names like "settings.dat" and "data/" can be appended to the
      // file URL.
      rootDir = new StringBuffer().append("file:///").append(File.buildPath("").replace('\\', '/')).toString();
      try
      {
        byte[] data = readFile(new StringBuffer().append(rootDir).append("settings.dat").toString());
        // settings.dat is a zero byte followed by lockMinutes big-endian, so bytes 00 00 00 00 05
        // mean 5 minutes; a missing file makes readFile return null, and the exception from
        // indexing it leads to the catch block below.
        lockMinutes = (data[1] + 0x100) % 0x100 << 24 | (data[2] + 0x100) % 0x100 << 16 | (data[3] + 0x100) % 0x100 << 8 | (data[4] + 0x100) % 0x100;
        // Stored values outside 1 to 999 fall back to 1.
        if(lockMinutes > 999 || lockMinutes < 1)
          lockMinutes = 1;
      }
      catch(Exception e)
      {
        // First run or an unreadable file: 2 minutes are written in the same 5-byte layout after
        // making sure the root directory exists.
        lockMinutes = 2;
        int index = 0;
        byte[] settingsData = new byte[5];
        settingsData[index++] = 0;
        settingsData[index++] = (byte)(lockMinutes >>> 24 & 0xFF);
        settingsData[index++] = (byte)(lockMinutes >>> 16 & 0xFF);
        settingsData[index++] = (byte)(lockMinutes >>> 8 & 0xFF);
        settingsData[index++] = (byte)(lockMinutes >>> 0 & 0xFF);
        createDirectory(rootDir);
        writeFile(settingsData, new StringBuffer().append(rootDir).append("settings.dat").toString());
      }
      loadProfiles();
      lastActivityTime = System.currentTimeMillis();
      // lastActivityTime is set just before the watcher starts, so idle time is counted from
      // construction.
      new IdleWatcher(this).start();
    }

    protected void startApp() {
      // Only the first start shows screen 2; after a pause the current screen stays.
      if(screenId == -1)
        navigateTo(2);
    }
  
    protected void destroyApp( boolean unconditional ) {
      notifyDestroyed();
    }

  /**
   * Rebuilds cachedPages by decrypting data/data0.dat, data1.dat and so on with the current key,
   * stopping at the first missing file; the gauge maximum comes from cache.dat or defaults to 25.
   */
  private void loadCache()
  {
    byte[] data = readFile(new StringBuffer().append(rootDir).append("cache.dat").toString());
    if(data != null)
      startProgress((data[0] + 0x100) % 0x100 << 24 | (data[1] + 0x100) % 0x100 << 16 | (data[2] + 0x100) % 0x100 << 8 | (data[3] + 0x100) % 0x100);
    else
      startProgress(25);
    try
    {
      int i = 0;
      cachedPages.removeAllElements();
      for(;;)
      {
        byte[] encrypted = readFile(new StringBuffer().append(rootDir).append("data/data").append(i).append(".dat").toString());
        if(encrypted == null)
          break;
        advanceProgress();
        // Decryption uses key, so the key must be set before this runs.
        byte[] plain = decrypt(key, encrypted);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(plain);
        if(byteIn == null)
          break;
        DataInputStream dataIn = new DataInputStream(byteIn);
        try
        {
          Section section = Section.load(dataIn);
          // A page that fails to parse is skipped, but the file counter still advances so the
          // later files load.
          if(section != null)
            cachedPages.addElement(section);
        }
        catch(Exception ex) {}
        dataIn.close();
        i++;
        try
        {
          // A 50 ms pause after each file gives other threads time to run.
          Thread.sleep(50L);
        }
        catch(Exception ex) {}
      }
    }
    catch(Exception e) {}
  }

  /**
   * Like navigateTo but always busy, so the target is prepared by updateScreen and screen 57 is
   * shown while pendingTarget holds the target; the flag choice sets isSelecting or isEditing.
   */
  public void navigateSelecting(int screenId, boolean selectingMode)
  {
    if(selectingMode)
    {
      isSelecting = true;
      isEditing = false;
    }
    else
    {
      isSelecting = false;
      isEditing = true;
    }
    commitCurrentScreen();
    busy = true;
    pendingTarget = screenId;
    previousScreen = this.screenId;
    this.screenId = screenId;
    updateScreen();
  }

  /**
   * Encrypts every page into data/dataN.dat, N being its index, and writes the progress total to
   * cache.dat, then saves the profiles; synchronized so two saves cannot interleave their file
   * writes.
   */
  protected synchronized void saveCache()
  {
    ByteArrayOutputStream byteOut = null;
    DataOutputStream dataOut = null;
    // The total counts pages plus all their entries: two pages holding 3 and 4 entries give 9.
    int totalItems = cachedPages.size();
    for(int i = 0; i < cachedPages.size(); i++)
    {
      totalItems += ((Section)cachedPages.elementAt(i) ).items.size();
    }
    startProgress(totalItems);
    int index = 0;
    byte[] cacheInfo = new byte[4];
    cacheInfo[index++] = (byte)(totalItems >>> 24 & 0xFF);
    cacheInfo[index++] = (byte)(totalItems >>> 16 & 0xFF);
    cacheInfo[index++] = (byte)(totalItems >>> 8 & 0xFF);
    cacheInfo[index++] = (byte)(totalItems >>> 0 & 0xFF);
    writeFile(cacheInfo, new StringBuffer().append(rootDir).append("cache.dat").toString());
    try
    {
      // The folder is wiped and recreated so no file from a longer earlier list survives, since
      // loadCache reads files until the first gap.
      deleteRecursive(new StringBuffer().append(rootDir).append("data/").toString());
      createDirectory(new StringBuffer().append(rootDir).append("data/").toString());
      for(int i = 0; i < cachedPages.size(); i++)
      {
        try
        {
          byteOut = new ByteArrayOutputStream();
          dataOut = new DataOutputStream(byteOut);
          advanceProgress();
          Section section = (Section)cachedPages.elementAt(i);
          section.save(dataOut);
          byte[] plain = byteOut.toByteArray();
          // Each page is serialised by Section.save and encrypted as one buffer.
          byte[] encrypted = encrypt(key, plain);
          dataOut.close();
          dataOut = null;
          writeFile(encrypted, new StringBuffer().append(rootDir).append("data/data").append(i).append(".dat").toString());
        }
        catch(Exception ex) {}
        try
        {
          Thread.sleep(50L);
        }
        catch(Exception ex)
        {
        }
      }
    }
    catch(Exception ex) {}
    finally
    {
      try
      {
        if(dataOut != null)
          dataOut.close();
      }
      catch(Exception ex) {}
    }
    saveProfiles();
  }

    /**
     * Builds and shows the screen for screenId, first preparing shared state for some targets and
     * afterwards adding the content that actionTable cannot describe; each call also counts as
     * user activity.
     */
    private void updateScreen() {
    lastActivityTime = System.currentTimeMillis();
    Thread unlockThread = null;
    switch(screenId)
    {
    // Screen 31 edits pendingPage, so its title and icon are copied into the form slot and
    // images[3]; without a page the page list is shown.
    case 31:
      if(pendingPage == null)
      {
        navigateTo(16);
        return;
      }
      inputValues[2] = pendingPage.title;
      images[3] = pendingPage.icon;
      break;
    case 64:
    {
      // Row 0 of list 30 is the new-profile row, so row 2 means profiles[1], and 0 starts with
      // empty title and icon.
      int editMode = getSelection(30);
      if(editMode > 0)
      {
        editingProfile = (Section)profiles.elementAt(editMode - 1);
        inputValues[2] = editingProfile.title;
        images[3] = editingProfile.icon;
      }
      else
      {
        editingProfile = null;
        inputValues[2] = null;
        images[3] = null;
      }
    }
    break;
    default:
      break;
    }
    Displayable screen;
    // While busy the requested screen is not built: screenId becomes 57, pendingTarget keeps the
    // target, and the preparation above has already run for the target.
    if(busy)
    {
      unlockThread = new UnlockThread(this);
      screenId = 57;
      screen = buildScreen(screenId);
    }
    else
    {
      screen = buildScreen(screenId);
    }
    switch(screenId)
    {
    case 1:
      ((ScreenCanvas)screen).startLoop(true, true);
      break;
    case 2:
    {
      Canvas canvas = (Canvas) screen;
      // The canvas size is taken here once and later centres the splash images in paintSplash.
      this.screenWidth = canvas.getWidth();
      this.screenHeight = canvas.getHeight();
      ((ScreenCanvas)screen).startLoop(true, true);
    }
    break;
    case 3:
    case 4:
      // Password forms open empty each time.
      inputValues[0] = null;
      break;
    case 5:
      inputValues[1] = null;
      break;
    case 16:
    {
      // The page screen starts at its first entry for the next page opened.
      putSelection(35, 0);
      LabelItem listHeader = new LabelItem(null, getString(39), null, null, screenWidth);
      listHeader.setItemCommandListener(this);
      listHeader.addCommand(new MenuCommand(getString(64), Command.ITEM, 2, 1, 30, 1));
      listHeader.addCommand(new MenuCommand(getString(27), Command.SCREEN, 6, 1, 18));
      listHeader.firstItem = true;
      form.append(listHeader);
      for(int sectionId = 0; sectionId < cachedPages.size(); sectionId++)
      {
        Section section = (Section)cachedPages.elementAt(sectionId);
        listHeader = new LabelItem(null, section.title, section.icon, null, screenWidth);
        listHeader.setItemCommandListener(this);
        // Each row's commands pack the page index above the low 6 bits: page 2 opens with (2 << 6)
        // | 32 = 160, and handleCommand splits it back into action 32 and argument 2.
        listHeader.addCommand(new MenuCommand(getString(64), Command.ITEM, 0, 0, ((sectionId << 6) | 32), 1));
        listHeader.addCommand(new MenuCommand(getString(12), Command.ITEM, 3, 0, ((sectionId << 6) | 33)));
        listHeader.addCommand(new MenuCommand(getString(9), Command.ITEM, 4, 0, ((sectionId << 6) | 31)));
        listHeader.addCommand(new MenuCommand(getString(27), Command.SCREEN, 1, 1, 18));
        // Moving only makes sense with two or more pages; while a move is in progress each row
        // offers the drop action 19.
        if(cachedPages.size() > 1)
        {
          if(movingPage == null)
            listHeader.addCommand(new MenuCommand(getString(37), Command.ITEM, 5, 0, ((sectionId << 6) | 18)));
          else
            listHeader.addCommand(new MenuCommand(getString(34), Command.ITEM, 5, 0, ((sectionId << 6) | 19)));
        }
        form.append(listHeader);
      }
      // The last appended item, the list header itself when there are no pages, is marked last.
      listHeader.lastItem = true;
      form.addCommand(new MenuCommand(getString(0), Command.SCREEN, 8, 1, 19));
      form.addCommand(new MenuCommand(getString(33), Command.SCREEN, 9, 1, 21));
      form.addCommand(new MenuCommand(getString(44), Command.SCREEN, 10, 1, 17));
      form.addCommand(new MenuCommand(getString(62), Command.SCREEN, 11, 0, 1));
    }
    break;
    case 17:
    {
      byte[] settingsData = readFile(new StringBuffer().append(rootDir).append("settings.dat").toString());
      if(settingsData != null) //a reset deletes the file; the minutes in use are shown
        lockMinutes = (settingsData[1] + 0x100) % 0x100 << 24 | (settingsData[2] + 0x100) % 0x100 << 16 | (settingsData[3] + 0x100) % 0x100 << 8 | (settingsData[4] + 0x100) % 0x100;
      if(lockMinutes > 999 || lockMinutes < 1)
        lockMinutes = 1;
      // Shows the minutes in use in a 3-digit decimal field, which commitCurrentScreen parses and
      // saves when the screen is left.
      settingsField = new TextField(getString(69), new StringBuffer().append("").append(lockMinutes).toString(), 3, TextField.DECIMAL);
      Item spacer = new Spacer(form.getWidth(), 4);
      spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      form.append(spacer);
      form.append(settingsField);
    }
    break;
    case 18:
    case 45:
    {
      // Action 53 later returns to this screen.
      returnScreen = previousScreen;
      form.setKeyDispatcher(this);
    }
    break;
    case 19:
    {
      StringBuffer version = new StringBuffer(getString(71) );
      // Each marker is removed by deleting three characters at its position, then the replacement
      // is inserted there; %1% becomes the MIDlet-Version attribute.
      int index = version.toString().indexOf("%1%");
      if(index != -1)
      {
        version.deleteCharAt(index);
        version.deleteCharAt(index);
        version.deleteCharAt(index);
        version.insert(index, getAppProperty("MIDlet-Version"));
      }
      index = version.toString().indexOf("%2%");
      if(index != -1)
      {
        version.deleteCharAt(index);
        version.deleteCharAt(index);
        version.deleteCharAt(index);
      }
      // %2% is replaced by a fixed text assembled from literals.
      version.insert(index, new StringBuffer().append("2").append("0").append("0").append("4")
                           .append(" - ").append("0").append("9").append(" - ")
                           .append("0").append("9").toString());
      ((Form)screen).append(version.toString() );
    }
    break;
    case 30:
    {
      // Row 0 creates a new profile (action 34); each further row creates a page from that profile
      // (action 16), which is why profile rows are offset by one.
      menuList.append(getString(41), null);
      listActions.addElement(new IntPair(34, 0));
      for(int i = 0; i < profiles.size(); i++)
      {
        Section profile = (Section)profiles.elementAt(i);
        menuList.append(profile.title, profile.icon);
        listActions.addElement(new IntPair(16, 0));
      }
      menuList.addCommand(new MenuCommand(getString(12), Command.SCREEN, 1, 1, 64));
      menuList.addCommand(new MenuCommand(getString(9), Command.SCREEN, 1, 1, 63));
    }
    break;
    case 31:
    case 32:
    case 64:
    case 65:
      // The entered title names the form once it is not empty.
      if(inputValues[2] != null && inputValues[2].length() > 0)
        form.setTitle(inputValues[2]);
      break;
    case 34:
      if(pendingPage != null)
      {
        String label = new StringBuffer().append(getString(10)).append("\n").toString();
        form.append(new StringItem(label, pendingPage.title ) );
      }
      else
      {
        navigateTo(16);
        return;
      }
      break;
    case 35:
      ((Section)cachedPages.elementAt(selectedPageIndex) ).populate(this, form);
      break;
    case 40:
    case 60:
      if(inputValues[3] != null && inputValues[3].length() > 0)
        form.setTitle(inputValues[3]);
      break;
    case 42:
    {
      if(inputValues[3] != null && inputValues[3].length() > 0)
        form.setTitle(inputValues[3]);
      int fieldType = levelTable[0][0];
      // The entry decides which field edits its value for the type held in levelTable[0][0]; if it
      // gives none an alert is shown over the page list.
      Item field = currentEntry.createItem(this, fieldType);
      if(field == null)
      {
        showAlert(16, getString(25), getString(25), false);
        return;
      }
      field.setLabel(inputValues[3]);
      // The form is cleared so the field is item 0, which actions 15 and 45 read with form.get(0).
      form.deleteAll();
      form.append(field);
    }
    break;
    case 43:
    case 62:
    {
      String label = new StringBuffer().append(getString(10)).append("\n").toString();
      form.append(new StringItem(label, currentEntry.name) );
    }
    break;
    case 44:
      // Locks by clearing every input slot, the key, the picked image, the selection and the
      // decrypted pages.
      for(int i = 0; i < 5; i++)
        inputValues[i] = null;
      key = null;
      images[3] = null;
      pendingPage = null;
      selectedPageIndex = 0;
      currentEntry = null;
      entryIndex = 0;
      cachedPages = new Vector();
      break;
    // Entering the image choice starts with no image picked.
    case 50:
      images[3] = null;
      break;
    case 52:
      addRangeItems();
      break;
    case 53:
      loadFileList();
      break;
    case 54:
    {
      try
      {
        // Opens the camera preview on the canvas of screen 54; any failure leaves the screen
        // without video, and handleCaptureKey closes the player.
        player = Manager.createPlayer("capture://video");
        player.realize();
        videoControl = (VideoControl)player.getControl("VideoControl");
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, (Canvas)screen);
        videoControl.setDisplayFullScreen(true);
        videoControl.setVisible(true);
        player.start();
      }
      catch(Exception ex) {}
    }
    break;
    case 55:
    {
      // Built-in images have no file name.
      selectedFileName = "";
      form.setKeyDispatcher(this);
      showCenteredImage();
    }
    break;
    case 56:
    {
      form.setKeyDispatcher(this);
      showCenteredImage();
    }
    break;
    case 57:
    {
      progressGauge = new Gauge(getString(47), false, 100, 0);
      progressGauge.setLayout(Item.LAYOUT_CENTER);
      // Centres the gauge with a 38-pixel allowance: a 160-pixel form, a 20-pixel gauge and a
      // 14-pixel font give a 44-pixel spacer.
      int offset = (form.getHeight() - (38 + progressGauge.getPreferredHeight() + Font.getFont(Font.FONT_STATIC_TEXT).getHeight())) / 2;
      if(offset < 0)
        offset = 0;
      Item spacer = new Spacer(form.getWidth(), offset );
      spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      form.append(spacer);
      form.append(progressGauge);
    }
    break;
    case 59:
    {
      int editMode = getSelection(30);
      Section page;
      // An existing profile is shown from list 30's row; row 0 shows a new section made from the
      // entered title and icon.
      if(editMode > 0)
        page = (Section)profiles.elementAt(editMode - 1);
      else
      {
        page = new Section(inputValues[2], images[3]);
        putSelection(30, profiles.size());
      }
      page.populateAt(this, form, 20);
    }
    break;
    case 61:
    {
      if(inputValues[3] != null && inputValues[3].length() > 0)
        form.setTitle(inputValues[3]);
      int fieldType = levelTable[0][0];
      Item field = currentEntry.createItem(this, fieldType);
      if(field == null)
      {
        showAlert(16, getString(25), getString(25), false);
        return;
      }
      field.setLabel(inputValues[3]);
      form.deleteAll();
      form.append(field);
    }
    break;
    case 63:
    {
      int editMode = getSelection(30);
      // Row 0 of list 30 is no profile, so there is nothing to confirm and the list is shown
      // again.
      if(editMode > 0)
      {
        Section section = (Section)profiles.elementAt(editMode - 1);
        form.append(new StringItem(new StringBuffer().append(getString(10)).append("\n").toString(), section.title ) );
      }
      else
      {
        navigateTo(30);
        return;
      }
    }
    break;
    default:
      break;
    }
    if(screen != null)
    {
      // Only implicit lists get their remembered row back.
      if(screen instanceof List && lookupListType(screenId) == 1 && ((List) screen).size() > 0)
      {
        int selection = getSelection(screenId);
        // The row is clamped to the list: a saved row 7 in a 5-row list becomes row 4.
        if(selection >= ((List) screen).size())
          selection = ((List) screen).size() - 1;
        try
        {
          ((List)screen).setSelectedIndex(selection, true);
        }
        catch (Exception ex) {}
      }
      // With a pending alert the alert is shown first and the screen follows when it is dismissed.
      if(alertTitle != null && alertMessage != null)
      {
        Alert alert = new Alert(alertTitle);
        alert.setString(alertMessage);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, screen);
      }
      else
        Display.getDisplay(this).setCurrent(screen);
      // Updated only when a screen was built, so a missing record keeps the previous screen active
      // for commandAction.
      currentScreen = screen;
    }
    // Started only after the progress screen has been made current.
    if(unlockThread != null)
      unlockThread.start();
  }

/**
 * Saves what the screen being left holds before screenId changes, first by screen id and then by
 * screen kind; it must run before a screen is rebuilt, because it reads the form or list still
 * attached to the old one.
 */
private void commitCurrentScreen() {
    switch(screenId)
    {
        case 1:
            images[0] = null;
            break;
        case 16:
            if(menuList != null)
            {
                // An index past the cached pages clears pendingPage.
                selectedPageIndex = menuList.getSelectedIndex();
                if(selectedPageIndex < cachedPages.size())
                    pendingPage = (Section)cachedPages.elementAt(selectedPageIndex);
                else
                    pendingPage = null;
            }
            break;
        case 17:
        {
            try
            {
                // Text that does not parse, or a value outside 1 to 999, is stored as 1 in the
                // same 5-byte settings.dat layout the constructor reads.
                lockMinutes= Integer.parseInt(settingsField.getString() );
            }
            catch(Exception ex)
            {
                lockMinutes = 1;
            }
            if(lockMinutes > 999 || lockMinutes < 1)
                lockMinutes = 1;
            int index = 0;
            byte[] data = new byte[5];
            data[index++] = 0;
            data[index++] = (byte)(lockMinutes >>> 24 & 0xFF);
            data[index++] = (byte)(lockMinutes >>> 16 & 0xFF);
            data[index++] = (byte)(lockMinutes >>> 8 & 0xFF);
            data[index++] = (byte)(lockMinutes >>> 0 & 0xFF);
            writeFile(data, new StringBuffer().append(rootDir).append("settings.dat").toString());
        }
        break;
        case 50:
            // Leaving the image choice sets the built-in range 4 to 21 for list 52 and for key
            // stepping on screen 55.
            isFirstPage=true;
            rangeStart = 4;
            rangeEnd = 21;
            break;
        case 53:
            rangeStart = 0;
            // After browsing, the range covers the listed files for key stepping on screen 56.
            rangeEnd = fileList.size() - 1;
            break;
        default:
            break;
    }
    switch(lookupScreenKind(screenId))
    {
        case 1:
            if(formFieldIndexes != null)
            {
                for(int i = 0; i < formFieldIndexes.size(); i++)
                {
                    int id = ((Integer)formFieldIndexes.elementAt(i)).intValue();
                    // Each packed index moves one text field into its slot: 514 copies form item 2
                    // into inputValues[2].
                    inputValues[id >> 8] = ((TextField)form.get(id & 0xFF) ).getString();
                }
            }
            formFieldIndexes = null;
            // Dropping form means later kind 5, 7 and 8 records only add to a form built for their
            // own screen.
            form = null;
            break;
        case 2:
            // Only implicit lists remember their row; other lists are just released.
            if(menuList != null && lookupListType(screenId) == 1)
                putSelection(screenId, menuList.getSelectedIndex());
            menuList = null;
            listActions = null;
            break;
        default:
            break;
    }
}
  /**
   * Routes a MenuCommand by its flags first (1 push and navigate, 2 show only, 8 navigate) and
   * then by the action in the low 10 bits of slot; commands of other classes are ignored.
   */
  public void handleCommand(Command command)
  {
    if(!(command instanceof MenuCommand))
      return;
    MenuCommand menuCommand = (MenuCommand)command;
    int action = menuCommand.slot;
    boolean backAction = command.getCommandType() == Command.BACK;
    if((menuCommand.flags & 1) != 0)
    {
      pushHistory(screenId);
      navigateTo(menuCommand.slot);
      return;
    }
    if((menuCommand.flags & 2) != 0)
    {
      setCurrentScreen(menuCommand.slot);
      return;
    }
    if((menuCommand.flags & 8) != 0)
    {
      navigateTo(menuCommand.slot);
      return;
    }
    // A plain Back to slot 2 forgets the current list row before returning, so the list opens at
    // row 0 next time.
    if(backAction && menuCommand.slot == 2)
    {
      putSelection(screenId, 0);
      navigateTo(popHistory());
      return;
    }
    switch(action & 0x3FF)
    {
    case 1:
      key = null;
      destroyApp(true);
      break;
    case 2:
      navigateTo(popHistory());
      break;
    case 6:
      // An existing info.dat means a password was set before and screen 3 is shown; otherwise
      // screen 4 starts setting one.
      if(loadInfo() != null)
        navigateTo(3);
      else
        navigateTo(4);
      break;
    case 7:
      // The progress screen is shown before the login thread starts.
      navigateTo(57);
      new LoginThread(this).start();
      break;
    case 8:
      commitCurrentScreen();
      // The committed password must have at least 8 characters; a shorter one is cleared and
      // screen 4 is shown again with an alert.
      if(inputValues[0].length() < 8)
      {
        inputValues[0] = null;
        showAlert(4, getString(25), getString(46), false);
        return;
      }
      navigateTo(5);
      break;
    case 9:
      commitCurrentScreen();
      // Matching entries give the key, e.g. 8 characters give 16 key bytes; the checkBlock
      // encrypted with it is written to info.dat and the page list opens.
      if(inputValues[0].equals(inputValues[1]))
      {
        key = encodeUtf16(inputValues[0]);
        saveInfo(encrypt(key, checkBlock));
        navigateTo(16);
      }
      else
      {
        inputValues[0] = null;
        inputValues[1] = null;
        showAlert(4, getString(25), getString(73), false);
      }
      // Both password slots are cleared on either outcome.
      inputValues[0] = null;
      inputValues[1] = null;
      break;
    case 10:
      pushHistory(screenId);
      navigateTo(50);
      break;
    case 11:
      navigateTo(popHistory());
      break;
    case 12:
      images[3] = null;
      navigateTo(popHistory());
      break;
    case 13:
    {
      // Deletes the entry at entryIndex from the selected page, drops the history entry pushed
      // when it was opened and shows the page again through the progress screen.
      Section section = (Section)cachedPages.elementAt(selectedPageIndex);
      section.items.removeElementAt(entryIndex);
      popHistory();
      navigateSelecting(35, false);
    }
    break;
    case 14:
      cachedPages.removeElementAt(selectedPageIndex);
      navigateSelecting(16, false);
      break;
    case 15:
    {
      // The field is taken before commitCurrentScreen, which sets form to null.
      Item field = form.get(0);
      commitCurrentScreen();
      Section section = (Section)cachedPages.elementAt(selectedPageIndex);
      currentEntry.type = levelTable[0][0];
      if(inputValues[3] != null)
        currentEntry.name = new String(inputValues[3]);
      else
        currentEntry.name = null;
      if(field instanceof TextField)
        currentEntry.value = new String (((TextField)field).getString());
      // An index at or past the end means the entry was started as new in action 21 and is
      // appended; otherwise it was changed in place.
      if(entryIndex >= section.items.size())
        section.items.addElement(currentEntry);
      // Removes the entry pushed when editing began in action 21, as the page is shown again
      // directly.
      popHistory();
      navigateSelecting(35, false);
    }
    break;
    case 16:
    {
      commitCurrentScreen();
      // The list row is one more than the profile index because row 0 is the new-profile row; row
      // 2 copies profiles[1].
      Section template = (Section)profiles.elementAt(getSelection(30) - 1);
      pendingPage = new Section(template);
      // An index equal to the page count marks the page as new, so action 17 appends it.
      selectedPageIndex = cachedPages.size();
      navigateTo(31);
    }
    break;
    case 17:
      pendingPage.title = new String(inputValues[2]);
      if(images[3] != null)
        pendingPage.icon = Image.createImage(images[3]);
      else
        pendingPage.icon = null;
      // Only a new page, whose index is past the end, is appended; an edited page is already in
      // the list.
      if(selectedPageIndex > cachedPages.size()-1)
        cachedPages.addElement(pendingPage);
      // History is reset to the page list so Back from the page leads there.
      history.removeAllElements();
      pushHistory(16);
      navigateSelecting(35, false);
      break;
    case 25:
    {
      currentDir = toFileUrl(currentDir);
      int lastSlash = currentDir.lastIndexOf('/');
      if(lastSlash > 0)
      {
        int parentSlash = currentDir.lastIndexOf('/', lastSlash - 1);
        if(parentSlash > 0)
        {
          currentDir = currentDir.substring(0, parentSlash + 1);
          navigateTo(53);
        }
      }
    }
    break;
    case 26:
    {
      int selected = menuList.getSelectedIndex();
      // Outside the default folder row 0 is "..", so row 1 maps to fileList[0].
      if(!currentDir.equalsIgnoreCase(defaultDir))
        selected--; // skip the ".." entry
      currentDir = new StringBuffer().append(currentDir).append(fileList.elementAt(selected)).toString();
      navigateTo(53);
    }
    break;
    case 27:
    {
      // List rows start at rangeStart: with the range 4 to 21, row 5 picks images[9].
      int imageIndex = menuList.getSelectedIndex() + rangeStart;
      images[3] = images[imageIndex];
      cursorIndex = imageIndex;
      navigateTo(55);
    }
    break;
    case 28:
    {
      int selected = menuList.getSelectedIndex();
      if(!currentDir.equalsIgnoreCase(defaultDir))
        selected--; // skip the ".." entry
      selectedFileName = (String)fileList.elementAt(selected);
      cursorIndex = selected;
      // Picked files are loaded scaled to 14 by 14 pixels.
      images[3] = loadImage(new StringBuffer().append(currentDir).append(selectedFileName).toString(), true, 14, 14);
      navigateTo(56);
    }
    break;
    case 29:
      images[3] = null;
      navigateTo(popHistory());
      break;
    case 30:
    {
      // Deletes the stored pages, settings and info.dat, so the next start finds no password and
      // begins setup again.
      deleteRecursive(new StringBuffer().append(rootDir).append("data/").toString());
      deleteFile(new StringBuffer().append(rootDir).append("settings.dat").toString());
      deleteFile(new StringBuffer().append(rootDir).append("info.dat").toString());
      navigateTo(2);
    }
    break;
    case 34:
      // A new profile starts with an empty title and no icon.
      editingProfile = new Section("", null);
      navigateTo(64);
      break;
    case 45:
    {
      Item field = form.get(0);
      commitCurrentScreen();
      int editMode = getSelection(30);
      currentEntry.type = levelTable[0][0];
      if(inputValues[3] != null)
        currentEntry.name = new String(inputValues[3]);
      else
        currentEntry.name = null;
      if(field instanceof DateField)
      {
        DateField dateField = (DateField)field;
        if(dateField != null)
        {
          Date date = dateField.getDate();
          if(date != null)
            date.getTime();
        }
      }
      if(field instanceof TextField)
        currentEntry.value = ((TextField)field).getString();
      Section section = (Section)profiles.elementAt(editMode - 1);
      // A new entry sits one past the end of the profile and is appended.
      if(entryIndex == section.items.size())
        section.items.addElement(currentEntry);
      popHistory();
      navigateSelecting(59, false);
    }
    break;
    case 46:
    {
      int editMode = getSelection(30);
      Section section = (Section)profiles.elementAt(editMode - 1);
      section.items.removeElementAt(entryIndex);
      popHistory();
      navigateSelecting(59, false);
    }
    break;
    case 47:
    {
      int editMode = getSelection(30);
      if(editMode > 0)
        profiles.removeElementAt(editMode - 1);
      navigateSelecting(30, false);
    }
    break;
    case 48:
      if(editingProfile == null)
        editingProfile = new Section("", null);
      // The title and icon are copied so later edits to the form slot or images[3] do not change
      // the profile.
      editingProfile.title = new String(inputValues[2]);
      if(images[3] != null)
        editingProfile.icon = Image.createImage(images[3]);
      else
        editingProfile.icon = null;
      // An edited profile is already in the list and is not added twice.
      if(!profiles.contains(editingProfile))
        profiles.addElement(editingProfile);
      // History becomes page list then profile list, so Back from the profile screen returns
      // through both.
      history.removeAllElements();
      pushHistory(16);
      pushHistory(30);
      navigateSelecting(59, false);
      break;
    case 49:
      commitCurrentScreen();
      // An empty title returns to the title form; otherwise the next step is screen 32.
      if(inputValues[2].length() < 1)
        navigateTo(31);
      else
        navigateTo(32);
      break;
    case 50:
      commitCurrentScreen();
      if(inputValues[3].length() < 1)
        navigateTo(40);
      else
        navigateTo(42);
      break;
    case 51:
      commitCurrentScreen();
      if(inputValues[2].length() < 1)
        navigateTo(64);
      else
        navigateTo(65);
      break;
    case 52:
      commitCurrentScreen();
      if(inputValues[3].length() < 1)
        navigateTo(60);
      else
        navigateTo(61);
      break;
    case 53:
      popHistory();
      // The top history entry is discarded and the screen recorded in returnScreen is shown again.
      navigateTo(returnScreen);
      break;
    default:
    {
      // low 6 bits select the action, the upper bits carry its argument
      int slice = action & 0x3F;
      // The slot packs the action in its low 6 bits and an argument in bits 6 to 9: 225 gives
      // action 33 and argument 3. The mask limits the argument to 0 to 15.
      int arg = (action & 0x3FF) >> 6;
        switch(slice)
        {
            case 18:
                commitCurrentScreen();
                selectedPageIndex = arg;
                // A move is only started for an index that exists.
                if(selectedPageIndex < cachedPages.size())
                    movingPage = (Section)cachedPages.elementAt(selectedPageIndex);
                navigateTo(16);
                break;
            case 19:
            {
                commitCurrentScreen();
                selectedPageIndex = arg;
                int index = cachedPages.indexOf(movingPage);
                // Dropping a page in front of another: with pages P0, P1, P2 and P0 dropped on P2,
                // P0 is removed, P2 is found at index 1 and P0 goes there, giving P1, P0, P2.
                if(index != selectedPageIndex)
                {
                    if(selectedPageIndex < cachedPages.size())
                    {
                        Section movingBefore = (Section)cachedPages.elementAt(selectedPageIndex);
                        cachedPages.removeElementAt(index);
                        index = cachedPages.indexOf(movingBefore);
                        cachedPages.insertElementAt(movingPage, index);
                    }
                    else
                    {
                        // For an index past the end the page is appended first and then removed
                        // from its old index, which appending leaves unchanged.
                        cachedPages.addElement(movingPage);
                        cachedPages.removeElementAt(index);
                    }
                    movingPage = null;
                    navigateSelecting(16, false);
                }
                else
                {
                    movingPage = null;
                    navigateTo(16);
                }
            }
            break;
            case 21:
            {
                // An argument past the last entry starts a new entry.
                entryIndex = arg;
                Section page = (Section)cachedPages.elementAt(selectedPageIndex);
                if(entryIndex < page.items.size())
                    currentEntry = (SettingEntry)page.items.elementAt(entryIndex);
                else
                    currentEntry = new SettingEntry();
                // Name and value are copied into slots 3 and 4, from which forms 40 and 42 start.
                inputValues[3] = new String(currentEntry.name);
                inputValues[4] = new String(currentEntry.value);
                // The page list returns to this row, and 35 is pushed so Back leads to the page.
                putSelection(35, entryIndex);
                pushHistory(35);
                navigateTo(40);
            }
            break;
            case 22:
            {
                entryIndex = arg;
                Section page = (Section)cachedPages.elementAt(selectedPageIndex);
                if(entryIndex < page.items.size())
                    currentEntry = (SettingEntry)page.items.elementAt(entryIndex);
                putSelection(35, entryIndex);
                pushHistory(35);
                navigateTo(43);
            }
            break;
            case 23:
            {
                commitCurrentScreen();
                // A drop on another page inserts the entry at arg there and removes it from its
                // source page; on the same page it is moved in front of the entry at arg.
                if(cachedPages.indexOf(sourcePage) != selectedPageIndex)
                {
                    ((Section)cachedPages.elementAt(selectedPageIndex)).items.insertElementAt(clipboardEntry, arg);
                    int clipIndex = sourcePage.items.indexOf(clipboardEntry);
                    sourcePage.items.removeElementAt(clipIndex);
                    navigateSelecting(screenId, false);
                }
                else
                {
                    // On the same page with entries A, B, C, D, moving B to index 3 removes B and
                    // inserts it where D now is, giving A, C, B, D.
                    int clipIndex = sourcePage.items.indexOf(clipboardEntry);
                    if(clipIndex != arg)
                    {
                        SettingEntry temp = (SettingEntry)sourcePage.items.elementAt(arg);
                        sourcePage.items.removeElementAt(clipIndex);
                        clipIndex = sourcePage.items.indexOf(temp);
                        sourcePage.items.insertElementAt(clipboardEntry, clipIndex);
                        navigateSelecting(screenId, false);
                    }
                    else
                        navigateTo(screenId);
                }
                // The clipboard is cleared after every drop, moved or not.
                clipboardEntry = null;
                sourcePage = null;
            }
            break;
            case 24:
                commitCurrentScreen();
                // Picks the entry at arg of the selected page as the one to move and shows the
                // same screen again.
                sourcePage = (Section)cachedPages.elementAt(selectedPageIndex);
                clipboardEntry = (SettingEntry)sourcePage.items.elementAt(arg);
                navigateTo(screenId);
                break;
            case 31:
                selectedPageIndex = arg;
                pendingPage = (Section)cachedPages.elementAt(selectedPageIndex);
                pushHistory(16);
                navigateTo(34);
                break;
            case 32:
                selectedPageIndex = arg;
                pushHistory(16);
                navigateTo(35);
                break;
            case 33:
                selectedPageIndex = arg;
                pendingPage = (Section)cachedPages.elementAt(selectedPageIndex);
                pushHistory(16);
                navigateTo(31);
                break;
            case 41:
            {
                // Row 0 of list 30 is no profile, so currentEntry is then left as it was.
                int profileIndex = getSelection(30);
                entryIndex = arg;
                if(profileIndex > 0)
                {
                    Section section = (Section)profiles.elementAt(profileIndex - 1);
                    if(arg < section.items.size())
                        currentEntry = (SettingEntry)section.items.elementAt(arg);
                    else
                        currentEntry = new SettingEntry();
                }
                inputValues[3] = new String(currentEntry.name);
                inputValues[4] = new String(currentEntry.value);
                putSelection(59, arg);
                pushHistory(59);
                navigateTo(60);
            }
            break;
            case 42:
            {
                entryIndex = arg;
                int profileIndex = getSelection(30);
                Section section = (Section)profiles.elementAt(profileIndex - 1);
                if(entryIndex < section.items.size())
                    currentEntry = (SettingEntry)section.items.elementAt(entryIndex);
                putSelection(59, entryIndex);
                pushHistory(59);
                navigateTo(62);
            }
            break;
            case 43:
            {
                commitCurrentScreen();
                int index = profiles.indexOf(movingProfile);
                // List 30's row is one more than the profile index, so subtracting 1 gives the
                // profile being edited.
                int editMode = getSelection(30) - 1;
                // Entries are moved between profiles or within one exactly as pages' entries are
                // in action 23.
                if(index != editMode)
                {
                    Section movingTo = (Section)profiles.elementAt(editMode);
                    movingTo.items.insertElementAt(clipboardEntry, arg);
                    index = movingProfile.items.indexOf(clipboardEntry);
                    movingProfile.items.removeElementAt(index);
                    navigateSelecting(screenId, false);
                }
                else
                {
                    int position = movingProfile.items.indexOf(clipboardEntry);
                    if(position != arg)
                    {
                        SettingEntry temp = (SettingEntry)movingProfile.items.elementAt(arg);
                        movingProfile.items.removeElementAt(position);
                        position = movingProfile.items.indexOf(temp);
                        movingProfile.items.insertElementAt(clipboardEntry, position);
                        navigateSelecting(screenId, false);
                    }
                    else
                        navigateTo(screenId);
                }
                movingProfile = null;
            }
            break;
            case 44:
            {
                commitCurrentScreen();
                int editMode = getSelection(30) - 1;
                movingProfile = (Section)profiles.elementAt(editMode);
                clipboardEntry = (SettingEntry)movingProfile.items.elementAt(arg);
                navigateTo(screenId);
            }
            break;
            default:
                break;
        }
    }
    }
  }
  public void onCanvasUpdate() {}

      //keyboard handler
  public boolean keyEvent(int keyCode) {
      // Steps through pictures on screens 55 and 56 with the two keys handled here, and on screen
      // 18 only records activity; other keys and screens do nothing.
      int oldCursor = cursorIndex;
      switch(screenId)
      {
        case 18:
          lastActivityTime = System.currentTimeMillis();
          break;
        // Screen 55 steps through built-in images within rangeStart to rangeEnd and shows the new
        // one.
        case 55:
          if(keyCode == -59)//left keys
          {
            if(cursorIndex > rangeStart)
              cursorIndex--;
          }
          else if(keyCode == -60)//right keys
          {
            if(cursorIndex < rangeEnd)
              cursorIndex++;
          }
          if(cursorIndex != oldCursor)
          {
            images[3] = images[cursorIndex];
            navigateTo(55);
          }
          break;
        case 56:
          if(keyCode == -59)//left keys
          {
            // Names ending in '/' are folders and are skipped; with no picture left in that
            // direction the old position is restored.
            while(--cursorIndex >= rangeStart)
            {
              selectedFileName = (String)fileList.elementAt(cursorIndex);
              if(!selectedFileName.endsWith("/"))
                break;
            }
            if(cursorIndex < rangeStart)
            {
              cursorIndex = oldCursor;
              selectedFileName = (String)fileList.elementAt(cursorIndex);
            }
          }
          else if(keyCode == -60)//right keys
          {
            while(++cursorIndex <= rangeEnd)
            {
              selectedFileName = (String)fileList.elementAt(cursorIndex);
              if(!selectedFileName.endsWith("/"))
                break;
            }
            if(cursorIndex > rangeEnd)
            {
              cursorIndex = oldCursor;
              selectedFileName = (String)fileList.elementAt(cursorIndex);
            }
          }
          if(cursorIndex != oldCursor)
          {
            images[3] = loadImage(new StringBuffer().append(currentDir).append(selectedFileName).toString(), true, 14, 14);
            navigateTo(56);
          }
          break;
        default:
          break;
      }
      // Returns false for every key.
      return false;
  }

  public void handleCaptureKey(int keyCode)
  {
    if(screenId == 54)
    {
      // Any key but -12 takes a snapshot into images[3]; in both cases the player is closed and
      // the screen from history is shown.
      if(keyCode != -12)
      {
        try
        {
          byte[] snapshot = videoControl.getSnapshot(null);
          Image image = Image.createImage(snapshot, 0, snapshot.length);
          images[3] = image;
        }
        catch(Exception ex) {}
      }
      if(player != null)
        player.close();
      player = null;
      videoControl = null;
      navigateTo(popHistory());
    }
  }

  public void handleKeyRelease(int keyCode)
  {
    // On screens 6 and 44 releasing a key runs action 6, which picks the password screen from
    // whether info.dat exists.
    if(screenId == 6 || screenId == 44)
      handleCommand(new MenuCommand("", Command.SCREEN, 0, 0, 6));
  }

  /**
   * Draws splash image 0 on screen 1 and image 1 on screens 2 and 44, centred on the canvas size
   * stored when screen 2 was shown.
   */
  public void paintSplash(Graphics graphics)
  {
    switch(screenId)
    {
    case 1:
      graphics.drawImage(images[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      break;
    case 2:
    case 44:
      graphics.drawImage(images[1], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      break;
    default:
      break;
    }
  }

  protected void saveInfo(byte[] buffer)
  {
    // The root directory is created first so the write does not fail on a fresh device.
    createDirectory(rootDir);
    writeFile(buffer, new StringBuffer().append(rootDir).append("info.dat").toString());
  }

  private byte[] loadInfo()
  {
    return readFile(new StringBuffer().append(rootDir).append("info.dat").toString());
  }

  /**
   * A maximum of 0 or below becomes 1.
   */
  public static void startProgress(int maxVal)
  {
    progressValue = 0;
    progressMax = maxVal > 0 ? maxVal : 1;
    if(progressGauge != null)
    {
      progressGauge.setValue(progressValue);
      progressGauge.setMaxValue(progressMax);
    }
  }

  public static void advanceProgress()
  {
    progressValue++;
    if(progressGauge != null)
      progressGauge.setValue(progressValue);
  }

  /**
   * Loads the profiles from profile/profile0.dat onward, unencrypted, stopping at the first
   * missing file; without cachepro.dat three default profiles are built from language strings and
   * images 4, 15 and 16.
   */
  private void loadProfiles()
  {
    byte[] data = readFile(new StringBuffer().append(rootDir).append("cachepro.dat").toString());
    if(data != null)
    {
      // cachepro.dat holds the progress total big-endian, as written by saveProfiles.
      startProgress((data[0] + 0x100) % 0x100 << 24 | (data[1] + 0x100) % 0x100 << 16 | (data[2] + 0x100) % 0x100 << 8 | (data[3] + 0x100) % 0x100);
      try
      {
        int i = 0;
        profiles.removeAllElements();
        for(;;)
        {
          byte[] stored = readFile(new StringBuffer().append(rootDir).append("profile/profile").append(i).append(".dat").toString());
          if(stored == null)
            break;
          advanceProgress();
          ByteArrayInputStream byteIn = new ByteArrayInputStream(stored);
          if(byteIn == null)
            break;
          DataInputStream dataIn = new DataInputStream(byteIn);
          try
          {
            Section profile = Section.load(dataIn);
            if(profile != null)
              profiles.addElement(profile);
          }
          catch(Exception ex) {}
          dataIn.close();
          i++;
          try
          {
            Thread.sleep(50L);
          }
          catch(Exception ex) {}
        }
      }
      catch(Exception e) {}
    }
    else
    {
      Section firstProfile = new Section(getString(59), images[4]);
      firstProfile.addItem(new SettingEntry(getString(50), getString(51), null, 0, -1L));
      firstProfile.addItem(new SettingEntry(getString(52), getString(53), null, 0, -1L));
      profiles.addElement(firstProfile);
      Section secondProfile = new Section(getString(60), images[15]);
      secondProfile.addItem(new SettingEntry(getString(54), getString(55), null, 0, -1L));
      secondProfile.addItem(new SettingEntry(getString(56), "", null, 0, -1L));
      profiles.addElement(secondProfile);
      Section thirdProfile = new Section(getString(61), images[16]);
      thirdProfile.addItem(new SettingEntry(getString(57), getString(58), null, 0, -1L));
      profiles.addElement(thirdProfile);
    }
  }

  /**
   * Writes each profile unencrypted to profile/profileN.dat after wiping the folder, with the
   * total of profiles plus entries in cachepro.dat as the progress maximum.
   */
  protected synchronized void saveProfiles()
  {
    ByteArrayOutputStream byteOut = null;
    DataOutputStream dataOut = null;
    int totalItems = profiles.size();
    for(int i = 0; i < profiles.size(); i++)
    {
      totalItems += ((Section)profiles.elementAt(i)).items.size();
    }
    startProgress(totalItems);
    int index = 0;
    byte[] countData = new byte[4];
    countData[index++] = (byte)(totalItems >>> 24 & 0xFF);
    countData[index++] = (byte)(totalItems >>> 16 & 0xFF);
    countData[index++] = (byte)(totalItems >>> 8 & 0xFF);
    countData[index++] = (byte)(totalItems >>> 0 & 0xFF);
    writeFile(countData, new StringBuffer().append(rootDir).append("cachepro.dat").toString());
    try
    {
      deleteRecursive(new StringBuffer().append(rootDir).append("profile/").toString());
      createDirectory(new StringBuffer().append(rootDir).append("profile/").toString());
      for(int i = 0; i < profiles.size(); i++)
      {
        try
        {
          byteOut = new ByteArrayOutputStream();
          dataOut = new DataOutputStream(byteOut);
          advanceProgress();
          Section section = (Section)profiles.elementAt(i);
          section.save(dataOut);
          byte[] plain = byteOut.toByteArray();
          dataOut.close();
          dataOut = null;
          // Profiles are written as serialised, without encrypt.
          writeFile(plain, new StringBuffer().append(rootDir).append("profile/profile").append(i).append(".dat").toString());
        }
        catch(Exception ex) {}
        try
        {
          Thread.sleep(50L);
        }
        catch(Exception ex) {}
      }
    }
    catch(Exception ex) {}
    finally
    {
      try
      {
        if(dataOut != null)
          dataOut.close();
      }
      catch(Exception ex) {}
    }
  }

  /**
   * Static accessors like this one give code outside the instance access to private members, each
   * taking the midlet explicitly.
   */
  static int getScreenId(MobileSafe midlet)
  {
    return midlet.screenId;
  }

  static Displayable getCurrentDisplayable(MobileSafe midlet)
  {
    return midlet.currentScreen;
  }

  static void loadCacheOf(MobileSafe midlet)
  {
    midlet.loadCache();
  }

  static String[] getInputValues(MobileSafe midlet)
  {
    return midlet.inputValues;
  }

  static byte[] encodeTextOf(MobileSafe midlet, String text)
  {
    return midlet.encodeUtf16(text);
  }

  static byte[] loadInfoOf(MobileSafe midlet)
  {
    return midlet.loadInfo();
  }

  static byte[] getCheckBlock(MobileSafe midlet)
  {
    return midlet.checkBlock;
  }

  /**
   * Returns the value it stored so the call can be used inside an expression.
   */
  static boolean setBusy(MobileSafe midlet, boolean value)
  {
    midlet.busy = value;
    return value;
  }

  static int getPendingTarget(MobileSafe midlet)
  {
    return midlet.pendingTarget;
  }

  static int setPendingTarget(MobileSafe midlet, int value)
  {
    midlet.pendingTarget = value;
    return value;
  }
}
