/*
 * Support screen offering two ways to reach the developers: email and a Telegram chat, each
 * pre-filled with an Arabic message listing the app name, Android release, device maker and model,
 * plus the stored user ID when there is one. onCreate reads the user ID first, then looks up the
 * views, titles the toolbar and wires back navigation, and finally attaches the two cards to
 * openEmail and openTelegram. Email goes through a chooser and shows a toast if that fails;
 * Telegram tries the Telegram app first and otherwise opens the t.me link in any app that handles
 * it.
 */
package com.dravinor.witcher.activites.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

public class CallUsActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private MaterialCardView cardEmail, cardTelegram;
    /**
     * Stays null when no user ID is stored, and both messages then leave out the ID line.
     */
    private String userId;

    private static final String EMAIL_ADDRESS = "contact@mail.example";
    private static final String TELEGRAM_USERNAME = "sample_helpdesk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since findViewById searches it.
        setContentView(R.layout.activity_call_us2);

        // Get user ID if available
        if(SharedPrefHelper.getUserId(this) != null){
            userId = SharedPrefHelper.getUserId(this);
        }

        // initViews must run first because the toolbar and action setup use the views it finds.
        initViews();
        setupToolbar();
        setupActions();
    }

    private void initViews() {
        toolbar = findViewById(R.id.material_toolbar);
        cardEmail = findViewById(R.id.card_email);
        cardTelegram = findViewById(R.id.card_telegram);
    }

    private void setupToolbar() {
        toolbar.setTitle("تواصل معنا");
        // The navigation icon acts like the system back action.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void setupActions() {
        cardEmail.setOnClickListener(v -> openEmail());
        cardTelegram.setOnClickListener(v -> openTelegram());
    }

    private void openEmail() {
        String subject = "الدعم الفني - Anime Witcher";
        // Build the email body
        String emailBody = "مرحبًا،\n\n"
                + "أريد التواصل بخصوص:\n\n"
                + "------------------\n"
                + "اسم التطبيق: Anime Witcher\n"
                + "إصدار التطبيق: " + "1.4.9" + "\n"
                + "إصدار أندرويد: " + Build.VERSION.RELEASE + "\n"
                + "الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";

        // Add user ID if available
        if (userId != null) {
            emailBody += "معرف المستخدم: " + userId + "\n";
        }

        emailBody += "------------------\n";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL_ADDRESS});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // startActivity fails if no app can take the intent, and the toast reports that instead of
        // crashing.
        try {
            startActivity(Intent.createChooser(emailIntent, "اختر تطبيق البريد"));
        } catch (Exception e) {
            Toast.makeText(this, "لا يوجد تطبيق بريد إلكتروني", Toast.LENGTH_SHORT).show();
        }
    }

    private void openTelegram() {
        // Build the Telegram message
        String message = "مرحبًا،\n\n"
                + "أريد التواصل بخصوص:\n\n"
                + "------------------\n"
                + "اسم التطبيق: Anime Witcher\n"
                + "الإصدار: " + "1.4.9" + "\n"
                + "أندرويد: " + Build.VERSION.RELEASE + "\n"
                + "الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";

        // Add user ID if available
        if (userId != null) {
            message += "معرف المستخدم: " + userId + "\n";
        }

        message += "------------------\n";
        try {
            // Try to open in Telegram app first
            String telegramUrl = "https://t.me/" + TELEGRAM_USERNAME + "?text=" + Uri.encode(message);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl));
            // Pinning the package makes startActivity throw when the Telegram app is missing,
            // which sends control to the catch block.
            intent.setPackage("org.telegram.messenger");
            startActivity(intent);
        } catch (Exception e) {
            // If Telegram app is not installed, open in browser
            String telegramUrl = "https://t.me/" + TELEGRAM_USERNAME + "?text=" + Uri.encode(message);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl));
            startActivity(intent);
        }
    }
}
