/*
 * Gives scan feedback through sound and vibration, based on user preferences and the phone's
 * ringer mode. updatePrefs reads the settings and, when sound is allowed and no success player
 * exists yet, builds a success player, a failure player and ten digit players from raw resources.
 * The play methods then start those players when asked. A number is read aloud digit by digit by
 * chaining completion listeners. On a media error, close releases all players and updatePrefs
 * rebuilds them, except for a server-died error, which finishes the activity.
 */
package weldadex.driverapp.BarCodeScanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.utils.Utils;

/**
 * Each player built here uses this object as its default completion and error listener; the
 * preference, play, error and close methods synchronize on the instance.
 */
public class BeepManager implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    /**
     * MediaPlayer volume runs from 0 to 1, so 1.0 is full volume on both channels.
     */
    private static final float BEEP_VOLUME = 1.0f;
    /**
     * Vibration length in milliseconds.
     */
    private static final long VIBRATE_DURATION = 200L;
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Index i holds the player for digit i, because updatePrefs adds them in order 0 to 9;
     * playInSequence looks players up by the digit's value.
     */
    private List<MediaPlayer> mediaPlayerNumbers = new ArrayList<>();
    private MediaPlayer mediaPlayerFail;

    public BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        updatePrefs();
    }

    /**
     * Can be called again after settings change; players are only built while mediaPlayer is null,
     * so turning sound off keeps the existing players but stops their use through the playBeep
     * flag.
     */
    public synchronized void updatePrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        playBeep = shouldBeep(prefs, activity);
        vibrate = prefs.getBoolean(KEY_VIBRATE, false);
        // Because of this guard, a repeat call while players exist neither rebuilds them nor
        // appends another ten digit players to the list.
        if (playBeep && mediaPlayer == null) {
            // Sounds are played on the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = buildMediaPlayer(activity, R.raw.success);
            mediaPlayerFail = buildMediaPlayer(activity, R.raw.fail);
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number0));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number1));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number2));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number3));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number4));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number5));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number6));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number7));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number8));
            mediaPlayerNumbers.add(buildMediaPlayer(activity, R.raw.number9));
        }
    }


    /**
     * Sound plays only when it is allowed and the success player was built; vibration depends only
     * on its own preference.
     */
    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Same flow as the success path, but starts the failure player.
     */
    public synchronized void playFailSoundAndVibrate () {
        if (playBeep && mediaPlayerFail != null) {
            mediaPlayerFail.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private boolean mCompatMode;

    public synchronized void playSoundNumbers(int number) {

        mCompatMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        if (playBeep&& mediaPlayerNumbers != null) {
            // The lookbehind splits after every character, so 305 gives "3","0","5"; a negative
            // number yields "-", which parseInt cannot read.
            String[] digits = String.valueOf(number).split("(?<=.)");
            if (digits.length == 0) {
                return;
            }
            // For 305 this starts digit 3; its completion starts 0, whose completion starts 5.
            playInSequence(0, digits);
        }
    }

    // Plays the digit at index, then the following digits one after another.
    private void playInSequence(int index, String[] digits) {
        // The parsed digit is used directly as the list index, so each value from 0 to 9 maps to
        // its own player.
        int digit = Integer.parseInt(digits[index]);
        // This replaces the rewinding listener set in buildMediaPlayer. A repeated digit such as
        // 33 restarts the same player after it has completed.
        mediaPlayerNumbers.get(digit).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                int nextIndex = index + 1;
                // The chain stops after the last digit, but the listener stays attached until the
                // next sequence replaces it.
                if (nextIndex < digits.length)
                    playInSequence(nextIndex, digits);
            }
        });
        mediaPlayerNumbers.get(digit).start();
    }


    public static final String KEY_VIBRATE = "preferences_vibrate";
    public static final String KEY_PLAY_BEEP = "preferences_play_beep";

    /**
     * Sound defaults to on when the preference is absent, and it is turned off whenever the ringer
     * is in silent or vibrate mode.
     */
    private static boolean shouldBeep(SharedPreferences prefs, Context activity) {
        boolean shouldPlayBeep = prefs.getBoolean(KEY_PLAY_BEEP, true);
        if (shouldPlayBeep) {
            // See if sound settings overrides this
            AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                shouldPlayBeep = false;
            }
        }
        return shouldPlayBeep;
    }

    /**
     * Returns a prepared player, or null if opening or preparing the resource throws IOException.
     * prepare runs synchronously, so start can be called right after.
     */
    private MediaPlayer buildMediaPlayer(Context activity, int resRawFile) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(resRawFile);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(),
                        file.getLength());
            } finally {
                // In the finally block, the descriptor is closed whether setDataSource succeeds or
                // throws.
                file.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            Utils.LOG(BeepManager.class, "buildMediaPlayer" , ioe+"");
            // The half-built player is released so it holds no native resources, and the caller
            // receives null.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the beep has finished playing, rewind to queue up another one.
        mp.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // we are finished, so finish
            activity.finish();
        } else {
            // possibly media player error, so release every player, the failed one among them,
            // and recreate them all, the digits again at indexes 0 to 9
            close();
            // close has nulled mediaPlayer, so the guard in updatePrefs passes and all players are
            // rebuilt if sound is still allowed.
            updatePrefs();
        }
        return true;
    }

    @Override
    public synchronized void close() {
        // Each player that was built is released, whether or not the main one was.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayerFail != null) {
            mediaPlayerFail.release();
            mediaPlayerFail = null;
        }
        for(MediaPlayer mp : mediaPlayerNumbers) {
            if (mp != null) {
                mp.release();
            }
        }
        // A fresh list lets updatePrefs refill indexes 0 to 9 from the start.
        mediaPlayerNumbers = new ArrayList<MediaPlayer>();
    }
}
