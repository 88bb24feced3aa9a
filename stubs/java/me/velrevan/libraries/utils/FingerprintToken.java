// Stand-in for the fingerprint token of the outside fingerprint library (package
// me.velrevan.libraries), which no registry serves. Only the type is used, as the parameter of
// FingerprintDialogSecureCallback.onNewFingerprintEnrolled; nothing calls a member of it.
package me.velrevan.libraries.utils;

public class FingerprintToken {
}
