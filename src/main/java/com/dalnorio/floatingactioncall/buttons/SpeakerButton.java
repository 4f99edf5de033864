/*
 * Shows a mini floating button that toggles the device speakerphone when tapped, and shows the
 * current state by colour and icon: green with a white icon when on, white with a black icon when
 * off. The constructor switches audio to in-call mode, reads the vibrate preference, wires the
 * touch handler, and builds a one-second polling task and a screen on/off receiver. Attaching to a
 * window starts the polling, and each tick reposts a state check to the Handler's thread.
 * Screen-off and detach cancel the timer and drop pending posts, while screen-on and re-attach
 * build a fresh Timer and task, since a cancelled Timer cannot be scheduled again.
 */
package com.dalnorio.floatingactioncall.buttons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.dalnorio.floatingactioncall.R;

import java.util.Timer;
import java.util.TimerTask;

public class SpeakerButton extends FloatingActionButton {
    /**
     * The speakerphone state the button last drew, brought back in line with AudioManager on every
     * check.
     */
    boolean assumedSpeakerOn = false;
    private AudioManager mAudioManager;
    private final Context mContext;
    private SharedPreferences mPrefs;
    private Handler mHandler;
    private BroadcastReceiver mBroadcastReceiver;
    private Timer mTimer;
    private TimerTask mTimedTask;
    private String mPrefsName = "com.dalnorio.floatingactioncall_preferences";
    private boolean mVibrate;

    public SpeakerButton(Context context){
        super(context);
        mContext = context;
        mAudioManager = getAudioManager();
        mPrefs = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
        // Defaults to true when the preference has never been saved.
        mVibrate = mPrefs.getBoolean("vibrate_on_press", true);
        initProperties();
        registerOnTouchListener();
        registerCheckIntervals();
        registerScreenOnOffReceiver();
    }

    private AudioManager getAudioManager() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // This getter has a side effect: building the button puts the audio system into in-call
        // mode.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        return audioManager;
    }

    private void initProperties() {
        setButtonSize(FloatingActionButton.SIZE_MINI);
        checkSpeakerphoneState();
    }

    private void registerOnTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motion) {
                // ACTION_DOWN must return true or the listener never receives the matching
                // ACTION_UP; other actions fall through to the view's default handling.
                switch (motion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // This pressed shade stays only until ACTION_UP, whose state check
                        // repaints the button green or white.
                        setColorNormal(Color.DKGRAY);
                        if (mVibrate) {
                            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // The toggle reads the live AudioManager state rather than
                        // assumedSpeakerOn, so a change made elsewhere is respected.
                        if (!mAudioManager.isSpeakerphoneOn()) {
                            mAudioManager.setSpeakerphoneOn(true);
                            checkSpeakerphoneState();
                        } else {
                            mAudioManager.setSpeakerphoneOn(false);
                            checkSpeakerphoneState();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    // Creates a fresh timer and a task that re-checks the speakerphone state on the UI thread
    private void registerCheckIntervals() {
        mHandler = new Handler();
        mTimer = new Timer();
        mTimedTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view update is posted to
                // the Handler, which is bound to the Looper of the thread that built it.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            checkSpeakerphoneState();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
    }

    private void checkSpeakerphoneState() {
        if (assumedSpeakerOn != mAudioManager.isSpeakerphoneOn()) {
            assumedSpeakerOn = mAudioManager.isSpeakerphoneOn();
        }
        // The colour is reapplied on every poll even when nothing changed, which also restores the
        // normal colour after a press.
        setSpeakerButtonColor(assumedSpeakerOn);
    }

    private void setSpeakerButtonColor(boolean assumedSpeakerOn) {
        if (assumedSpeakerOn) {
            setColorNormal(Color.GREEN);
            setImageResource(R.drawable.ic_speaker_phone_white_24dp);
        } else {
            setColorNormal(Color.WHITE);
            setImageResource(R.drawable.ic_speaker_phone_black_24dp);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach unregistered the receiver and cancelled the timer, so a re-attach makes both
        // again.
        if (mBroadcastReceiver == null) {
            registerCheckIntervals();
            registerScreenOnOffReceiver();
        }
        // Fires at once and then every 1000 ms; on the first attach the constructor has already
        // built the timer and receiver, so only this scheduling runs.
        mTimer.schedule(mTimedTask, 0, 1000);
    }

    @Override
    public void onDetachedFromWindow() {
        // Pairs with the registration made in the constructor or on re-attach.
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void registerScreenOnOffReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);

        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // A cancelled Timer is finished for good, so the screen-on branch must rebuild
                    // it before scheduling.
                    mTimer.cancel();
                    mHandler.removeCallbacksAndMessages(null);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Rebuilding first matters: scheduling on the old cancelled timer would throw
                    // IllegalStateException.
                    registerCheckIntervals();
                    mTimer.schedule(mTimedTask, 0, 1000);
                }
            }
        };
        // Registered on the same context that onDetachedFromWindow uses to unregister.
        mContext.registerReceiver(mBroadcastReceiver, theFilter);
    }
}
