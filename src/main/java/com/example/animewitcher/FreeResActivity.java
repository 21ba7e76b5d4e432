/*
 * Shows a static disclaimer screen: onCreate inflates the layout, then sets the toolbar title and
 * makes the toolbar's navigation button close the activity.
 */
package com.example.animewitcher;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class FreeResActivity extends AppCompatActivity {

    private void initToolbar() {
        MaterialToolbar toolBar = findViewById(R.id.material_toolbar);
        toolBar.setTitle("اخلاء المسؤولية");
        toolBar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_responsibility_actviity);
        // initToolbar has to run after setContentView, because findViewById only finds the toolbar
        // once the layout is inflated.
        initToolbar();
    }
}
