/*
 * Locks the app behind a fingerprint prompt. onCreate builds a centred message with an unlock
 * button, creates the BiometricPrompt for this activity and the main executor, and starts
 * authentication on a first creation. The outcome reaches authenticationCallback, which either
 * finishes this screen or ends the task. The unlock button reuses the prompt and prompt info built
 * in onCreate.
 */
package com.apps.ips.rubricscorer3;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * Lock screen shown over the main screen when the "useFingerPrint" preference is on. MainActivity
 * sets its biometricAuthenticated flag before starting this screen, so it does not ask again while
 * that instance lives. Hence a fingerprint match only finishes this screen, back to the main screen,
 * and an error or cancel (or Back) closes the whole task with finishAffinity(): the main screen
 * is never shown unlocked, and the next start creates a new MainActivity that asks again. A
 * fingerprint that does not match leaves the prompt open for another try.
 */
public class BiometricAuthentication extends AppCompatActivity {
    /**
     * scale comes from the starting intent, and spacing is five of its units in pixels; for
     * example, scale 2.0 gives spacing 10.
     */
    float scale;
    int spacing;

    BiometricPrompt biometricPrompt;
    BiometricPrompt.PromptInfo promptInfo;

    /**
     * Runs on the main thread through the main executor given to BiometricPrompt, so it calls
     * finish() and finishAffinity() directly.
     */
    final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            finish();
        }

        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            finishAffinity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(BiometricAuthentication.this);
        super.onCreate(savedInstanceState);
        // API 33 and later deliver Back through OnBackInvokedDispatcher, and older versions
        // through the AndroidX dispatcher. Both paths get the same finishAffinity handler.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    finishAffinity();
                }
            });
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finishAffinity();
                }
            });
        }

        // A missing "scale" extra reads as 0, which makes every padding below 0.
        scale = this.getIntent().getExtras().getFloat("scale");
        spacing = (int) (scale * 5);

        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);
        vertical.setGravity(Gravity.CENTER);
        vertical.setBackgroundColor(ContextCompat.getColor(this, R.color.lightest));

        TextView message = new TextView(this);
        message.setText(getString(R.string.biometric_subtitle));
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        message.setTextColor(ContextCompat.getColor(this, R.color.dark));
        // With spacing 10 this gives 40 px at the sides, 10 above and 20 below.
        message.setPadding(4 * spacing, spacing, 4 * spacing, 2 * spacing);
        vertical.addView(message);

        // Shows the prompt again, e.g. after it was dismissed without a result.
        Button unlockButton = new Button(this);
        unlockButton.setText(getString(R.string.biometric_title));
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the prompt and prompt info set later in onCreate; the button cannot be
                // clicked before onCreate returns.
                biometricPrompt.authenticate(promptInfo);
            }
        });
        vertical.addView(unlockButton);

        setContentView(vertical);

        // Tied to this activity, so results come back to authenticationCallback on the main
        // thread.
        biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), authenticationCallback);
        // Pressing the negative button is reported to onAuthenticationError, so it ends the task
        // like any other error.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();
        // A recreated screen starts no second prompt; the button shows it again.
        if (savedInstanceState == null) {
            biometricPrompt.authenticate(promptInfo);
        }
    }
}
