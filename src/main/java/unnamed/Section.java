/*
 * Titled list of SettingEntry objects with an optional 14x14 icon, which can be deep-copied,
 * written to and read from data streams, and laid out on a Form. save writes length-prefixed
 * blocks in a fixed order: title as little-endian UTF-16, icon bytes from MobileSafe.imageToBytes,
 * entry count, then each entry's toBytes; load reads that same order back. Both advance the shared
 * progress once per entry. populateAt turns entries into LabelItems with commands whose slot packs
 * an action id and the entry index, plus one extra item while fewer than 10 entries exist.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Section {
    String title;
    Vector items;
    Image icon;
    int selectedIndex;

    Section(String title, Image image) {
        // Starts at -1; load does not store it, so loaded sections also start at -1.
        this.selectedIndex = -1;
        if (image != null) {
            // Only the top-left 14x14 pixels are kept; an image smaller than that makes
            // createImage throw.
            this.icon = Image.createImage(image, 0, 0, 14, 14, Sprite.TRANS_NONE);
        }

        this.title = new String(title);
        this.items = new Vector();
    }

    Section(Section other) {
        this.title = other.title;
        if (other.icon != null) {
            // The icon and every entry are copied, so editing the copy leaves the source
            // unchanged; the title string is shared, as strings are immutable.
            this.icon = Image.createImage(other.icon);
        } else {
            this.icon = null;
        }

        this.items = new Vector();
        int size = other.items.size();
        for (int i = 0; i < size; i++) {
            SettingEntry entry = (SettingEntry) other.items.elementAt(i);
            if (other != null) {
                this.items.addElement(new SettingEntry(entry));
            }
        }

        this.selectedIndex = other.selectedIndex;
    }

    void save(DataOutputStream stream) {
        try {
            if (this.title != null || this.title.length() > 0) {
                // Title as little-endian UTF-16 code units
                int length = this.title.length();
                int pos = 0;
                // Each char becomes two bytes, low byte first: 'A' is written as 0x41, 0x00, and a
                // 5-char title gives length 10.
                byte[] titleBytes = new byte[length * 2];

                for (int i = 0; i < length; i++) {
                    char ch = this.title.charAt(i);
                    titleBytes[pos++] = (byte) (ch & 255);
                    titleBytes[pos++] = (byte) (ch >> 8 & 255);
                }

                stream.writeInt(titleBytes.length);
                stream.write(titleBytes);
            } else {
                stream.writeInt(0);
            }

            // A null result is written as length 0, which load reads as no icon.
            byte[] iconBytes = MobileSafe.imageToBytes(this.icon);
            if (iconBytes != null) {
                stream.writeInt(iconBytes.length);
                stream.write(iconBytes);
            } else {
                stream.writeInt(0);
            }

            // Entries whose toBytes returns null, such as type 3, are written as length 0 and
            // skipped on load, so the stored count can exceed the entries read back.
            int size = this.items.size();
            stream.writeInt(size);

            for (int i = 0; i < size; i++) {
                byte[] entryBytes = ((SettingEntry) this.items.elementAt(i)).toBytes();
                MobileSafe.advanceProgress();
                if (entryBytes != null) {
                    stream.writeInt(entryBytes.length);
                    stream.write(entryBytes);
                } else {
                    stream.writeInt(0);
                }
            }

        } catch (Exception e) {
        }
    }

    static Section load(DataInputStream stream) {
        // Read errors are swallowed and leave lengths at 0, so a short stream gives an empty or
        // partial section rather than an exception.
        if (stream == null) {
            return null;
        } else {
            int titleLength = 0;

            try {
                titleLength = stream.readInt();
            } catch (Exception e) {
            }

            byte[] titleBytes = null;
            if (titleLength != 0) {
                titleBytes = new byte[titleLength];

                try {
                    stream.read(titleBytes);
                } catch (Exception e) {
                }
            }

            int length = titleBytes != null ? titleBytes.length : 0;
            StringBuffer buffer = new StringBuffer(length / 2);

            for (int i = 0; i < length - 1; i += 2) {
                // Rebuilds each char from low then high byte; adding 256 and taking % 256 turns a
                // signed byte such as -1 into 255. An odd trailing byte is dropped.
                buffer.append((char) (((titleBytes[i + 1] + 256) % 256 << 8) + ((titleBytes[i] + 256) % 256)));
            }

            String title = buffer.toString();
            int iconLength = 0;

            try {
                iconLength = stream.readInt();
            } catch (Exception e) {
            }

            byte[] iconBytes = null;
            if (iconLength != 0) {
                iconBytes = new byte[iconLength];

                try {
                    stream.read(iconBytes);
                } catch (Exception e) {
                }
            }

            Image image = null;
            if (iconBytes != null && iconBytes.length > 0) {
                try {
                    // Icon bytes that fail to decode leave the section without an icon.
                    image = Image.createImage(iconBytes, 0, iconBytes.length);
                } catch (Exception e) {
                }
            }

            Section section = new Section(title, image);
            int count = 0;

            try {
                count = stream.readInt();
            } catch (Exception e) {
            }

            for (int i = 0; i < count; i++) {
                int entryLength = 0;

                try {
                    entryLength = stream.readInt();
                } catch (Exception e) {
                }

                if (entryLength != 0) {
                    byte[] entryBytes = new byte[entryLength];

                    try {
                        stream.read(entryBytes);
                    } catch (Exception e) {
                    }

                    MobileSafe.advanceProgress();
                    SettingEntry entry = SettingEntry.fromBytes(entryBytes);
                    section.items.addElement(entry);
                }
            }

            return section;
        }
    }

    void addItem(SettingEntry entry) {
        this.items.addElement(entry);
    }

    void populate(MobileSafe safe, Form form) {
        // Offset 0 is the case in which the clipboard-dependent command is added.
        this.populateAt(safe, form, 0);
    }

    void populateAt(MobileSafe safe, Form form, int offset) {
        form.setTitle(this.title);
        int width = form.getWidth();
        LabelItem item = null;
        int index;

        for (index = 0; index < this.items.size(); index++) {
            item = ((SettingEntry) this.items.elementAt(index)).toItem();
            // Marking the first item lets traversal up from it keep focus.
            if (index == 0 && item != null) {
                item.firstItem = true;
            }

            if (item != null) {
                // Command slots carry the command id in the low 6 bits and the entry index above them
                MenuCommand primaryCommand = new MenuCommand(MobileSafe.getString(12), Command.ITEM, 1, 0, 21 + offset & 63 | index << 6, 1);
                MenuCommand secondaryCommand = new MenuCommand(MobileSafe.getString(9), Command.ITEM, 2, 0, 22 + offset & 63 | index << 6);
                MenuCommand withClipboardCommand = new MenuCommand(MobileSafe.getString(34), Command.ITEM, 3, 0, 23 + offset & 63 | index << 6);
                MenuCommand withoutClipboardCommand = new MenuCommand(MobileSafe.getString(37), Command.ITEM, 3, 0, 24 + offset & 63 | index << 6);
                // Fixed slot 45 and flags 1, so this command carries no entry index.
                MenuCommand screenCommand = new MenuCommand(MobileSafe.getString(27), Command.ITEM, 4, 1, 45);
                item.setItemCommandListener(safe);
                item.addCommand(primaryCommand);
                item.addCommand(secondaryCommand);
                // Only with offset 0 does a third command appear, chosen by whether clipboardEntry
                // is set.
                if (offset == 0) {
                    if (safe.clipboardEntry == null) {
                        item.addCommand(withoutClipboardCommand);
                    } else {
                        item.addCommand(withClipboardCommand);
                    }
                }

                item.addCommand(screenCommand);
                form.append(item);
            }
        }

        // After the loop, index equals the entry count, so the extra item appears only below 10
        // entries and its slot carries that count: 4 entries give 21 | 4 << 6 = 277.
        if (index < 10) {
            item = new LabelItem(null, MobileSafe.getString(75), null, null, 132);
            MenuCommand newEntryCommand = new MenuCommand(MobileSafe.getString(38), Command.SCREEN, 1, 0, 21 + offset & 63 | index << 6, 1);
            item.setPreferredSize(width, 0);
            item.setItemCommandListener(safe);
            item.addCommand(newEntryCommand);
            form.append(item);
        }

        // Marks the extra item, or else the last entry's item, so traversal down from it keeps
        // focus.
        if (item != null) {
            item.lastItem = true;
        }
    }
}
