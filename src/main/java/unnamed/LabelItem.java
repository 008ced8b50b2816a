/*
 * Custom form item that draws an optional icon at top left, text wrapped beside it, and an
 * optional image centred below the text, with its size fixed once in the constructor. The
 * constructor works out the height from the wrapped line count and icon height and records where
 * the bottom image goes; paint then draws at those offsets. Text colour comes from the shared
 * static normalColor or focusColor according to the focused flag, which traverse sets and
 * traverseOut clears.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabelItem extends CustomItem {
   private String text;
   private Image topIcon;
   private Image bottomIcon;
   private int textX;
   private int bottomIconX;
   private int bottomIconY;
   private int width;
   private int height;
   private boolean focused;
   public boolean firstItem;
   public boolean lastItem;
   public static int normalColor;
   public static int focusColor;

   public LabelItem(String label, String content, Image icon, Image bottomImage, int itemWidth) {
      super(label);
      Font font = Font.getFont(Font.FONT_STATIC_TEXT);
      int lineHeight = font.getHeight();
      int iconWidth = 0;
      int iconHeight = 0;
      if (icon != null) {
         this.topIcon = Image.createImage(icon);
         // Text starts after the icon width plus the width of one space.
         iconWidth = this.topIcon.getWidth() + font.charWidth(' ');
         iconHeight = this.topIcon.getHeight();
      }

      this.width = itemWidth;
      // Height starts at one line or the icon height, whichever is taller; each newline in the
      // wrapped text then adds one line height.
      this.height = iconHeight > lineHeight ? iconHeight : lineHeight;
      this.textX = iconWidth;
      if (content != null) {
         // Wrapping uses only the width left after the icon column.
         this.text = MobileSafe.wrapText(content, font, itemWidth - iconWidth);

         for (int i = 0; i < this.text.length(); i++) {
            if (this.text.charAt(i) == '\n') {
               this.height += lineHeight;
            }
         }
      }

      int bottomHeight = 0;
      if (bottomImage != null) {
         this.bottomIcon = Image.createImage(bottomImage);
         bottomHeight = this.bottomIcon.getHeight();
         // Centred horizontally: item width 132 and image width 40 give x = 46.
         this.bottomIconX = (this.width - this.bottomIcon.getWidth()) / 2;
      }

      // The bottom image starts right under the text block, and its height then extends the item.
      this.bottomIconY = this.height;
      this.height += bottomHeight;
   }

   public int getMinContentWidth() {
      return this.width;
   }

   public int getMinContentHeight() {
      return this.height;
   }

   public int getPrefContentWidth(int height) {
      return this.getMinContentWidth();
   }

   public int getPrefContentHeight(int width) {
      return this.getMinContentHeight();
   }

   public void paint(Graphics graphics, int w, int h) {
      // The colour is saved here and restored at the end so the caller's graphics colour is
      // unchanged.
      int color = graphics.getColor();
      if (this.topIcon != null) {
         graphics.drawImage(this.topIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (this.text != null) {
         if (this.focused) {
            graphics.setColor(focusColor);
         } else {
            graphics.setColor(normalColor);
         }

         graphics.drawString(this.text, this.textX, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (this.bottomIcon != null) {
         graphics.drawImage(this.bottomIcon, this.bottomIconX, this.bottomIconY, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setColor(color);
   }

   protected void traverseOut() {
      this.focused = false;
      this.repaint();
   }

   protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
      // Every traversal counts as user activity, resetting the idle timer that IdleWatcher checks.
      MobileSafe.lastActivityTime = System.currentTimeMillis();
      boolean keepFocus = false;
      this.focused = true;
      // Keep focus when moving up from the first item or down from the last item
      if (this.firstItem && dir == Canvas.UP) {
         keepFocus = true;
         this.focused = true;
      }

      if (this.lastItem && dir == Canvas.DOWN) {
         keepFocus = true;
         this.focused = true;
      }

      this.repaint();
      // True keeps focus in this item at the list ends; false lets the form move focus on.
      return keepFocus;
   }
}
