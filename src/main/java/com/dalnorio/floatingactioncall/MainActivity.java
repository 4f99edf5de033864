package com.dalnorio.floatingactioncall;

import android.app.Activity;
import android.os.Bundle;

import com.dalnorio.floatingactioncall.buttons.SpeakerButton;

/**
 * Launcher activity: shows the speaker button as its content.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SpeakerButton(this));
    }
}
