/*
 * Callback contract for a fingerprint dialog, covering success, cancel, error, failure and
 * new-enrollment outcomes with a token.
 */
package me.velrevan.libraries.callback;

import me.velrevan.libraries.utils.FingerprintToken;

public interface FingerprintDialogSecureCallback {
    void onAuthenticationSucceeded();
    void onAuthenticationCancel();
    void onAuthenticationError();
    void onAuthenticationFailed();
    void onNewFingerprintEnrolled(FingerprintToken token);
}
