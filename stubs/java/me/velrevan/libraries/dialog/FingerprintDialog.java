// Stand-in for the fingerprint dialog of the outside fingerprint library (package
// me.velrevan.libraries), which no registry serves. The app only declares a field of this type
// (SettingPasscodeActivity) and never creates or calls one, so no members are stood in for;
// fingerprint prompts in this project go through androidx.biometric.
package me.velrevan.libraries.dialog;

public class FingerprintDialog {
}
