/*
 * Lets the user trim two audio tracks, passed in as the arguments "audio1" and "audio2", and join
 * them into one file. Once RECORD_AUDIO is granted (the Visualizer needs it), initViews builds two
 * matching sets of player, waveform visualizer, range bar and time labels, one per track.
 * Range-bar moves and a once-a-second playback poll both copy each selection, in milliseconds,
 * into the cut fields. The done button turns those into whole seconds, mergeAudio runs an FFmpeg
 * concat in the background, and on success saveMergedAudio gives the output a numbered name and
 * opens the gallery. Every view and player field stays null until initViews has run.
 */
package app.audio.add;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.elsner.VideoConverter.MainActivity;
import com.elsner.VideoConverter.Utils.MusicWave;
import com.elsner.VideoConverter.Utils.RangeSeekBar;
import com.elsner.VideoConverter.fragments.GalleryFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mussetch.motionmaster.R;

import app.media.editor.util.AppSettings;

import java.io.File;

/**
 * Holds per-track state in paired fields, "One" for the first input and "Two" for the second. Each
 * method touches only its own track, except where it pauses the other player.
 */
public class AudioMergerFragment extends Fragment {
    public MusicWave waveOne;
    public MusicWave waveTwo;
    public MediaPlayer playerOne;
    public MediaPlayer playerTwo;
    public Visualizer visualizerOne;
    public Visualizer visualizerTwo;
    public Button playButtonOne;
    public Button playButtonTwo;
    public String audioPathOne;
    public String audioPathTwo;
    public RangeSeekBar rangeSeekBarOne;
    public RangeSeekBar rangeSeekBarTwo;
    public FloatingActionButton doneButton;
    public TextView playTimeOne;
    public TextView playTimeTwo;
    public TextView totalTimeOne;
    public TextView totalTimeTwo;
    public View rootView;
    public Activity activity;
    public AppCompatSpinner formatSpinner;
    public AppCompatSpinner qualitySpinner;
    public boolean mergeRequested;
    public boolean trimRequested;
    public int pendingSeek;
    /**
     * Trim fields follow the live selection in milliseconds, and the playback poll also moves the
     * trim start. Cut fields hold the snapshot the merge reads, and a cut end of 0 means that
     * range was never set.
     */
    public int trimStartOne = 0;
    public int cutStartOne = 0;
    public int trimStartTwo = 0;
    public int cutStartTwo;
    public int trimEndOne = 0;
    public int cutEndOne = 0;
    public int trimEndTwo = 0;
    public int cutEndTwo;
    /**
     * Track lengths in milliseconds from MediaPlayer.getDuration, read once in initViews after the
     * players are created.
     */
    public int durationOne = 0;
    public int durationTwo = 0;
    /**
     * Length in milliseconds of the last selection computed by a range listener or a poll start.
     * Both tracks write it.
     */
    public double duration;
    public ProgressDialog progressDialog;
    /**
     * The chosen entry is passed to FFmpeg as -f and is also used as the file extension, so the
     * temporary name and the saved name agree.
     */
    public String[] formats = {"mp3", "wav"};
    /**
     * Passed to FFmpeg as -ab. setupQualitySpinner picks index 3, "256k", by default.
     */
    public String[] bitrates = {"64k", "128k", "192k", "256k", "320k"};
    /**
     * Written on the background thread by doInBackground and read on the UI thread in
     * onPostExecute, which AsyncTask runs only after the background work has finished.
     */
    public int returnCode  ;
    public CrystalRangeSeekbar cropSeekBarOne;
    public CrystalRangeSeekbar cropSeekBarTwo;

