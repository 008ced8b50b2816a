/*
 * Background password check: encodes the first input value into the MobileSafe key, clears that
 * input, decrypts the stored info block and compares its leading bytes with the check block. A
 * match resets failedLogins and navigates to screen 16; otherwise an alert is shown, and the third
 * consecutive failure goes to screen 46 and resets the count.
 */
package unnamed;

class LoginThread extends Thread {
    private final MobileSafe safe;

    LoginThread(MobileSafe safe) {
        this.safe = safe;
    }

    public void run() {
        MobileSafe.startProgress(100);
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
                // Any exception, including a decrypted block shorter than the check block, counts
                // as a mismatch.
                matches = false;
            }

            if (matches) {
                safe.failedLogins = 0;
                safe.navigateSelecting(16, true);
            } else {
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
