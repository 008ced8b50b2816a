/*
 * Background task whose state-changing part runs under a lock on its runtime class, so two
 * instances never run that part at once. In editing state it saves the cache, in selecting state
 * it reloads the cache, and on screen 6 it repeats the password check LoginThread performs.
 * Afterwards, outside the lock, it clears the busy state, navigates to the pending target unless
 * the screen id is still 6, and resets the pending target to -1.
 */
package unnamed;

class UnlockThread extends Thread {
    private final MobileSafe safe;

    UnlockThread(MobileSafe safe) {
        this.safe = safe;
    }

    public void run() {
        synchronized (getClass()) {
            if (safe.isEditing) {
                safe.saveCache();
                safe.isEditing = false;
                safe.isSelecting = false;
            } else if (safe.isSelecting) {
                MobileSafe.loadCacheOf(safe);
                safe.isEditing = false;
                safe.isSelecting = false;
            } else if (MobileSafe.getScreenId(safe) == 6) {
                safe.key = MobileSafe.encodeTextOf(safe, MobileSafe.getInputValues(safe)[0]);
                MobileSafe.getInputValues(safe)[0] = null;
                byte[] info = MobileSafe.loadInfoOf(safe);
                if (info != null) {
                    boolean matches = true;
                    try {
                        byte[] decrypted = safe.decrypt(safe.key, info);
                        // The decrypted block must start with the expected check bytes
                        for (int i = 0; i < MobileSafe.getCheckBlock(safe).length; i++) {
                            if (MobileSafe.getCheckBlock(safe)[i] != decrypted[i]) {
                                matches = false;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        matches = false;
                    }

                    if (matches) {
                        safe.failedLogins = 0;
                        safe.navigateSelecting(16, true);
                    } else {
                        // failedLogins counts consecutive failures. The third failure navigates to 46
                        // and resets the count, while a match resets it to 0.
                        safe.failedLogins++;
                        if (safe.failedLogins < 3) {
                            safe.showAlert(3, MobileSafe.getString(25), MobileSafe.getString(73), false);
                        } else {
                            safe.navigateTo(46);
                            safe.failedLogins = 0;
                        }
                    }
                } else {
                    safe.showAlert(3, MobileSafe.getString(25), MobileSafe.getString(73), false);
                }
            }
        }

        MobileSafe.setBusy(safe, false);
        // After a successful check has navigated to screen 16 the id is no longer 6, so the
        // pending target is still applied.
        if (MobileSafe.getScreenId(safe) != 6) {
            safe.navigateTo(MobileSafe.getPendingTarget(safe));
        }
        MobileSafe.setPendingTarget(safe, -1);
    }
}
