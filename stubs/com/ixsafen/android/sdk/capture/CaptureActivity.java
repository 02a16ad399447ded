// A stand-in for the Ixsafen ID-capture SDK (document and face capture for ID verification), which
// no registry serves: the capture flow's screen. There is no camera capture here: it lists the
// flow's steps, and the member finishes the flow (RESULT_OK) or leaves it (RESULT_CANCELED).
package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView steps = new TextView(this);
        steps.setText(getIntent().getStringExtra("steps"));
        layout.addView(steps);
        layout.addView(button("Finish", RESULT_OK));
        layout.addView(button("Leave", RESULT_CANCELED));
        setContentView(layout);
    }

    private Button button(String text, int result) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            setResult(result);
            finish();
        });
        return button;
    }
}
