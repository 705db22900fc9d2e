/*
 * Lets the user pair a video with a picked audio file and combine a trimmed span of each into a
 * new MP4 through FFmpeg. Two range seek bars hold millisecond selections in shared fields, and
 * both the range listeners and the once-per-second progress runnables write those fields. The
 * convert click then turns the selections into whole seconds for the FFmpeg arguments. The video
 * comes from the "video" argument and is loaded in onCreateView and again on every resume. Audio
 * arrives through a chooser result, which replaces the audio player and attaches a waveform
 * visualizer; after a successful run the output is renamed with a stored counter and a gallery
 * screen is started.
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.FFmpeg;

import com.elsner.VideoConverter.MainActivity;
import com.elsner.VideoConverter.Utils.MusicWave;
import com.elsner.VideoConverter.Utils.RangeSeekBar;
import com.elsner.VideoConverter.fragments.GalleryFragment;
import com.mussetch.motionmaster.R;

import java.io.File;

import app.media.editor.util.AppSettings;
import app.media.editor.util.FileUtils;

public class AddAudioFragment extends Fragment {
    public RangeSeekBar audioRangeBar;
    public RangeSeekBar videoRangeBar;
    /**
     * Video times in milliseconds. Min and max follow the range bar thumbs and, during playback,
     * the current position; the SelStart and SelEnd pair is copied from them and is what convert
     * reads, with an end of 0 meaning unset.
     */
    public int videoMinMs = 0;
    public int videoSelStartMs = 0;
    public int videoMaxMs = 0;
    public int videoSelEndMs = 0;
    /**
     * Audio counterparts of the video times above, with the same rules, filled once a file is
     * picked in onActivityResult.
     */
    public int audioMinMs = 0;
    public int audioSelStartMs = 0;
    public int audioMaxMs = 0;
    public int audioSelEndMs = 0;
    public TextView videoPlayTime;
    public TextView videoTotalTime;
    public TextView audioPlayTime;
    public TextView audioTotalTime;
    public Button videoPlayButton;
    public Button audioPlayButton;
    public Button convertButton;
    public Button previewButton;
    public VideoView videoView;
    public Visualizer visualizer;
    public MusicWave waveView;
    public Activity activity;
    public String videoPath;
    public String audioPath;
    public MediaPlayer audioPlayer;
    public MediaPlayer tempPlayer;
    /**
     * Set from a throwaway player in initViews and set again from the prepared player in
     * onPrepared.
     */
    public int videoDurationMs = 0;
    public int audioDurationMs = 0;
    public double videoSelectedDuration;
    /**
     * Whole seconds computed by the convert click and passed to FFmpeg as the -ss and -t values of
     * the video input.
     */
    public int videoStartSec, videoDurationSec;
    public double audioSelectedDuration;
    /**
     * Whole seconds for the audio input, computed the same way as the video values.
     */
    public int audioStartSec, audioDurationSec;
    /**
     * Makes the first check posted after preparation rewind to 0 and pause; only that first check
     * does it, since nothing here sets the flag back to true.
     */
    public boolean videoAtStart = true;
    /**
     * Set true in onPrepared and false in onPause; the polling thread keeps looping only while it
     * is true.
     */
    public boolean videoPrepared = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.addaudio_layout, container, false);
        if (getArguments() != null)
            videoPath = getArguments().getString("video");
        activity = getActivity();
        // initViews must run first because setupVideo uses the VideoView and buttons it looks up.
        initViews(view);
        setupVideo();
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: audio picked, then non-empty video range, then non-empty
                // audio range; the first failure shows its toast and stops.
                if (audioPath == null) {
                    Toast.makeText(activity, "Please select Audio file.", Toast.LENGTH_SHORT).show();
                } else if (videoMinMs == videoMaxMs) {
                    Toast.makeText(activity, "Please define convert Video size more then 0 sec", Toast.LENGTH_SHORT).show();
                } else if (audioMinMs == audioMaxMs) {
                    Toast.makeText(activity, "Please define convert Audio size more then 0 sec", Toast.LENGTH_SHORT).show();
                } else {
                    // Both previews are paused so neither keeps playing while FFmpeg runs.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        videoPlayButton.setBackgroundResource(R.drawable.ic_play);
                    }
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        audioPlayButton.setBackgroundResource(R.drawable.ic_play);
                    }

                    // An end of 0 means neither the range listener nor a progress tick has written
                    // it yet, so the whole video is used.
                    if (videoSelEndMs == 0) {
                        videoSelEndMs = videoDurationMs;
                    }

                    // Integer division truncates; start 2500 and end 9800 give a start of 2 s and
                    // a duration of 7300 / 1000 = 7 s.
                    videoStartSec = videoSelStartMs / 1000;
                    videoDurationSec = (videoSelEndMs - videoSelStartMs) / 1000;

                    if (audioSelEndMs == 0) {
                        audioSelEndMs = audioDurationMs;
                    }
                    audioStartSec = audioSelStartMs / 1000;
                    audioDurationSec = (audioSelEndMs - audioSelStartMs) / 1000;

                    // The video span must fit inside the audio span; video 7 s with audio 10 s
                    // converts, video 7 s with audio 5 s shows the toast, and equal spans pass.
                    if (videoDurationSec <= audioDurationSec) {
                        runFfmpegConversion();
                    } else {
                        Toast.makeText(activity, "Video lenght is large for Audio lenght", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visualizer, set up after a file is picked, needs RECORD_AUDIO, so it is asked
                // for before picking; the answer arrives in onRequestPermissionsResult under
                // request code 9976.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.RECORD_AUDIO,
                    }, 9976);
                } else {
                    pickAudio();
                }


            }
        });

        return view;
    }

    public final void pickAudio() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 111);
    }

    public final void initViews(View view) {
        // An empty player here lets isPlaying checks run safely before any audio is picked;
        // onActivityResult swaps in a real one.
        audioPlayer = new MediaPlayer();
        tempPlayer = new MediaPlayer();

        videoView = (VideoView) view.findViewById(R.id.videoView);
        convertButton = (Button) view.findViewById(R.id.btn_convert);
        previewButton = (Button) view.findViewById(R.id.btn_Preview);
        videoPlayButton = (Button) view.findViewById(R.id.tutorialplay);
        waveView = (MusicWave) view.findViewById(R.id.musicWave);
        videoPlayTime = (TextView) view.findViewById(R.id.txt_playtime);
        videoTotalTime = (TextView) view.findViewById(R.id.txt_totaltime);

        audioPlayButton = (Button) view.findViewById(R.id.tutorialplayaudio);
        audioPlayTime = (TextView) view.findViewById(R.id.txt_playtimeaudio);
        audioTotalTime = (TextView) view.findViewById(R.id.txt_totaltimeaudio);

        videoRangeBar = (RangeSeekBar) view.findViewById(R.id.rangeSeekBar1);
        audioRangeBar = (RangeSeekBar) view.findViewById(R.id.rangeSeekBaraudio);

        // A throwaway player is used only to read the video's duration.
        tempPlayer = MediaPlayer.create(activity, Uri.parse(videoPath));
        // Duration in milliseconds, used as both the full range and the initial selection end.
        final int duration = tempPlayer.getDuration();
        tempPlayer.release();
        videoDurationMs = duration;
        videoMinMs = 0;
        videoMaxMs = duration;

        Log.d("VideoToAudio", "init: seekEnd: " + videoMaxMs);

        // The bar starts with the whole video selected.
        videoRangeBar.setSelectedMinValue(videoMinMs);
        videoRangeBar.setSelectedMaxValue(videoDurationMs);

        videoRangeBar.setRangeValues(0, videoDurationMs);
        videoPlayTime.setText(formatTime(videoMinMs));
        videoTotalTime.setText(formatTime(videoMaxMs));

        videoRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onValuesChanged(RangeSeekBar widget, Number minValue, Number maxValue) {
                // Dragging copies the thumbs into the working and selection fields and seeks the
                // video to the start thumb, so the preview shows the new start.
                videoMinMs = widget.getSelectedMinValue().intValue();
                videoMaxMs = widget.getSelectedMaxValue().intValue();
                videoView.seekTo(videoMinMs);
                videoPlayTime.setText(formatTime(videoMinMs));
                videoTotalTime.setText(formatTime(videoMaxMs));
                videoSelStartMs = videoMinMs;
                videoSelEndMs = videoMaxMs;
                videoSelectedDuration = videoMaxMs - videoMinMs;
            }
        });

        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoPlayback();
            }
        });

        audioPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAudioPlayback();
            }
        });
    }

    public final void toggleAudioPlayback() {
        if (audioPath == null) {
            // Both this branch and the pause branch fall through to set the play icon; only the
            // start branch returns early to keep the pause icon.
            Toast.makeText(activity, "First Select Audio", Toast.LENGTH_SHORT).show();
        } else {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
            } else {
                // Starting audio pauses the video so only one preview plays at a time.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoPlayButton.setBackgroundResource(R.drawable.ic_play);
                }
                audioPlayer.start();
                audioPlayButton.setBackgroundResource(R.drawable.ic_pause);
                startAudioProgressUpdates();
                return;
            }
        }
        audioPlayButton.setBackgroundResource(R.drawable.ic_play);
    }

    public final void toggleVideoPlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoPlayButton.setBackgroundResource(R.drawable.ic_play);
        } else {
            // Starting video pauses the audio, mirroring toggleAudioPlayback.
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                audioPlayButton.setBackgroundResource(R.drawable.ic_play);
            }
            videoView.start();
            videoPlayButton.setBackgroundResource(R.drawable.ic_pause);
            startVideoProgressUpdates();

        }
    }


    public final void startAudioProgressUpdates() {
        // Resetting to 0 lets the first tick pass its check even if a previous run left audioMinMs
        // beyond audioMaxMs.
        audioMinMs = 0;
        audioRangeBar.setRangeValues(0, audioDurationMs);
        // The Handler binds to the calling thread's looper, which is the main thread here since
        // this starts from a click handler.
        final Handler handler = new Handler();

        // Refreshes the audio position and range bar once per second while playing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (audioPlayer != null && audioMinMs <= audioMaxMs) {
                        // The left thumb and selection start follow playback, so pressing convert
                        // after previewing uses the position played to as the audio start.
                        audioMinMs = audioPlayer.getCurrentPosition();
                        audioPlayTime.setText(formatTime(audioMinMs));
                        audioRangeBar.setSelectedMinValue(audioMinMs);
                        audioRangeBar.setSelectedMaxValue(audioMaxMs);
                        audioTotalTime.setText(formatTime(audioMaxMs));

                        audioRangeBar.setNotifyWhileDragging(true);
                        audioSelEndMs = audioMaxMs;
                        audioSelStartMs = audioMinMs;
                        audioSelectedDuration = audioMaxMs - audioMinMs;
                        // Re-posts only while playing, so a pause ends the chain and each play
                        // starts a new one.
                        if (audioPlayer.isPlaying()) handler.postDelayed(this, 1000);
                    } else {
                        // Reached once a tick has read a position past audioMaxMs; with a max of
                        // 5000, a tick that reads 5200 reschedules, and the next one pauses here.
                        audioPlayer.pause();
                        audioPlayButton.setBackgroundResource(R.drawable.ic_play);
                    }
                } catch (IllegalStateException e) {
                    // MediaPlayer methods throw this in an invalid state, such as after release in
                    // onDestroy; the tick then just stops.
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    public final void startVideoProgressUpdates() {
        // Same reset as the audio version, so the first tick passes its check.
        videoMinMs = 0;
        videoRangeBar.setRangeValues(0, videoDurationMs);
        final Handler handler = new Handler();

        // Refreshes the video position and range bar once per second while playing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (videoView != null && videoMinMs <= videoMaxMs) {
                        // The left thumb and selection start follow the video position, as in the
                        // audio version.
                        videoMinMs = videoView.getCurrentPosition();

                        videoPlayTime.setText(formatTime(videoMinMs));
                        videoRangeBar.setSelectedMinValue(videoMinMs);
                        videoRangeBar.setSelectedMaxValue(videoMaxMs);
                        videoTotalTime.setText(formatTime(videoMaxMs));

                        videoRangeBar.setNotifyWhileDragging(true);
                        videoSelEndMs = videoMaxMs;
                        videoSelStartMs = videoMinMs;
                        videoSelectedDuration = videoMaxMs - videoMinMs;
                        if (videoView.isPlaying()) handler.postDelayed(this, 1000);
                    } else {
                        // Pauses once a tick finds the stored position past the right thumb.
                        videoView.pause();
                        videoPlayButton.setBackgroundResource(R.drawable.ic_play);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }


    public void setupVideo() {

        // Called from both onCreateView and onResume, so on first show the video is set up twice.
        videoView.setVideoPath(videoPath);
        videoView.seekTo(0);

        videoPlayButton.setBackgroundResource(R.drawable.ic_play);
        audioPlayButton.setBackgroundResource(R.drawable.ic_play);

        if (videoView.isPlaying()) {
            videoView.pause();
            videoView.seekTo(videoMinMs);
        }

        // When ready, records the duration and starts a background thread that keeps playback
        // within the right thumb.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Keeps the polling loop below alive until onPause clears it.
                videoPrepared = true;
                // Captured once; the loop ends when the position reaches this duration.
                final int totalTimeval = videoView.getDuration();
                videoDurationMs = player.getDuration();

                videoTotalTime.setText(formatTime(totalTimeval));
                videoView.start();
                videoView.pause();
                // Polls every 30 ms to stop playback at the selected end point.
                final Runnable updatePositionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // View calls must run on the main thread, so each pass posts its check
                        // through videoPlayTime and then sleeps 30 ms.
                        do {
                            videoPlayTime.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoView.isPlaying()) {
                                        int currentPositionval = videoView.getCurrentPosition();
                                        // Playback stops at the right thumb; with videoMaxMs 8000,
                                        // a position of 8010 triggers the pause.
                                        if (currentPositionval >= videoMaxMs) {
                                            pauseVideo();
                                        }
                                    }
                                    // Undoes the start called just above, leaving the first frame
                                    // at 0 and paused.
                                    if (videoAtStart) {
                                        videoView.seekTo(0);
                                        videoView.pause();
                                        videoAtStart = false;
                                    }
                                }
                            });
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged, and the loop goes on with its next
                                // pass.
                                e.printStackTrace();
                            }
                        } while (videoPrepared && videoView.getCurrentPosition() < totalTimeval);
                    }
                };
                new Thread(updatePositionRunnable).start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // After completion, start() plays again from the beginning, so the video loops.
                videoView.start();
            }
        });
        videoView.setVideoPath(videoPath);
        videoTotalTime.setText(formatTime(videoView.getDuration()));
    }

    /**
     * Used by the polling check; resets the icon so the button matches the paused state.
     */
    public final void pauseVideo() {
        videoView.pause();
        videoPlayButton.setBackgroundResource(R.drawable.ic_play);
    }

    public final void setupVisualizer() {

        try {
            // Binds to the current audio player's session, so it must be called after that player
            // is replaced.
            visualizer = new Visualizer(audioPlayer.getAudioSessionId());

            // Index 1 is the largest supported capture size.
            int captureSize = Visualizer.getCaptureSizeRange()[1];
            visualizer.setCaptureSize(captureSize);

            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                  int samplingRate) {
                    // Only waveform bytes are drawn; FFT capture is turned off in the call below.
                    waveView.updateVisualizer(bytes);
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

            }, Visualizer.getMaxCaptureRate()/2, true, false);

            visualizer.setEnabled(true);

        } catch (Exception e) {
            // Any failure, such as a refused permission, is logged and leaves the player without a
            // visualizer.
            Log.e("Visual Ex", e.getMessage());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the code used by the preview click; a grant goes straight on to picking audio.
        if (requestCode == 9976) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                pickAudio();
            } else {
                // With no rationale to show, the system will not ask again, so the user is sent to
                // the settings dialog; otherwise the request is simply repeated.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermissionDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9976);
                }

            }
        }
    }

    public final void showPermissionDialog() {

        // Not cancelable, so the user must either open settings or leave the screen through
        // Cancel.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage("We need to Permission for performing necessary task. Please permit the permission through Settings screen.\n\nSelect Permissions -> Enable permission");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Permit Manually", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI opens this app's own details page in system settings.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Backs out of the screen, since picking audio cannot go on without the
                // permission.
                activity.onBackPressed();
            }
        });
        alertDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Only a successful result for the audio chooser is handled; other results are
            // ignored.
            if (requestCode == 111) {

                audioPath = null;
                Uri audioUri = data.getData();
                audioPath = FileUtils.getPathFromUri(activity, audioUri);

                // Replaces audioPlayer with one for the picked file. The visualizer and completion
                // listener below attach to this instance, so they must come after it. A file
                // that has no path or can't be opened leaves no audio selected.
                MediaPlayer picked = audioPath == null ? null : MediaPlayer.create(activity, Uri.parse(audioPath));
                if (picked == null) {
                    audioPath = null;
                    Toast.makeText(activity, "Please select Audio file.", Toast.LENGTH_SHORT).show();
                    return;
                }
                audioPlayer = picked;

                setupVisualizer();
                // At the end of the audio, the player pauses and the button goes back to play.
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        audioPlayer.pause();
                        audioPlayButton.setBackgroundResource(R.drawable.ic_play);
                    }
                });

                // Each new file resets the selection to the whole clip.
                audioDurationMs = audioPlayer.getDuration();
                audioMinMs = 0;
                audioMaxMs = audioDurationMs;

                audioRangeBar.setSelectedMinValue(0);
                audioRangeBar.setSelectedMaxValue(audioMaxMs);

                audioRangeBar.setRangeValues(0, audioDurationMs);
                audioTotalTime.setText(formatTime(audioDurationMs));

                // Replaces the previous listener; dragging seeks the audio to the start thumb and
                // copies the thumbs into the selection fields.
                audioRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.RangeSeekBarListener() {
                    @Override
                    public void onValuesChanged(RangeSeekBar widget, Number minValue, Number maxValue) {
                        audioMinMs = widget.getSelectedMinValue().intValue();
                        audioMaxMs = widget.getSelectedMaxValue().intValue();
                        audioPlayer.seekTo(audioMinMs);
                        audioPlayTime.setText(formatTime(audioMinMs));
                        audioTotalTime.setText(formatTime(audioMaxMs));
                        audioSelStartMs = audioMinMs;
                        audioSelEndMs = audioMaxMs;
                        audioSelectedDuration = audioMaxMs - audioMinMs;
                    }
                });
            }
        }
    }

    /**
     * Written on the background thread in doInBackground and read in onPostExecute on the main
     * thread.
     */
    public int returnCode;
    public ProgressDialog progressDialog;

    /**
     * Reads the second fields set by the convert click, so it must run after them. With video 2 s
     * + 7 s and audio 0 s + 10 s, each -ss/-t pair before its -i trims that input, and -shortest
     * ends the output with the 7 s video. -c:v copy keeps the video stream without re-encoding,
     * and -ac 2 makes the audio two-channel.
     */
    public final void runFfmpegConversion() {

        // Every run writes the same fixed name. saveConvertedVideo then renames it with a counter
        // so the next run does not overwrite it, and -y overwrites what a failed run left there.
        String outputFilePath = AppSettings.outputDir + String.format("/%s.%s", "myvideo", "mp4");

        // Takes the video stream from the first input and the audio stream from the second, each
        // trimmed by the -ss and -t before it.
        final String[] args = {"-y", "-ss", String.valueOf(videoStartSec), "-t", String.valueOf(videoDurationSec),
                "-i", videoPath, "-ss", String.valueOf(audioStartSec),
                "-t", String.valueOf(audioDurationSec), "-i", audioPath,
                "-map", "0:v", "-map", "1:a", "-c:v", "copy",
                "-ac", String.valueOf(2), "-shortest", outputFilePath};
        // A non-cancelable progress dialog shows first, FFmpeg runs off the main thread, and
        // onPostExecute dismisses the dialog and acts on the return code.
        new AsyncTask<String, String, String>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Processing Video");
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
            }

            @Override
            public String doInBackground(String... params) {

                // Blocks until FFmpeg finishes and returns its exit code, which is 0 on success.
                returnCode = FFmpeg.execute(args);

                return null;
            }

            @Override
            public void onPostExecute(String s) {
                super.onPostExecute(s);

                // Only code 0 saves the result; 255 shows a toast, and any other code is only
                // logged.
                if (returnCode == 0) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    saveConvertedVideo("mp4");
                    Log.i("mobile-ffmpeg", "Command execution completed successfully.");
                } else if (returnCode == 255) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                    Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
                }
            }
        }.execute();
    }


    public void saveConvertedVideo(String extensionName) {
        // Uses the stored counter to name the file. With a count of 3, myvideo.mp4 becomes
        // myvideo3.mp4, "save_video3" is set to 1 and the counter moves to 4.
        int videoCount = AppSettings.getInt(activity, "TotalCount_video");
        String oldFilePath = AppSettings.outputDir + String.format("/%s.%s", "myvideo", extensionName);
        String newFilePath = AppSettings.outputDir + String.format("/%s%d.%s", "myvideo", videoCount, extensionName);
        File from = new File(oldFilePath);
        if (from.exists()) {
            File to = new File(newFilePath);
            from.renameTo(to);
        }

        // The flag and counter are written whether or not the file existed to rename.
        AppSettings.putInt(activity, "save_video" + videoCount, 1);
        AppSettings.putInt(activity, "TotalCount_video", videoCount + 1);
        // Opens the gallery with tag "video" and finishes the host activity, which closes this
        // screen.
        Intent in=new Intent(getActivity(), GalleryFragment.class);
        in.putExtra("tag","video");
        startActivity(in);
        getActivity().finish();
    }

    // Formats milliseconds as mm:ss, or hh:mm:ss when at least one hour.
    public String formatTime(long millis) {
        // Worked example: 3,725,000 ms gives 3725 s, 1 hour, (3725 / 60) % 60 = 2 minutes and
        // (3,725,000 % 60,000) / 1000 = 5 seconds, so "01:02:05"; 75,400 ms gives "01:15".
        int seconds = (int) (millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = ((int) millis % 60000) / 1000;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the video and starts a new polling thread, since onPause ended the previous one
        // through videoPrepared.
        setupVideo();
        // The host must be a MainActivity, or the cast on the next line throws.
        activity.setTitle(R.string.AddAudio);
        ((MainActivity) activity).setBackButtonVisible(false);
    }


    @Override
    public void onPause() {
        // Pauses both previews so nothing keeps playing while the screen is away.
        if (videoView.isPlaying()) {
            videoView.pause();
            videoPlayButton.setBackgroundResource(R.drawable.ic_play);
        }
        if (audioPlayer != null && audioPlayer.isPlaying()){
            // pause() keeps the MediaPlayer prepared, so start() plays again when the screen is
            // back.
            audioPlayer.pause();
            audioPlayButton.setBackgroundResource(R.drawable.ic_play);

        }
        // Ends the thread that onPrepared started; the video is prepared again on resume.
        videoPrepared = false;

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Frees the audio player and its visualizer, which hold native audio sessions.
        if (audioPlayer != null) audioPlayer.release();
        if (visualizer != null) visualizer.release();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
