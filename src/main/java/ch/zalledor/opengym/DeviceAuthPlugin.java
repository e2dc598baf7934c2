package ch.zalledor.opengym;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Device credential check: confirms it is the person at the phone.
 *
 * Devices with no screen lock reject `not-secure` rather than auto-verifying. On Android
 * 10+ a BiometricPrompt asks for a biometric or the device credential; below that the
 * platform credential screen (`createConfirmDeviceCredentialIntent`) is launched instead.
 */
@CapacitorPlugin(name = "DeviceAuth")
public class DeviceAuthPlugin extends Plugin {

    /**
     * May be null; every caller treats null as no screen lock.
     */
    private KeyguardManager keyguard() {
        return (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @PluginMethod
    public void check(PluginCall call) {
        KeyguardManager km = keyguard();
        JSObject result = new JSObject();
        // Reports false rather than failing when the keyguard service is missing.
        result.put("secure", km != null && km.isDeviceSecure());
        call.resolve(result);
    }

    @PluginMethod
    public void verify(PluginCall call) {
        KeyguardManager km = keyguard();
        // A device with no lock is rejected `not-secure` instead of counting as verified.
        if (km == null || !km.isDeviceSecure()) {
            call.reject("no screen lock", "not-secure");
            return;
        }
        // Used as the prompt title, or as the credential screen's title below Android 10.
        String reason = call.getString("reason", "Confirm it's you");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The prompt is built and shown on the UI thread.
            getActivity().runOnUiThread(() -> prompt(call, reason));
            return;
        }
        // Before Android 10: launch the platform credential screen and resolve from its
        // activity result — see confirmResult below.
        Intent intent = km.createConfirmDeviceCredentialIntent(reason, null);
        // A null intent is treated like a missing lock, with the same `not-secure` code.
        if (intent == null) {
            call.reject("no screen lock", "not-secure");
            return;
        }
        // The string must match the @ActivityCallback method name, or the result is never
        // delivered.
        startActivityForResult(call, intent, "confirmResult");
    }

    /**
     * Result of the platform credential screen used before Android 10.
     * RESULT_OK (-1) means the user authenticated; anything else is a cancellation.
     */
    @ActivityCallback
    private void confirmResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to settle.
        if (call == null) {
            return;
        }
        // Any other result, such as a back press returning RESULT_CANCELED (0), rejects as
        // `cancelled`.
        if (result.getResultCode() == Activity.RESULT_OK) {
            resolveVerified(call);
        } else {
            call.reject("cancelled", "cancelled");
        }
    }

    /** Android 10+ only — uses the BiometricPrompt builder. */
    private void prompt(PluginCall call, String reason) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(getContext()).setTitle(reason);
        // setAllowedAuthenticators needs API 30. On API 29, setDeviceCredentialAllowed is the only
        // way to offer the PIN or pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any biometric or the device credential — either is "the person at the
            // phone", which is all this gate asks.
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL
            );
        } else {
            builder.setDeviceCredentialAllowed(true);
        }
        BiometricPrompt prompt = builder.build();

        // The signal is not kept, so the prompt cannot be cancelled from here. Callbacks arrive on
        // the main thread.
        prompt.authenticate(
            new CancellationSignal(),
            getContext().getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    resolveVerified(call);
                }

                @Override
                public void onAuthenticationFailed() {
                    // Not terminal: one bad read must not cancel the caller. The system
                    // counts attempts and makes its own terminal call.
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    // Each terminal error settles the call once. Cancellations share one code, and
                    // everything else passes the system message on under `failed`.
                    switch (code) {
                        case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                        case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                            call.reject("cancelled", "cancelled");
                            break;
                        // Mapped to the same `not-secure` code as the keyguard check in verify.
                        case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL:
                            call.reject("no screen lock", "not-secure");
                            break;
                        default:
                            call.reject(message != null ? message.toString() : "failed", "failed");
                            break;
                    }
                }
            }
        );
    }

    private void resolveVerified(PluginCall call) {
        JSObject result = new JSObject();
        result.put("verified", true);
        call.resolve(result);
    }
}
