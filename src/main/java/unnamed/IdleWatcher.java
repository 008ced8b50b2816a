/*
 * Background thread that wakes every second and compares time since MobileSafe.lastActivityTime
 * with lockMinutes, then moves any screen with id above 2 to screen 44, or only repaints screen 44
 * while it is shown.
 */
package unnamed;

class IdleWatcher extends Thread {
   MobileSafe safe;

   IdleWatcher(MobileSafe safe) {
      this.safe = safe;
   }

   public void run() {
      while (true) {
         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }

         // Minutes become milliseconds: lockMinutes 5 gives 300000.
         if (System.currentTimeMillis() - MobileSafe.lastActivityTime > this.safe.lockMinutes * 60 * 1000) {
            if (MobileSafe.getScreenId(this.safe) == 44) {
               try {
                  ((ScreenCanvas) MobileSafe.getCurrentDisplayable(this.safe)).repaint();
               } catch (Exception e) {
               }
               continue;
            }

            if (MobileSafe.getScreenId(this.safe) > 2) {
               this.safe.navigateTo(44);
               MobileSafe.lastActivityTime = System.currentTimeMillis();
            }
         }
      }
   }
}
