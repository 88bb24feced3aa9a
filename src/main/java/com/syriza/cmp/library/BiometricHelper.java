/*
 * Static helpers around AndroidX BiometricManager and BiometricPrompt. They check whether the
 * device can authenticate now or has biometric support with nothing enrolled, build a settings
 * Intent for enrollment, and build the PromptInfo for a prompt. Each overload without an
 * authenticators argument delegates to its int overload with BIOMETRIC_STRONG | BIOMETRIC_WEAK.
 * Callers therefore get the same authenticator set across checks, enrollment and prompts unless
 * they pass their own.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

public class BiometricHelper {
    public static boolean canAuthenticate_login(Context context) {
        return canAuthenticate_login(context, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    public static boolean canAuthenticate_login(Context context, int authenticators) {
        // True only for BIOMETRIC_SUCCESS. Any other status, such as no hardware, nothing enrolled
        // or a required security update, gives false.
        return BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean canAuthenticate_enroll(Context context) {
        return canAuthenticate_enroll(context, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    public static boolean canAuthenticate_enroll(Context context, int authenticators) {
        // True only when the authenticators are supported but nothing is enrolled, which is the
        // case where getEnrollBiometricIntent is useful.
        return BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    public static boolean canAuthenticate_enroll_login(Context context) {
        return canAuthenticate_enroll_login(context, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    public static boolean canAuthenticate_enroll_login(Context context, int authenticators) {
        BiometricManager biometricManager = BiometricManager.from(context);
        // True when the device is ready now or would be ready after enrollment. Because ||
        // short-circuits, the manager is queried a second time only when the first result is not
        // BIOMETRIC_ERROR_NONE_ENROLLED.
        return biometricManager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED || biometricManager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static Intent getEnrollBiometricIntent() {
        return getEnrollBiometricIntent(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    public static Intent getEnrollBiometricIntent(int authenticators) {
        // From API 30 the enroll screen receives the allowed authenticators. API 28 and 29 fall
        // back to fingerprint enrollment, which ignores the authenticators argument, and older
        // releases open the general security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                    .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, authenticators);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
        else
            return new Intent(Settings.ACTION_SECURITY_SETTINGS);
    }

    public static BiometricPrompt.PromptInfo getBiometricPromptInfo(String title, String subtitle, String descriptionText) {
        return BiometricHelper.getBiometricPromptInfo(title, subtitle, descriptionText, BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    public static BiometricPrompt.PromptInfo getBiometricPromptInfo(String title, String subtitle, String descriptionText, int authenticators) {
        // descriptionText becomes the negative button label. No separate description line is set
        // on the prompt.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(authenticators)
                .setNegativeButtonText(descriptionText)
                .build();
        return promptInfo;
    }
}
