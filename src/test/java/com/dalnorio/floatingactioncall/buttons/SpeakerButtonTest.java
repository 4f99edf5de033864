/*
 * Robolectric tests that launch MainActivity, take the speaker button from its content view and
 * check how it reacts to touches, preferences, speakerphone changes, screen broadcasts and window
 * attachment. Touches go straight to the button's registered touch listener. Results are read from
 * AudioManager, the shadow vibrator, the button's normal colour and the icon layer of its
 * background. Polling tests sleep in real time and idle the main looper so that work posted by the
 * button can run.
 */
package com.dalnorio.floatingactioncall.buttons;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dalnorio.floatingactioncall.MainActivity;
import com.dalnorio.floatingactioncall.R;
import com.github.clans.fab.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeakerButtonTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    private static long vibratedMillis() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * setup() takes the activity through create, start and resume, and MainActivity sets the
     * button as its whole content, so child 0 of android.R.id.content is the button.
     */
    private static SpeakerButton launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (SpeakerButton) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static boolean touch(SpeakerButton button, int action) {
        // Down time, event time, coordinates and meta state are all zero; only the action matters
        // to these tests.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        // Calling the listener directly, rather than dispatching the event, makes the return value
        // the listener's own consumed flag.
        return shadowOf(button).getOnTouchListener().onTouch(button, event);
    }

    private static void assertLook(SpeakerButton button, int color, int icon) {
        assertEquals(color, button.getColorNormal());
        LayerDrawable background = (LayerDrawable) button.getBackground();
        // The icon is expected as the top layer, and getCreatedFromResId checks which drawable
        // resource it was loaded from.
        int iconLayer = background.getNumberOfLayers() - 1;
        assertEquals(icon, shadowOf(background.getDrawable(iconLayer)).getCreatedFromResId());
    }

    /** Sleeps and runs the main looper until the button shows color, at most tries times 50 ms. */
    private static int waitForColor(SpeakerButton button, int color, int tries) throws InterruptedException {
        // Stops as soon as the colour matches, so 200 tries wait up to about 10 seconds, 40 about
        // 2 seconds, and 1 gives a single sleep and looper pass. On timeout it just returns the
        // current colour and leaves the check to the caller.
        for (int i = 0; i < tries && button.getColorNormal() != color; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return button.getColorNormal();
    }

    @Test
    public void launchShowsMiniButtonInCallModeColouredBySpeakerState() {
        SpeakerButton button = launch();
        assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
        assertEquals(FloatingActionButton.SIZE_MINI, button.getButtonSize());
        assertLook(button, Color.WHITE, R.drawable.ic_speaker_phone_black_24dp);

        // Speakerphone is turned on before a second launch, so the new button must start green
        // from the state it reads at creation.
        audio().setSpeakerphoneOn(true);
        assertLook(launch(), Color.GREEN, R.drawable.ic_speaker_phone_white_24dp);
    }

    @Test
    public void tapVibratesAndTogglesSpeakerphone() {
        SpeakerButton button = launch();
        // Press shows dark grey and vibrates for 50 ms; only the release toggles speakerphone and
        // swaps colour and icon.
        assertTrue(touch(button, MotionEvent.ACTION_DOWN));
        assertEquals(Color.DKGRAY, button.getColorNormal());
        assertEquals(50, vibratedMillis());

        assertTrue(touch(button, MotionEvent.ACTION_UP));
        assertTrue(audio().isSpeakerphoneOn());
        assertLook(button, Color.GREEN, R.drawable.ic_speaker_phone_white_24dp);

        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertFalse(audio().isSpeakerphoneOn());
        assertLook(button, Color.WHITE, R.drawable.ic_speaker_phone_black_24dp);

        // A move is not consumed and must leave both the audio state and the colour unchanged.
        assertFalse(touch(button, MotionEvent.ACTION_MOVE));
        assertFalse(audio().isSpeakerphoneOn());
        assertEquals(Color.WHITE, button.getColorNormal());
    }

    @Test
    public void vibrateOnPressOffInDefaultPreferencesStopsVibration() {
        // commit() writes at once, so the preference is stored before the button reads it at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("vibrate_on_press", false).commit();
        SpeakerButton button = launch();
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals(Color.DKGRAY, button.getColorNormal());
        assertEquals(0, vibratedMillis());
    }

    @Test
    public void pollingFollowsSpeakerphoneChangedElsewhere() throws InterruptedException {
        SpeakerButton button = launch();
        audio().setSpeakerphoneOn(true);
        assertEquals(Color.GREEN, waitForColor(button, Color.GREEN, 200));
    }

    @Test
    public void screenOffStopsPollingAndScreenOnStartsItAgain() throws InterruptedException {
        SpeakerButton button = launch();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // One looper pass lets the screen-off broadcast be handled before speakerphone changes, so
        // the following 2 seconds must keep the button white.
        waitForColor(button, Color.GREEN, 1);
        audio().setSpeakerphoneOn(true);
        assertEquals(Color.WHITE, waitForColor(button, Color.GREEN, 40));

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(Color.GREEN, waitForColor(button, Color.GREEN, 200));
    }

    @Test
    public void leavingTheWindowUnregistersReceiverAndStopsPolling() throws InterruptedException {
        SpeakerButton button = launch();
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
        // While attached, exactly one receiver listens for screen-on.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(screenOn).size());

        ViewGroup parent = (ViewGroup) button.getParent();
        // Detaching must unregister the receiver and stop the colour from following speakerphone.
        parent.removeView(button);
        assertTrue(shadowOf(app()).getReceiversForIntent(screenOn).isEmpty());
        waitForColor(button, Color.GREEN, 1);
        audio().setSpeakerphoneOn(true);
        assertEquals(Color.WHITE, waitForColor(button, Color.GREEN, 40));

        // Reattaching must register the receiver again and restart the colour updates.
        parent.addView(button);
        assertEquals(1, shadowOf(app()).getReceiversForIntent(screenOn).size());
        assertEquals(Color.GREEN, waitForColor(button, Color.GREEN, 200));
        parent.removeView(button);
        assertTrue(shadowOf(app()).getReceiversForIntent(screenOn).isEmpty());
    }
}
