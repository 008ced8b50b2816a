/*
 * Platform Command that carries two extra ints, flags and slot, into which ScreenCanvas and
 * Section pack the meaning of the command; the icon constructors fetch a centre-key icon by id.
 */
package unnamed;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.resource.Resource;

public class MenuCommand extends Command {
   int flags;
   int slot;

   MenuCommand(String label, int commandType, int priority, int flags, int slot) {
      super(label, commandType, priority);
      this.flags = flags;
      this.slot = slot;
   }

   MenuCommand(String label, String longLabel, int commandType, int priority, int flags, int slot, int iconId) {
      super(label, longLabel, commandType, priority, Resource.getCenterKeyIcon(iconId));
      this.flags = flags;
      this.slot = slot;
   }

   MenuCommand(String label, int commandType, int priority, int flags, int slot, int iconId) {
      // The same text serves as both short and long label.
      super(label, label, commandType, priority, Resource.getCenterKeyIcon(iconId));
      this.flags = flags;
      this.slot = slot;
   }
}
