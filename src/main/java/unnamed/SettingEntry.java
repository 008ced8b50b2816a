/*
 * Named string value with an integer type, converted to and from the byte layout Section stores,
 * and to a LabelItem or TextField for display and editing. Strings use little-endian UTF-16 like
 * Section's title. toBytes handles types 0, 1, 2, 4 and 5 and returns null for others; fromBytes
 * returns null for type -1, or for another type with a non-empty value.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public class SettingEntry {
   String name;
   String value;
   int type;

   SettingEntry() {
      this.name = "";
      this.value = "";
      this.type = 0;
   }

   SettingEntry(String name, String value, Image image, int type, long stamp) {
      this.name = name;
      this.value = value;
      this.type = type;
   }

   // Layout: type (4 bytes), name length (4), name, value length (4), value; all big-endian
   static SettingEntry fromBytes(byte[] data) {
      SettingEntry entry = new SettingEntry();
      // A big-endian int from the first four bytes: 00 00 00 05 gives type 5.
      entry.type = (data[0] + 256) % 256 << 24 | (data[1] + 256) % 256 << 16 | (data[2] + 256) % 256 << 8
            | (data[3] + 256) % 256;
      if (entry.type == -1) {
         return null;
      }

      int nameLength = (data[4] + 256) % 256 << 24 | (data[5] + 256) % 256 << 16 | (data[6] + 256) % 256 << 8
            | (data[7] + 256) % 256;
      // With an empty name the default "" is kept and the value length follows directly at offset
      // 8.
      int pos = 8;
      if (nameLength > 0) {
         entry.name = readString(data, 8, nameLength);
         pos = 8 + nameLength;
      }

      // The four pos++ reads leave pos at the first value byte: name length 6 puts the value
      // length at 14 and the value at 18.
      int valueLength = (data[pos++] + 256) % 256 << 24 | (data[pos++] + 256) % 256 << 16
            | (data[pos++] + 256) % 256 << 8 | (data[pos++] + 256) % 256;
      if (valueLength > 0) {
         switch (entry.type) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
               entry.value = readString(data, pos, valueLength);
               break;
            case 3:
            // Type 3 or an unknown type still returns an entry with value "" when the value length
            // is 0; only a non-empty value gives null.
            default:
               return null;
         }
      }

      return entry;
   }

   byte[] toBytes() {
      switch (this.type) {
         case 0:
         case 1:
         case 2:
         case 4:
         case 5: {
            byte[] valueBytes = null;
            int valueLength;
            // Null or empty strings are written as length 0 with no bytes and read back as "".
            if (this.value != null && this.value.length() != 0) {
               int count = this.value.length();
               int pos = 0;
               valueBytes = new byte[count * 2];
               for (int i = 0; i < count; i++) {
                  char ch = this.value.charAt(i);
                  valueBytes[pos++] = (byte) (ch & 255);
                  valueBytes[pos++] = (byte) (ch >> 8 & 255);
               }
               valueLength = valueBytes.length;
            } else {
               valueLength = 0;
            }

            byte[] nameBytes = null;
            int nameLength;
            if (this.name != null && this.name.length() != 0) {
               int count = this.name.length();
               int pos = 0;
               nameBytes = new byte[count * 2];
               for (int i = 0; i < count; i++) {
                  char ch = this.name.charAt(i);
                  nameBytes[pos++] = (byte) (ch & 255);
                  nameBytes[pos++] = (byte) (ch >> 8 & 255);
               }
               nameLength = nameBytes.length;
            } else {
               nameLength = 0;
            }

            // 4 type bytes, 4 name-length bytes, the name, 4 value-length bytes, the value: name
            // "ab" and value "xyz" give 8 + 4 + 4 + 6 = 22.
            byte[] data = new byte[8 + nameLength + 4 + valueLength];
            data[0] = (byte) (this.type >>> 24 & 255);
            data[1] = (byte) (this.type >>> 16 & 255);
            data[2] = (byte) (this.type >>> 8 & 255);
            data[3] = (byte) (this.type >>> 0 & 255);
            data[4] = (byte) (nameLength >>> 24 & 255);
            data[5] = (byte) (nameLength >>> 16 & 255);
            data[6] = (byte) (nameLength >>> 8 & 255);
            data[7] = (byte) (nameLength >>> 0 & 255);
            if (nameLength > 0 && nameBytes != null) {
               System.arraycopy(nameBytes, 0, data, 8, nameLength);
            }

            int offset = 8 + nameLength;
            data[offset++] = (byte) (valueLength >>> 24 & 255);
            data[offset++] = (byte) (valueLength >>> 16 & 255);
            data[offset++] = (byte) (valueLength >>> 8 & 255);
            data[offset++] = (byte) (valueLength >>> 0 & 255);
            if (valueLength > 0 && valueBytes != null) {
               System.arraycopy(valueBytes, 0, data, offset, valueLength);
            }

            return data;
         }
         case 3:
         default:
            return null;
      }
   }

   /**
    * A null source leaves name and value null and type 0.
    */
   SettingEntry(SettingEntry other) {
      if (other != null) {
         if (other.name != null) {
            this.name = new String(other.name);
         }

         if (other.value != null) {
            this.value = new String(other.value);
         }

         this.type = other.type;
      }
   }

   // Decodes little-endian UTF-16 code units
   static String readString(byte[] data, int offset, int length) {
      // Bytes pair as low then high; an odd length drops the last byte, so length 5 yields 2
      // chars.
      StringBuffer buffer = new StringBuffer(length / 2);

      for (int i = 0; i < length - 1; i += 2) {
         buffer.append((char) (((data[i + 1 + offset] + 256) % 256 << 8) | ((data[i + offset] + 256) % 256)));
      }

      return buffer.toString();
   }

   LabelItem toItem() {
      switch (this.type) {
         case -2:
            return null;
         case 0:
         case 1:
         case 2:
         case 4:
         case 5:
            if (this.value == null && this.name == null) {
               return null;
            }

            // Returns null only when both strings are null; a space follows the value, and a null
            // value appends as the text "null".
            return new LabelItem(this.name, (new StringBuffer()).append(this.value).append(" ").toString(), null, null, 132);
         case 3:
         default:
            return null;
      }
   }

   Item createItem(ItemCommandListener listener, int mode) {
      // TextField throws if the value is longer than 127 characters.
      return new TextField(this.name, this.value, 127, TextField.ANY);
   }
}
