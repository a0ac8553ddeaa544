/*
 * Shows the premium upsell layout and, from its start-trial button, launches LoginActivity with
 * the registration-for-trial action under request code 1. Every extra of the intent that opened
 * this screen is copied onto that launch, so the registration receives whatever the opener passed.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;

/**
 * The premium upsell screen. The account is never paid here, so it only tells so, and offers the
 * trial registration, whose result (2, with the new account's email and password) comes back here.
 */
public class OnboardingActivity extends AppCompatActivity {

    public static void start(Activity activity, int requestCode) {
        // The caller picks the request code that its own onActivityResult receives when this
        // screen finishes.
        activity.startActivityForResult(new Intent(activity, OnboardingActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        // The opener's extras ("future_type" where it has one) go on to the registration.
        findViewById(R.id.onboarding_start_trial).setOnClickListener(v -> startActivityForResult(
                new Intent(this, LoginActivity.class).setAction("sa_action_registration_for_trial")
                        .putExtras(getIntent()), 1));
    }
}
