/*
 * Shows the guide layout and opens MainActivity when the start button is pressed.
 */
package com.eltetro.snaptube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.eltetro.snaptube.R;

public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide is not finished, so Back from MainActivity returns here.
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
            }
        });
    }
}
