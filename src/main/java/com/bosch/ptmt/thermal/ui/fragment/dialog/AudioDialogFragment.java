/*
 * Records one audio note from the microphone into a 3GP file, or plays back an existing note,
 * inside a full-screen dialog, and reports the outcome through AudioNoteDialogListener.
 * setAudioFile and setListener are meant to be called before the view is built. With isExist false
 * the dialog opens in record mode, and the given file serves as the parent directory for a new
 * timestamped recording; with true it opens in playback mode on that file. A single State field
 * shared by both modes drives every click branch, and setRecordingState and setPlayState keep
 * button labels and icons in step with it. During playback, a handler task refreshes the seek bar
 * and remaining time every 15 ms.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioDialogFragment extends CreateBaseDialogFragment
        implements android.view.View.OnClickListener,
        MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener, MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener {


    private static final int RECORD_REQUEST_CODE = 101;
    private static final String TAG = AudioDialogFragment.class.getName();
    private Button btn_cancel;
    private Button saveButton;
    private File audioFile;
    /**
     * Set by setAudioFile; onCreateView uses it to choose between the record controls and the
     * playback controls.
     */
    private boolean isExists;
    /**
     * Non-null only between startRecording and stopRecording; onPause relies on this to detect a
     * recording in progress.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null while a playback is prepared; stopPlaying nulls it, which also ends the progress
     * update loop.
     */
    private MediaPlayer player = null;
    private AudioNoteDialogListener listener;
    private ImageButton audioRecordButton;
    private ImageButton audioPlayPauseButton;
    /**
     * One field covers both the recording and the playback phases, and each click branch compares
     * it only against the states of its own mode.
     */
    private State state;
    private AnimationDrawable recordingAnimation;
    /**
     * Runs mAudioUpdateTimeTask; the seek bar touch callbacks remove pending posts from this
     * handler.
     */
    private Handler audio_handler = new Handler();
    private SeekBar songProgressBar;
    private TextView txtDuration;


    public static AudioDialogFragment newInstance(Context context) {
        return new AudioDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file, the mode flag and the listener come through setters and are not saved in the
        // bundle, so a recreated instance closes itself instead of running without them.
        if (savedInstanceState != null) {
            dismiss();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String fontName = "fonts/boschsans_medium.ttf";
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), fontName);

        // Remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KITKAT 4.4
            getDialog().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        View rootView = inflater.inflate(R.layout.fragment_dialog_audio_note, container);

        audioRecordButton = (ImageButton) rootView.findViewById(R.id.ic_audio_record);
        audioRecordButton.setOnClickListener(this);

        audioPlayPauseButton = (ImageButton) rootView.findViewById(R.id.ic_audio_play);
        audioPlayPauseButton.setOnClickListener(this);

        saveButton = (Button) rootView.findViewById(R.id.save_audio);
        saveButton.setOnClickListener(this);

        // for audio track seek
        songProgressBar = (SeekBar) rootView.findViewById(R.id.songProgressBar);
        songProgressBar.setOnSeekBarChangeListener(this);
        songProgressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.text_blue),
                PorterDuff.Mode.MULTIPLY);
        songProgressBar.setScaleY(1.2f);

        txtDuration = (TextView) rootView.findViewById(R.id.duration);

        btn_cancel = (Button) rootView.findViewById(R.id.cancel_audio);
        btn_cancel.setOnClickListener(this);

        LinearLayout play_layout = (LinearLayout) rootView.findViewById(R.id.play_layout);
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The orientation is locked so that a rotation cannot recreate the activity during
        // recording or playback, which would make onCreate dismiss the dialog.
        lockScreenOrientation();
        // Defines the state and button labels before the mode branch; in playback mode
        // setPlayState then overwrites them.
        setRecordingState(State.RecordingIdle);

        if (!isExists) {
            play_layout.setVisibility(View.INVISIBLE);
            audioRecordButton.setVisibility(View.VISIBLE);
            setRecordingState(State.RecordingIdle);
        } else {
            if (audioFile != null) {
                if (audioFile.exists()) {
                    play_layout.setVisibility(View.VISIBLE);
                    audioRecordButton.setVisibility(View.GONE);
                    setPlayState(State.PlaybackIdle);
                    // Only the duration metadata is read, so the total length shows before the
                    // first play. A missing duration also lands in the IllegalArgumentException
                    // catch, because Integer.parseInt throws NumberFormatException, a subclass of
                    // it.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        Uri uri = Uri.parse(audioFile.getAbsolutePath());
                        mmr.setDataSource(getActivity(), uri);
                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        int millSecond = Integer.parseInt(durationStr);
                        txtDuration.setText("" + milliSecsToTimer(millSecond));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            mmr.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return rootView;
    }

    /**
     * The result arrives in onRequestPermissionsResult under RECORD_REQUEST_CODE.
     */
    private void makeRequest() {
        requestPermissions(
                new String[]{android.Manifest.permission.RECORD_AUDIO},
                RECORD_REQUEST_CODE);
    }

    /**
     * Explains the need before the system prompt. Cancel closes only this explanation and leaves
     * the state at RecordingIdle, so the record button can be tapped again.
     */
    private void requestRecordPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.request_record_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                makeRequest();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RECORD_REQUEST_CODE: {
                // Only the first result is checked because only RECORD_AUDIO was requested; when
                // it is granted, recording starts at once without another tap.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    record();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.record_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void record() {
        // Here audioFile is used as a directory and is replaced by a new child file named with the
        // current time in milliseconds. After this call it points at the recording rather than the
        // folder, and the save branch passes this new file to the listener.
        audioFile = new File(audioFile, System.currentTimeMillis() + ".3gp");
        startRecording(audioFile.getAbsolutePath());
    }

    /**
     * Dispatches first by which view was tapped, then by the current state.
     */
    @Override
    public void onClick(View v) {
        if (v == audioRecordButton) {
            Log.e("Audio dialo ", " onClick-- view " + v + " state " + state);
            if (state == State.RecordingIdle) {
                // Recording starts only if the target directory exists; otherwise the tap does
                // nothing. From Android M on, the runtime permission is checked first.
                if (audioFile != null) {
                    if (audioFile.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    android.Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestRecordPermission();
                            } else {
                                record();
                            }
                        } else {
                            record();
                        }
                    }
                }
            } else if (state == State.RecordingRunning) {
                // stopRecording only acts while the state is still RecordingRunning, so it must
                // run before the state moves to RecordingDone, which enables Done.
                stopRecording();
                setRecordingState(State.RecordingDone);
            }
        } else if (v == audioPlayPauseButton) {
            // Playback cycles PlaybackIdle to PlaybackRunning, PlaybackRunning to PlaybackPause,
            // and PlaybackPause back to PlaybackRunning.
            if (audioFile.exists()) {
                if (state == State.PlaybackIdle) {
                    startPlaying(audioFile.getAbsolutePath());
                    // startPlaying nulls the player on any failure, so after an error the state
                    // stays PlaybackIdle.
                    if (player != null) {
                        setPlayState(State.PlaybackRunning);
                    }
                } else if (state == State.PlaybackRunning) {
                    audioPause();
                    setPlayState(State.PlaybackPause);
                } else if (state == State.PlaybackPause) {
                    audioResume();
                    setPlayState(State.PlaybackRunning);
                }
            }
        } else if (v == btn_cancel) {
            // In playback mode this button is labelled delete. Playback is stopped before the
            // confirmation is shown.
            if (state == State.PlaybackRunning
                    || state == State.PlaybackIdle || state == State.PlaybackPause) {
                stopPlaying();
                AlertDialog.Builder alertDialogAudio =
                        new AlertDialog.Builder(getActivity());
                alertDialogAudio.setMessage(
                        getResources().getString(R.string.sure_you_want_to_delete) + " ?");
                alertDialogAudio.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Deleting the note is left to the listener; without a listener, only the
                        // confirmation closes.
                        if (listener != null) {
                            listener.onDeleteClick(AudioDialogFragment.this);
                            listener.onCancelClick();
                            dismiss();
                        }
                        Map<String, String> map = new HashMap<String, String>(1);
                        map.put("AUDIO_NOTE_DELETED", "AUDIO_NOTE_DELETED");
                    }
                });
                alertDialogAudio.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Answering no still closes the audio dialog, but without notifying the
                        // listener.
                        dismiss();
                    }
                });
                alertDialogAudio.create().show();
            } else {
                // In any recording state, cancel only notifies the listener and closes the dialog.
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismiss();
            }
        } else if (v == saveButton) {
            // A file is handed over only after a finished recording; in playback mode the button
            // is labelled OK and just closes. onDeleteClick is called before onSaveClick.
            if (state == State.RecordingDone) {
                if (listener != null) {
                    setRecordingState(State.RecordingSaved);
                    if (audioFile.getAbsolutePath() != null) {
                        listener.onDeleteClick(this);
                    }
                    listener.onSaveClick(AudioDialogFragment.this, audioFile);

                }
            }
            // Every path through save ends here, so the listener receives onCancelClick even after
            // onSaveClick.
            stopPlaying();
            dismiss();
            if (listener != null) {
                listener.onCancelClick();
            }
            Map<String, String> map = new HashMap<String, String>(1);
            map.put("AUDIO_NOTE_ADDED", "AUDIO_NOTE_ADDED");
        }
    }

    /**
     * Sets the icon first. The stop drawable stops and drops a running animation, and the
     * recording drawable is cast to AnimationDrawable and started, so that resource must be an
     * animation list.
     */
    private void setRecordingAnimation(int resId) {
        if (audioRecordButton != null) {
            audioRecordButton.setImageResource(resId);
            if (recordingAnimation != null) {
                if (resId == R.drawable.ic_audio_record_stop) {
                    recordingAnimation.stop();
                    recordingAnimation = null;
                }
            }
            if (recordingAnimation == null) {
                if (resId == R.drawable.ic_audio_recording) {
                    recordingAnimation = (AnimationDrawable) audioRecordButton.getDrawable();
                    if (recordingAnimation != null) {
                        recordingAnimation.start();
                    }
                }
            }
        }
    }

    /**
     * Records AMR-NB audio in a 3GP container, capped at AUDIO_NOTE_RECORD_MAX_DURATION
     * milliseconds; reaching the cap is reported in onInfo. MediaRecorder needs the source before
     * the format, and the format before the encoder and prepare, so this order must stay.
     */
    private void startRecording(String filePath) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setMaxDuration(ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOnErrorListener(this);
        recorder.setOnInfoListener(this);
        try {
            recorder.prepare();
            recorder.start();
            // The state is set only after start succeeds; a failure releases the recorder and
            // closes the dialog.
            setRecordingState(State.RecordingRunning);
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            setRecordingState(State.RecordingIdle);
            dismiss();
            Log.e(TAG, "Audio record error", e);
        }
    }

    private void stopRecording() {
        if (recorder != null) {
            // recorder.stop throws a RuntimeException when no valid data was captured, for example
            // when stopped right after start; the finally block still releases the recorder.
            if (state == State.RecordingRunning) {
                try {
                    recorder.stop();
                } catch (RuntimeException stopException) {
                    stopException.printStackTrace();
                } finally {
                    recorder.release();
                    recorder = null;
                }
            }
        }
    }

    /**
     * Prepares synchronously and treats the seek bar as a percentage, with a maximum of 100. It
     * shows the total length, then starts the update loop; any failure releases the player, so
     * callers see null.
     */
    private void startPlaying(String filePath) {
        Map<String, String> map = new HashMap<String, String>(1);
        map.put("AUDIO_NOTE_PLAYED", "AUDIO_NOTE_PLAYED");
        player = new MediaPlayer();
        try {
            player.setOnCompletionListener(this);
            player.setDataSource(filePath);
            player.prepare();
            player.start();

            songProgressBar.setProgress(0);
            songProgressBar.setMax(100);
            long durationTime = player.getDuration();
            txtDuration.setText("" + milliSecsToTimer(durationTime));

            progressBarUpdate();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, " IllegalArgumentException ", e);
            stopPlaying();
        } catch (IllegalStateException e) {
            Log.e(TAG, " IllegalStateException ", e);
            stopPlaying();
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.audio_playback_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Audio playback error", e);
            stopPlaying();
        }
    }

    private void stopPlaying() {
        // Nulling the player also ends mAudioUpdateTimeTask, which re-posts itself only while the
        // player is non-null.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void audioPause() {
        if (player != null) {
            player.pause();
        }
    }

    private void audioResume() {
        if (player != null) {
            player.start();
        }
    }

    // Deletes the recorded file while still in a recording state
    private void cancel() {
        // Limited to recording states, so a note opened for playback is never removed here.
        if (state == State.RecordingDone || state == State.RecordingIdle || state == State.RecordingRunning) {
            if (audioFile != null && audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    private void lockScreenOrientation() {
        // From API 18 the current orientation is locked; below that, the sensor variant of the
        // current landscape or portrait orientation is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
        // Hitting either limit ends the recording like a manual stop: the file recorded so far is
        // kept and Done becomes enabled.
        if (i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();
            setRecordingState(State.RecordingDone);
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int i, int i1) {
        // stopRecording runs while the state is still RecordingRunning so that the recorder is
        // actually released; the partial file is then deleted.
        stopRecording();
        cancel();
        setRecordingState(State.RecordingIdle);
        Toast.makeText(getActivity(), R.string.audio_record_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The bar is shown full with 0:00 for 100 ms, then reset to the start with the full
        // length. The player is released, so the next play tap builds a new player from
        // PlaybackIdle.
        setPlayState(State.PlaybackIdle);
        songProgressBar.setProgress(100);
        txtDuration.setText("0:00");
        final long duration = mediaPlayer.getDuration();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txtDuration.setText("" + milliSecsToTimer(duration));
                songProgressBar.setProgress(0);
                stopPlaying();
            }
        }, 100);

    }

    /**
     * RecordingDone keeps the default icon and only enables Done. RecordingSaved changes just the
     * state field and leaves the labels as they were.
     */
    private void setRecordingState(State state) {
        this.state = state;
        int resId = R.drawable.ic_audio_record_default;
        if (state == State.RecordingIdle) {
            resId = R.drawable.ic_audio_record_default;
            btn_cancel.setText(R.string.cancel);
            saveButton.setText(R.string.done);
            saveButton.setEnabled(false);
        } else if (state == State.RecordingRunning) {
            resId = R.drawable.ic_audio_recording;
            btn_cancel.setText(R.string.cancel);
            saveButton.setText(R.string.done);
            saveButton.setEnabled(false);
        } else if (state == State.RecordingDone) {
            btn_cancel.setText(R.string.cancel);

            saveButton.setText(R.string.done);
            saveButton.setEnabled(true);
        }
        setRecordingAnimation(resId);
    }

    private void setPlayState(State state) {
        this.state = state;
        // All three playback states show delete and an enabled OK; only the play or pause icon
        // differs.
        if (state == State.PlaybackIdle) {
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_play_active);
            btn_cancel.setText(R.string.delete);
            saveButton.setText(R.string.ok);
            saveButton.setEnabled(true);

        } else if (state == State.PlaybackRunning) {
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_pause);
            btn_cancel.setText(R.string.delete);
            saveButton.setText(R.string.ok);
            saveButton.setEnabled(true);
        } else if (state == State.PlaybackPause) {
            audioPlayPauseButton.setImageResource(R.drawable.ic_audio_play_active);
            btn_cancel.setText(R.string.delete);
            saveButton.setText(R.string.ok);
            saveButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends a running recording as if stop were tapped, keeping the file.
        // Playback is paused, so the play button resumes it later.
        if (recorder != null) {
            stopRecording();
            setRecordingState(State.RecordingDone);
        }
        if (player != null) {
            audioPause();
            setPlayState(State.PlaybackPause);
        }
    }

    /**
     * Must be called before the view is created, because onCreateView reads both values.
     */
    public void setAudioFile(File audioFile, boolean isExist) {
        this.isExists = isExist;
        this.audioFile = audioFile;
    }

    private void progressBarUpdate() {
        audio_handler.postDelayed(mAudioUpdateTimeTask, 15);
    }

    /**
     * Shows the remaining time and the percent played. For example, a total of 10000 ms at
     * position 3400 shows 6600 ms, which rounds up to "0:07", and the bar is set to 34.
     */
    private Runnable mAudioUpdateTimeTask = new Runnable() {
        public void run() {
            if (player != null) {
                long totalDuration = player.getDuration();
                long currentDuration = player.getCurrentPosition();

                txtDuration.setText("" + milliSecsToTimer(totalDuration - currentDuration));

                // Updating progress bar
                int progress = getProgressPercentage(currentDuration, totalDuration);
                songProgressBar.setProgress(progress);
                // Run again after 15 milliseconds
                audio_handler.postDelayed(this, 15);
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing updates while dragging keeps the loop from moving the thumb under the finger.
        audio_handler.removeCallbacks(mAudioUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        audio_handler.removeCallbacks(mAudioUpdateTimeTask);
        // Converts the dropped percentage back to a position and seeks to it. The loop is
        // restarted either way; with no player it ends on its first run.
        if (player != null) {
            int totalDuration = player.getDuration();
            int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);
            // forward or backward to certain seconds
            player.seekTo(currentPosition);
        }
        progressBarUpdate();
    }

    /**
     * Clamps to the recording cap, then rounds up to whole seconds. For example, 61500 ms under
     * the cap becomes 62 s, shown as "1:02". The hours part appears only from one hour upward, and
     * minutes are not zero-padded.
     */
    private String milliSecsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        if (milliseconds > ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION)
            milliseconds = ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION;

        int seconds = (int) (Math.ceil(milliseconds / 1000.0) % 60);
        int minutes = (int) ((((long) Math.ceil(milliseconds / 1000.0)) / 60) % 60);
        int hours = (int) ((((long) Math.ceil(milliseconds / 1000.0)) / (60 * 60)) % 24);

        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }


    /**
     * Truncates toward zero; for example, 3400 of 10000 gives 34.
     */
    private int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;
        long currentSeconds = currentDuration;
        long totalSeconds = totalDuration;
        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;
        return percentage.intValue();
    }

    /**
     * The total is first truncated to whole seconds, so the result is a multiple of 1000 ms. For
     * example, progress 50 of 7800 ms gives 7 s, then 3.5, which truncates to 3, returning 3000.
     */
    private int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);
        return currentDuration * 1000;
    }

    public AudioNoteDialogListener getListener() {
        return listener;
    }

    public void setListener(AudioNoteDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks the host uses to store, drop or react to the note; save and delete both receive
     * this dialog.
     */
    public interface AudioNoteDialogListener {
        public void onSaveClick(AudioDialogFragment dialog, File audioFile);

        public void onCancelClick();

        public void onDeleteClick(AudioDialogFragment dialog);
    }

    /**
     * The first four values belong to record mode and the last three to playback mode; only
     * setRecordingState and setPlayState assign them.
     */
    private enum State {
        RecordingIdle,
        RecordingRunning,
        RecordingDone,
        RecordingSaved,
        PlaybackIdle,
        PlaybackRunning,
        PlaybackPause
    }
}