    public AudioMergerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_audio_merger, container, false);
        this.activity = getActivity();
        if (getArguments() != null) {
            this.audioPathOne = getArguments().getString("audio1");
            this.audioPathTwo = getArguments().getString("audio2");
        }
        // The views are set up either here, when the permission is already held, or later in
        // onRequestPermissionsResult after a grant. 9976 is the request code that callback
        // matches.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9976);
        } else {
            initViews(rootView);
        }
        return rootView;
    }

    /**
     * Pauses without resetting the position and shows the play icon again. The done button calls
     * both pause methods before a merge, so neither preview plays during encoding.
     */
    public void pausePlayerOne() {
        playerOne.pause();
        playButtonOne.setBackgroundResource(R.drawable.ic_play);
    }

    public void pausePlayerTwo() {
        playerTwo.pause();
        playButtonTwo.setBackgroundResource(R.drawable.ic_play);
    }

    /**
     * start and duration are whole seconds for track one. Track two's window is read straight from
     * cutStartTwo and cutEndTwo using integer division: for example, 2500 to 9800 ms gives -ss 2
     * and -t 7.
     */
    public void mergeAudio(final int start, final int duration) {
        String format = formatSpinner.getSelectedItem().toString();
        String quality = qualitySpinner.getSelectedItem().toString();
        // The merge always writes to this fixed name; saveMergedAudio later moves it to a numbered
        // name, and -y overwrites what a failed run left there.
        final String filePath = AppSettings.outputDir + String.format("/%s.%s", "myaudio_merge", format);
        Log.d("VideoAudioFragment", "ss: " + start + " t: " + duration + " f: " + format + " ab: " + quality);
        try {
            // concatenates the selected part of each input's first audio stream into one output
            final String[] args = {
                    "-y",
                    "-ss", String.valueOf(start), "-t", String.valueOf(duration),
                    "-i", audioPathOne,
                    "-ss", String.valueOf(cutStartTwo / 1000), "-t", String.valueOf((cutEndTwo - cutStartTwo) / 1000),
                    "-i", audioPathTwo,
                    "-f", format,
                    "-ab", quality,
                    "-filter_complex", "[0:0][1:0]concat=n=2:v=0:a=1[out]",
                    "-map", "[out]",
                    filePath};

            // onPreExecute shows a dialog the user cannot dismiss on the UI thread, and
            // doInBackground blocks on FFmpeg.execute until it returns a code. onPostExecute
            // closes the dialog on every path.
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
                @Override
                public String doInBackground(String... strings) {
                    returnCode = FFmpeg.execute(args);
                    return null;
                }

                @Override
                public void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // 0 means success, 255 means cancelled
                    if (returnCode == 0) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // Passes the same format string that built filePath, so saveMergedAudio
                        // looks for the file under the same temporary name.
                        saveMergedAudio(format);
                        Log.i("mobile-ffmpeg", "Command execution completed successfully.");
                    } else if (returnCode == 255) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // Only the cancel code shows a toast. Any other non-zero code just closes
                        // the dialog and logs.
                        Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                        Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
                    } else {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
                    }
                }

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle("Processing Video");
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();

                }
            };
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shown when the permission is denied and the system will not explain it again. The positive
     * button opens this package's app-details settings page, and the negative button leaves the
     * screen through the activity's back handling.
     */
    public final void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("We need to Permission for performing necessary task. Please permit the permission " +
                        "through Settings screen.\n\nSelect Permissions -> Enable permission");
        builder.setCancelable(false);
        builder.setPositiveButton("Permit Manually", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onBackPressed();
                    }
                });
        builder.show();
    }

    /**
     * Takes the next number from the stored counter. For example, a count of 3 and "mp3" rename
     * myaudio_merge.mp3 to myaudio_merge3.mp3, set "save_audio3" to 1 and store 4.
     */
    public void saveMergedAudio(String ext) {
        final int count = AppSettings.getInt(activity, "TotalCount_audio");
        String tempFilename = AppSettings.outputDir + String.format("/%s.%s", "myaudio_merge", ext);
        final String filePath = AppSettings.outputDir + String.format("/%s%d.%s", "myaudio_merge", count, ext);
        File fileFrom = new File(tempFilename);
        File fileTo = new File(filePath);

        if (fileFrom.exists()) {
            fileFrom.renameTo(fileTo);
        }
        // The flag and the counter are written whether or not the temporary file existed.
        AppSettings.putInt(activity, "save_audio" + count, 1);
        AppSettings.putInt(activity,"TotalCount_audio",count + 1);
        Intent intent = new Intent(getActivity(), GalleryFragment.class);
        intent.putExtra("tag","audio");
        startActivity(intent);
        // Closes the hosting activity after starting the gallery intent, so this screen is not
        // returned to.
        getActivity().finish();
    }

    /**
     * Order matters here. Views and spinners come first, then the players, then the visualizers
     * that need the players' audio session ids, and last the durations, which seed the range bars
     * and labels.
     */
    public void initViews(View view) {
        rangeSeekBarOne = (RangeSeekBar) view.findViewById(R.id.rangeSeekBar11);
        rangeSeekBarTwo = (RangeSeekBar) view.findViewById(R.id.rangeSeekBar12);
        playButtonOne = (Button) view.findViewById(R.id.tutorialplay);
        playButtonTwo = (Button) view.findViewById(R.id.tutorialplay1);
        waveOne = (MusicWave) rootView.findViewById(R.id.musicWave);
        waveTwo = (MusicWave) rootView.findViewById(R.id.musicWave1);
        doneButton = (FloatingActionButton) view.findViewById(R.id.fabDone);
        playTimeOne = (TextView) view.findViewById(R.id.txt_playtime);
        playTimeTwo = (TextView) view.findViewById(R.id.txt_playtime1);
        totalTimeOne = (TextView) view.findViewById(R.id.txt_totaltime);
        totalTimeTwo = (TextView) view.findViewById(R.id.txt_totaltime1);
        cropSeekBarOne = (CrystalRangeSeekbar) view.findViewById(R.id.rangeSeekBar);
        cropSeekBarTwo = (CrystalRangeSeekbar) view.findViewById(R.id.rangeSeekBar1);
        formatSpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerFormat);
        qualitySpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerQuality);

        setupFormatSpinner();
        setupQualitySpinner();

        playButtonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayerOne();
            }
        });

        playButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayerTwo();
            }
        });


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both tracks need a non-empty selection. trimStart is also moved by the playback
                // poll, so a track played through to its range end gets equal values and blocks
                // the merge.
                if ((trimStartOne == trimEndOne) || (trimStartTwo == trimEndTwo)) {
                    Toast.makeText(activity, "Please select more the 0-sec audio", Toast.LENGTH_SHORT).show();
                } else if (audioPathOne.equals("")) {

                } else {
                    pausePlayerOne();
                    pausePlayerTwo();

                    pendingSeek = 0;
                    trimRequested = mergeRequested = true;

                    // A cut end of 0 means that range was never moved or polled, so the whole
                    // track is used.
                    if (cutEndOne == 0) cutEndOne = durationOne;
                    if (cutEndTwo == 0) cutEndTwo = durationTwo;

                    // Integer division drops the sub-second part. For example, cutStartOne 1500
                    // and cutEndOne 4200 give start 1 and ln 2, while 3000 to 3900 gives ln 0 and
                    // only shows the toast.
                    int start = (cutStartOne / 1000);
                    int ln = ((cutEndOne - cutStartOne) / 1000);

                    if (ln > 0) {
                        mergeAudio(start, ln);
                    } else {
                        Toast.makeText(activity, "Please define convert size more then 0 sec", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        // MediaPlayer.create returns a player that is already prepared, so getDuration and start
        // can be called without a separate prepare step.
        playerOne = MediaPlayer.create(activity, Uri.parse(audioPathOne));
        playerTwo = MediaPlayer.create(activity, Uri.parse(audioPathTwo));

        setupVisualizerOne();
        setupVisualizerTwo();

        // On reaching the end, the player is paused rather than stopped, so it stays usable and
        // the button goes back to play.
        playerOne.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playerOne.pause();
                playButtonOne.setBackgroundResource(R.drawable.ic_play);
            }
        });

        playerTwo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playerTwo.pause();
                playButtonTwo.setBackgroundResource(R.drawable.ic_play);
            }
        });

        durationOne = playerOne.getDuration();
        durationTwo = playerTwo.getDuration();

        trimStartOne = 0;
        trimStartTwo = 0;
        trimEndOne = durationOne;
        trimEndTwo = durationTwo;
        Log.d("VideoAudioFragment", "init: seekEnd: " + trimEndOne);
        // The selection runs from 0 to the full length, so cutting starts with the whole track
        // selected.
        rangeSeekBarOne.setSelectedMinValue(trimStartOne);
        rangeSeekBarOne.setSelectedMaxValue(trimEndOne);
        rangeSeekBarOne.setRangeValues(trimStartOne, durationOne);

        rangeSeekBarTwo.setSelectedMinValue(trimStartTwo);
        rangeSeekBarTwo.setSelectedMaxValue(trimEndTwo);
        rangeSeekBarTwo.setRangeValues(trimStartTwo, durationTwo);

        playTimeOne.setText(formatTime(trimStartOne));
        playTimeTwo.setText(formatTime(trimStartTwo));

        totalTimeOne.setText(formatTime(durationOne));
        totalTimeTwo.setText(formatTime(durationTwo));

        // Copies the dragged range into both the trim and cut fields and seeks the player to the
        // new start, so the next play begins there. The right-hand label shows the selection end,
        // not the full length.
        rangeSeekBarOne.setOnRangeSeekBarChangeListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onValuesChanged(RangeSeekBar rangeSeekBar, Number minValue, Number maxValue) {
                trimStartOne = rangeSeekBarOne.getSelectedMinValue().intValue();
                trimEndOne = rangeSeekBarOne.getSelectedMaxValue().intValue();
                playerOne.seekTo(trimStartOne);
                duration = rangeSeekBar.getSelectedMaxValue().intValue() - rangeSeekBar.getSelectedMinValue().intValue();
                playTimeOne.setText(formatTime(trimStartOne));
                totalTimeOne.setText(formatTime(trimEndOne));
                Log.d("devlog", "duration: " + duration);
                cutStartOne = trimStartOne;
                cutEndOne = trimEndOne;
            }
        });

        // Same handling as the first bar, applied to track two's fields, player and labels.
        rangeSeekBarTwo.setOnRangeSeekBarChangeListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onValuesChanged(RangeSeekBar rangeSeekBar, Number minValue, Number maxValue) {
                trimStartTwo = rangeSeekBarTwo.getSelectedMinValue().intValue();
                trimEndTwo = rangeSeekBarTwo.getSelectedMaxValue().intValue();
                playerTwo.seekTo(trimStartTwo);
                duration = rangeSeekBar.getSelectedMaxValue().intValue() - rangeSeekBar.getSelectedMinValue().intValue();
                playTimeTwo.setText(formatTime(trimStartTwo));
                totalTimeTwo.setText(formatTime(trimEndTwo));
                Log.d("devlog", "duration: " + duration);
                cutStartTwo = trimStartTwo;
                cutEndTwo = trimEndTwo;
            }
        });
    }

    /**
     * Only one track plays at a time. Starting this one pauses the other and turns on only this
     * track's visualizer, so each waveform view shows just its own audio.
     */
    public void togglePlayerOne() {
        if (playerOne.isPlaying()) {
            playerOne.pause();
            playButtonOne.setBackgroundResource(R.drawable.ic_play);
        } else {
            if (playerTwo.isPlaying()) {
                playerTwo.pause();
                playButtonTwo.setBackgroundResource(R.drawable.ic_play);
            }
            visualizerTwo.setEnabled(false);
            visualizerOne.setEnabled(true);
            playerOne.start();
            playButtonOne.setBackgroundResource(R.drawable.ic_pause);
            // Each start posts a fresh poll chain. The chain from an earlier play has already
            // ended, because a poll stops re-posting once its player is paused.
            startSeekUpdatesOne();
        }
    }

    public void togglePlayerTwo() {
        if (playerTwo.isPlaying()) {
            playerTwo.pause();
            playButtonTwo.setBackgroundResource(R.drawable.ic_play);
        } else {
            if (playerOne.isPlaying()) {
                playerOne.pause();
                playButtonOne.setBackgroundResource(R.drawable.ic_play);
            }
            visualizerOne.setEnabled(false);
            visualizerTwo.setEnabled(true);
            playerTwo.start();
            playButtonTwo.setBackgroundResource(R.drawable.ic_pause);
            startSeekUpdatesTwo();
        }
    }

    /**
     * Uses the largest capture size the device allows and asks for waveform data only (true,
     * false), at half the maximum capture rate. Each waveform buffer is handed to waveOne for
     * drawing.
     */
    public final void setupVisualizerOne() {
        visualizerOne = new Visualizer(playerOne.getAudioSessionId());
        visualizerOne.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        visualizerOne.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        waveOne.updateVisualizer(bytes);
                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);

        visualizerOne.setEnabled(true);
    }

    /**
     * Same setup as the first visualizer, on track two's session, drawing into waveTwo.
     */
    public final void setupVisualizerTwo() {
        visualizerTwo = new Visualizer(playerTwo.getAudioSessionId());
        visualizerTwo.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        visualizerTwo.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        waveTwo.updateVisualizer(bytes);
                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);

        visualizerTwo.setEnabled(true);
    }

    /**
     * Index 0 makes "mp3" the default output format.
     */
    public final void setupFormatSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, formats);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setSelected(true);
        formatSpinner.setSelection(0);
    }

    public final void setupQualitySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, bitrates);
        qualitySpinner.setAdapter(adapter);
        qualitySpinner.setSelected(true);
        qualitySpinner.setSelection(3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant builds the screen. A denial with no rationale to show goes to the settings
        // dialog, and any other denial asks again with the same code.
        if (requestCode == 9976) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initViews(rootView);
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermissionDeniedDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9976);
                }
            }
        }
    }

    /**
     * Resets the bar to the full track and the start to 0, then polls on a Handler created here on
     * the UI thread. The first tick fires after one second.
     */
    public void startSeekUpdatesOne() {
        trimStartOne = 0;
        rangeSeekBarOne.setRangeValues(0, durationOne);
        duration = trimEndOne - trimStartOne;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each tick saves the current position into trimStartOne. Once that reaches
                    // trimEndOne the next tick pauses playback: with an end of 10000, a position
                    // of 10200 triggers the pause about a second later.
                    if (playerOne == null || !(trimStartOne < trimEndOne)) {
                        playerOne.pause();
                        playButtonOne.setBackgroundResource(R.drawable.ic_play);
                    } else {
                        trimStartOne = playerOne.getCurrentPosition();
                        playTimeOne.setText(formatTime(trimStartOne));
                        // Moves the left thumb along with playback and snapshots the range into
                        // the cut fields, so the done button merges from the current play
                        // position.
                        rangeSeekBarOne.setSelectedMinValue(trimStartOne);
                        rangeSeekBarOne.setSelectedMaxValue(trimEndOne);
                        totalTimeOne.setText(formatTime(trimEndOne));
                        rangeSeekBarOne.setNotifyWhileDragging(true);
                        cutStartOne = trimStartOne;
                        cutEndOne = trimEndOne;
                        // The runnable re-posts itself only while playing inside the range, so a
                        // pause ends the chain and each play starts a new one.
                        if (playerOne.isPlaying()) handler.postDelayed(this, 1000);
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Same poll as track one, applied to playerTwo and its own bar, labels and fields.
     */
    public void startSeekUpdatesTwo() {
        trimStartTwo = 0;
        rangeSeekBarTwo.setRangeValues(0, durationTwo);
        duration = trimEndTwo - trimStartTwo;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playerTwo == null || !(trimStartTwo < trimEndTwo)) {
                        playerTwo.pause();
                        playButtonTwo.setBackgroundResource(R.drawable.ic_play);
                    } else {
                        trimStartTwo = playerTwo.getCurrentPosition();
                        playTimeTwo.setText(formatTime(trimStartTwo));
                        rangeSeekBarTwo.setSelectedMinValue(trimStartTwo);
                        rangeSeekBarTwo.setSelectedMaxValue(trimEndTwo);
                        totalTimeTwo.setText(formatTime(trimEndTwo));
                        rangeSeekBarTwo.setNotifyWhileDragging(true);
                        cutEndTwo = trimEndTwo;
                        cutStartTwo = trimStartTwo;
                        // Like track one, the chain ends once the player stops playing.
                        if (playerTwo.isPlaying()) handler.postDelayed(this, 1000);
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        // Each player is paused only when it exists and is playing. pause() keeps it prepared,
        // so it plays and pauses again when the screen is back.
        if (playerOne != null && playerOne.isPlaying()) {
            playerOne.pause();
        }
        if (playerTwo != null && playerTwo.isPlaying()) {
            playerTwo.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Frees the players and their visualizers, which hold native audio sessions.
        if (playerOne != null) {
            // The visualizers are released before the players whose audio sessions they were built
            // on.
            visualizerOne.release();
            visualizerTwo.release();
            playerOne.release();
            playerTwo.release();
        }
        super.onDestroy();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, and shows hours only when there is at
     * least one. For example, 3725000 gives "01:02:05" and 65000 gives "01:05".
     */
    public String formatTime(long ms) {
        int milliseconds = (int) ms;
        int hr = milliseconds / 3600000;
        int min = ((milliseconds / 60000) % 60);
        int sec = (milliseconds % 60000) / 1000;

        return hr > 0 ? String.format("%02d:%02d:%02d", hr, min, sec) : String.format("%02d:%02d", min, sec);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast needs the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        activity.setTitle(R.string.audiomerge);
        ((MainActivity) activity).setBackButtonVisible(false);
    }
}
