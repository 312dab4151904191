/*
 * Supplies the layout, the output path and a capture button with a 15-second limit for an
 * inherited camera recorder. newInstance keeps the output path in the fragment arguments, and
 * getVideoFilePath reads it back from there each time the parent asks. onViewCreated binds the
 * inherited texture view and the buttons. Tapping capture toggles recording, and starting one also
 * shows a countdown driven by a Handler on the thread that created the fragment. recordingStarted
 * and recordingStopped swap the button image when the parent reports a change.
 */
package com.norvazo.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvelix.common.JSInterop.JSShowDialog;
import com.zenvelix.common.recorder.CameraRecorderFragment;

import java.io.File;

public class CustomRecorderFragment extends CameraRecorderFragment  {

    /**
     * outputFile goes in the arguments, which a fragment re-instantiated by the framework gets back.
     */
    public static CustomRecorderFragment newInstance(String outputFile) {
        CustomRecorderFragment rec = new CustomRecorderFragment();
        rec.outputFile = new File(outputFile);
        Bundle arguments = new Bundle();
        arguments.putString("outputFile", outputFile);
        rec.setArguments(arguments);
        return rec;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_norvazo_custom_recorder, container, false);
    }


    @Override
    protected String getVideoFilePath(Context context) {
        // The field is rebuilt from the arguments because a fragment recreated by the framework
        // comes from the no-argument constructor, where the value set in newInstance is gone.
        outputFile = new File(getArguments().getString("outputFile"));
        return outputFile.getAbsolutePath();
    }

    private ImageButton mButtonVideo;
    private ImageButton mShowInfoButton;
    private TextView timerTextView;
    private final Handler handler = new Handler();
    public File outputFile;

    @Override
    protected void recordingStarted() {
        mButtonVideo.setImageResource(R.drawable.capture_stop_button);
    }

    @Override
    protected void recordingStopped() {
        mButtonVideo.setImageResource(R.drawable.take_photo_button);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mTextureView = view.findViewById(R.id.texture);
        mButtonVideo = view.findViewById(R.id.camera_capture);
        mButtonVideo.setOnClickListener(this::actionCapture);

        mShowInfoButton = view.findViewById(R.id.camera_show_info);
        mShowInfoButton.setOnClickListener(this::actionShowInfo);
        timerTextView = view.findViewById(R.id.timerText);
        timerTextView.setVisibility(View.GONE);
        setStopText();
    }

    private void setStopText() {
        timerTextView.setVisibility(View.GONE);
    }

    public void actionShowInfo(View v) {
        JSShowDialog.showDialog(getActivity(), "video");
    }

    public void actionCapture(View v) {
        // Only the capture button's id acts; a click from any other view does nothing.
        if (v.getId() == R.id.camera_capture) {
            if (mIsRecordingVideo) {
                stopRecordingVideo();
            } else {
                startRecordingVideo();
                // The stop image is set right away instead of waiting for recordingStarted.
                mButtonVideo.setImageResource(R.drawable.capture_stop_button);
                timerTextView.setVisibility(View.VISIBLE);
                timerTextView.setText("15");

                // Count down and stop the recording after 15 seconds
                // Ticks every 1000 ms, showing 14, 13, ... 0. At about 15 s it stops the
                // recording. If the recording was stopped earlier, the next tick sees
                // mIsRecordingVideo false and the chain ends; a new recording drops the old chain.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    // Each tap creates a new Runnable, so the count restarts at 15 and lives only
                    // in this instance, which posts itself again.
                    private int seconds=15;
                    @Override
                    public void run() {
                        if (mIsRecordingVideo) {
                            seconds--;
                            timerTextView.setText("" + seconds);
                            // Counting from 15, the fifteenth tick takes seconds to 0. The check
                            // then stops the recording and posts nothing more.
                            if (seconds <= 0) {
                                stopRecordingVideo();
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

}
