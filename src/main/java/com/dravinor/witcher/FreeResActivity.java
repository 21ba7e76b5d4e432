/*
 * Shows a static layout under a toolbar whose title is set in code; tapping the toolbar's
 * navigation icon finishes the activity and returns to whichever screen started it.
 */
package com.dravinor.witcher;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class FreeResActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_responsibility_actviity);
        // Runs after setContentView because the toolbar is looked up in the inflated layout.
        initToolbar();
    }

    private void initToolbar() {
        MaterialToolbar materialToolbar = findViewById(R.id.material_toolbar);
        materialToolbar.setTitle("اخلاء المسؤولية");
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
