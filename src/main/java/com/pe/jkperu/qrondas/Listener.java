/*
 * Callback pair NFCReadFragment uses to tell its host when it shows and closes.
 */
package com.pe.jkperu.qrondas;

public interface Listener {
    public void onDialogDisplayed();
    public void onDialogDismissed();
}
