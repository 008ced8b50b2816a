/*
 * Full-screen canvas whose behaviour depends on the flag value 4. With it set, key presses,
 * repeats and releases go to the owner, and the thread started by startLoop repaints and calls
 * onCanvasUpdate in a loop paced to at least 200 ms per pass. Without it, the thread waits up to
 * timeout ms or until a key release, then hands the owner a MenuCommand carrying flags and key.
 * Painting always delegates to the owner's paintSplash.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas implements Runnable {
   private MobileSafe owner;
   private int timeout;
   private int key;
   public boolean repeating;
   public boolean repaintEnabled;
   int flags;
   private long lastTick;

   public ScreenCanvas(MobileSafe owner, int timeout, int flags, int key) {
      this.flags = flags;
      this.owner = owner;
      this.timeout = timeout;
      this.key = key;
   }

   public void startLoop(boolean repeating, boolean repaintEnabled) {
      this.repeating = repeating;
      this.repaintEnabled = repaintEnabled;
      (new Thread(this)).start();
   }

   protected void paint(Graphics graphics) {
      this.owner.paintSplash(graphics);
   }

   protected void keyPressed(int keyCode) {
      if ((this.flags & 4) != 0) {
         this.owner.handleCaptureKey(keyCode);
      }
   }

   protected void keyRepeated(int keyCode) {
      if ((this.flags & 4) != 0) {
         this.owner.handleCaptureKey(keyCode);
      }
   }

   protected void keyReleased(int keyCode) {
      if ((this.flags & 4) != 0) {
         this.owner.handleKeyRelease(keyCode);
      } else {
         // A key release ends the wait early and makes the resulting command carry flags 0 and
         // slot 6.
         this.key = 6;
         this.flags = 0;
         synchronized (this) {
            this.notifyAll();
         }
      }
   }

   public void run() {
      if ((this.flags & 4) != 0) {
         // Update loop, at most one pass every 200 ms
         do {
            if (this.repaintEnabled) {
               this.repaint();
               this.serviceRepaints();
               this.owner.onCanvasUpdate();
            }

            // A pass taking 50 ms sleeps 150 ms; one taking over 200 ms does not sleep at all.
            long elapsed = System.currentTimeMillis() - this.lastTick;
            if (elapsed < 200L) {
               try {
                  Thread.sleep(200L - elapsed);
               } catch (Exception e) {
               }
            }

            this.lastTick = System.currentTimeMillis();
         } while (this.repeating);
      } else {
         synchronized (this) {
            try {
               // A timeout of 0 waits until notified.
               this.wait(this.timeout);
            } catch (Exception e) {
            }
         }

         this.owner.handleCommand(new MenuCommand("", Command.SCREEN, 0, this.flags, this.key));
      }
   }

   public void hideNotify() {
   }

   public void showNotify() {
   }
}
