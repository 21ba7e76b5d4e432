/*
 * Support screen offering two contact routes: the email card opens a mail composer with a
 * prefilled subject and body, and the Telegram card opens a chat link that carries a prefilled
 * message. onCreate inflates the layout, then looks up the views, configures the toolbar and
 * attaches the click listeners in that order, because the later steps use the fields that the
 * lookup fills. Both messages embed the Android release and the device maker and model, read from
 * Build at the moment of the tap.
 */
package com.dravinor.witcher.activites.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

public class CallUsActivity2 extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private MaterialCardView cardEmail, cardTelegram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_us2);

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
        // The back arrow reuses the system back behaviour instead of calling finish directly.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void setupActions() {
        cardEmail.setOnClickListener(v -> openEmail());
        cardTelegram.setOnClickListener(v -> openTelegram());
    }

    private void openEmail() {
        String recipient = "contact@mail.example";
        String subject = "الدعم الفني - Anime Witcher";
        String body = "مرحبًا،\n\nأريد التواصل بخصوص:\n\n"
                + "------------------\n"
                + "اسم التطبيق: Anime Witcher\n"
                + "إصدار التطبيق: 1.4.4\n"
                + "إصدار أندرويد: " + android.os.Build.VERSION.RELEASE + "\n"
                + "الجهاز: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n"
                + "------------------\n";

        // Subject and body are percent-encoded with Uri.encode, so the Arabic text, spaces and
        // newlines survive inside the query part of the mailto URI.
        Uri uri = Uri.parse("mailto:" + recipient
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body));

        // ACTION_SENDTO with a mailto URI limits the match to apps that send mail. Checking
        // resolveActivity first avoids an ActivityNotFoundException when no such app exists and
        // shows a toast instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "لا يوجد تطبيق بريد إلكتروني", Toast.LENGTH_SHORT).show();
        }
    }



    private void openTelegram() {
        String username = "help_desk_channel";
        String message = "مرحبًا،\n\n"
                + "أريد التواصل بخصوص:\n\n"
                + "------------------\n"
                + "اسم التطبيق: Anime Witcher\n"
                + "الإصدار: 1.4.4\n"
                + "أندرويد: " + android.os.Build.VERSION.RELEASE + "\n"
                + "الجهاز: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n"
                + "------------------\n";

        try {
            // رابط مباشر لفتح المحادثة
            String telegramUrl = "https://t.me/" + username + "?text=" + Uri.encode(message);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl));
            // Pinning the package makes startActivity throw when that app is not installed, which
            // sends control to the catch block.
            intent.setPackage("org.telegram.messenger"); // لإجبار تيليجرام على فتحه
            startActivity(intent);

        } catch (Exception e) {
            // لو ثيليجرام مش مثبت
            String telegramUrl = "https://t.me/" + username + "?text=" + Uri.encode(message);
            // The same link is opened again without a package restriction, so any handler of https
            // links can take it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl));
            startActivity(intent);
        }
    }

}
