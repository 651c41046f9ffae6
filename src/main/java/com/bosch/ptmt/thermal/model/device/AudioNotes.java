/*
 * Records microphone audio to a 3GPP file with AMR-NB encoding and plays audio files back. Each
 * transition is reported to SetState, and playback progress goes to a ProgressBar and a
 * PlayingView. The recorder and player fields hold the current instance and are nulled once
 * released; nulling the player is what ends the self-rescheduling progress loop. The class is its
 * own recorder info and error listener and its own player completion listener. So a recording
 * limit ends in RecordingDone, a recorder error in RecordingIdle, and finished playback in
 * PlaybackIdle.
 */
package com.bosch.ptmt.thermal.model.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.SetState;
import com.bosch.ptmt.thermal.enums.State;
import com.bosch.ptmt.thermal.ui.interfaces.PlayingView;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioNotes implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    static final String TAG = "AbstractBaseActivity";
    
    public SetState setState;
    public MediaRecorder recorder = null;
    public MediaPlayer player = null;
    private Context context;
    /**
     * Set to false by each playback start and to true by onCompletion. While it is true, the
     * progress loop stops passing the player to playingView.setTimer, even though the player is
     * not released yet.
     */
    private Boolean isCompleted = false;
    PlayingView playingView;

    public AudioNotes(Context context, SetState setState, PlayingView playingView){
        this.context = context;
        this.setState = setState;
        this.playingView = playingView;
    }

    /**
     * The recorder is fully configured before prepare(). If prepare() throws IOException, the
     * recorder is released and nulled, the state becomes RecordingIdle and the timer is never
     * started. RecordingRunning is set only after start() returns.
     */
    public void startRecording(String filename) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filename);
        recorder.setMaxDuration(ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        recorder.setOnErrorListener(this);
        recorder.setOnInfoListener(this);

        try {
            recorder.prepare();
            recorder.start();
            setState.setFunctionState(State.RecordingRunning);
            setState.startTimer();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            setState.setFunctionState(State.RecordingIdle);
        }
    }

    public void stopRecording(State currentState) {
        // Stops only while the caller reports RecordingRunning. If nothing valid was captured,
        // stop() throws a RuntimeException; it is only logged, and the recorder is still
        // released.
        if (recorder != null && currentState == State.RecordingRunning) {
            try{
                recorder.stop();
            } catch (RuntimeException e){
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
                setState.cancelTimer();
            }
        }
    }

    /**
     * Each call builds a new MediaPlayer and prepares it synchronously before starting, so
     * getDuration() is valid when showProgress runs. Any of the three caught exceptions releases
     * the player through stopPlaying; only an IOException also shows a toast.
     */
    public void startPlaying(String path, ProgressBar pb) {
        Map<String, String> params = new HashMap<>(1);
        params.put("AUDIO_NOTE_PLAYED", "AUDIO_NOTE_PLAYED");

        player = new MediaPlayer();
        try {
            player.setOnCompletionListener(this);
            player.setDataSource(path);
            player.prepare();
            player.start();
            isCompleted = false;
            showProgress(player.getDuration(), pb);
            setState.startTimer();
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, " IllegalArgumentException ", e);
            stopPlaying();
        }
        catch (IllegalStateException e) {
            Log.e(TAG, " IllegalStateException ", e);
            stopPlaying();
        }
        catch (IOException e) {
            Toast toast = Toast.makeText(context, R.string.audio_playback_error, Toast.LENGTH_LONG);
            toast.show();
            Log.e(TAG, "Audio playback error", e);
            stopPlaying();
        }
    }

    /**
     * Sets the bar's maximum to the duration in milliseconds and polls the player position every
     * duration/100 ms, about 100 steps per clip. For example, a 5000 ms note is polled every 50
     * ms. The Handler binds to the calling thread's Looper, so that thread must have one. Below
     * 100 ms the interval is 0 and the runnable reposts with no delay.
     */
    public void showProgress(final int duration, final ProgressBar progressBar) {
        final Handler handler = new Handler();
        progressBar.setMax(duration);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (player != null) {
                    progressBar.setProgress(player.getCurrentPosition());
                    handler.postDelayed(this, duration / 100);
                    if (!isCompleted){
                        playingView.setTimer(player);
                    }
                }
            }
        }, duration / 100);
    }

    public void stopPlaying() {
        if( player != null ) {
            player.release();
            player = null;
        }
    }

    public void audioPause(){
        if(player != null) {
            player.pause();
        }
    }

    public void audioResume(){
        if(player != null) {
            player.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState.setFunctionState(State.PlaybackIdle);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPlaying();
            }
        },100);
        setState.cancelTimer();
        isCompleted = true;
        playingView.defaultPlayingView();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        setState.cancel();
        setState.setFunctionState(State.RecordingIdle);
        Toast toast = Toast.makeText(context, R.string.audio_record_error, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info codes are ignored. stopRecording acts only if SetState still reports
        // RecordingRunning, but RecordingDone is set in either case.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording(setState.getCurrentState());
            setState.setFunctionState(State.RecordingDone);
        }
    }
}
