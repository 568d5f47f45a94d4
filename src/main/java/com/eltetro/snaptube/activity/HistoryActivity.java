/*
 * Shows the history layout and nothing more; it attaches no listeners or data.
 */
package com.eltetro.snaptube.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltetro.snaptube.R;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
    }
}
