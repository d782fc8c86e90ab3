// Stand-in for the 360° renderer SDK: the base of on-screen control panels. It inflates the
// panel's layout into an anchor view and binds its play button, seek bar, labels and mute button
// to the controlled content.
package fi.solnotec.orion360.extension;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionContentGroup;
import fi.solnotec.orion360.OrionContentListener;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.source.OrionVideoSource;

import java.util.Locale;
import java.util.Set;

/**
 * A control panel of a fragment: subclasses make its layout in {@link #onCreateLayout} and hand
 * its widgets to the setters, which bind them to the controlled content.
 */
public abstract class ControlPanel {

    protected static final String TAG = ControlPanel.class.getSimpleName();

    protected OrionFragment mFragment;

    private OrionContentGroup mContent;
    private OrionCamera mCamera;
    private ViewGroup mAnchorView;
    private View mLayout;

    private ImageButton mPlayButton;
    private int mPlayImageRes;
    private int mPauseImageRes;
    private int mReplayImageRes;
    private boolean mCompleted = false;

    private SeekBar mSeekBar;
    private boolean mSeeking = false;
    private TextView mPositionLabel;
    private TextView mDurationLabel;
    private TextView mRemainingLabel;
    private int mPositionMs = 0;
    private int mDurationMs = 0;

    private ImageButton mMuteButton;
    private int mAudioOnImageRes;
    private int mAudioOffImageRes;
    private boolean mMuted = false;

    /** Creates the control panel of the fragment. */
    public ControlPanel(OrionFragment fragment) {
        mFragment = fragment;
    }

    /** Makes the panel's layout for the anchor view (not attaching it). */
    public abstract View onCreateLayout(LayoutInflater inflater, ViewGroup anchorView);

    /** Makes the panel's layout and adds it to the anchor view. */
    public void setAnchorView(ViewGroup anchorView) {
        Logger.logF();
        mAnchorView = anchorView;
        mLayout = onCreateLayout(LayoutInflater.from(anchorView.getContext()), anchorView);
        anchorView.addView(mLayout);
    }

    /** Removes the panel's layout from the anchor view, as when its fragment goes. */
    public void removeFromAnchorView() {
        if (mAnchorView != null) {
            mAnchorView.removeView(mLayout);
        }
    }

    /** Sets the content the panel controls (null for none). */
    public void setControlledContent(OrionContentGroup content) {
        if (mContent != null) {
            mContent.unregisterUpdateListener(mContentListener);
        }
        mContent = content;
        if (mContent != null) {
            mContent.registerUpdateListener(mContentListener);
        }
        updatePlayButton();
    }

    /** Sets the camera the panel controls (null for none). */
    public void setControlledCamera(OrionCamera camera) {
        mCamera = camera;
    }

    /** Returns the asked playback state of the controlled content, or null without one. */
    public OrionContentBase.VideoPlaybackState getPlaybackState() {
        return mContent != null ? mContent.getVideoPlaybackState() : null;
    }

    /** Plays the controlled content. */
    public void play() {
        Logger.logF();
        if (mContent != null) {
            mContent.play();
        }
        updatePlayButton();
    }

    /** Pauses the controlled content. */
    public void pause() {
        Logger.logF();
        if (mContent != null) {
            mContent.pause();
        }
        updatePlayButton();
    }

    /** Stops the controlled content. */
    public void stop() {
        Logger.logF();
        if (mContent != null) {
            mContent.stop();
        }
        updatePlayButton();
    }

    /**
     * Binds the play button: a click pauses a playing content and plays it otherwise. It shows the
     * pause image while playing, the replay image after the video completed, else the play image.
     */
    public void setPlayButton(ImageButton button, int playImageRes, int pauseImageRes, int replayImageRes) {
        mPlayButton = button;
        mPlayImageRes = playImageRes;
        mPauseImageRes = pauseImageRes;
        mReplayImageRes = replayImageRes;
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPlaybackState() == OrionContentBase.VideoPlaybackState.PLAY && !mCompleted) {
                    pause();
                } else {
                    play();
                }
            }
        });
        updatePlayButton();
    }

    /** Binds the seek bar (in ms): it follows the position; dragging it seeks the content. */
    public void setSeekBar(SeekBar seekBar) {
        mSeekBar = seekBar;
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateLabels(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mSeeking = false;
                if (mContent != null) {
                    mContent.seekTo(bar.getProgress());
                }
            }
        });
    }

    /** Binds the label of the position. */
    public void setPositionLabel(TextView label) {
        mPositionLabel = label;
        updateLabels(mPositionMs);
    }

    /** Binds the label of the duration. */
    public void setDurationLabel(TextView label) {
        mDurationLabel = label;
        updateLabels(mPositionMs);
    }

    /** Binds the label of the remaining time. */
    public void setRemainingLabel(TextView label) {
        mRemainingLabel = label;
        updateLabels(mPositionMs);
    }

    /** Binds the mute button: a click mutes or unmutes the video, showing the matching image. */
    public void setAudioMuteButton(ImageButton button, int audioOnImageRes, int audioOffImageRes) {
        mMuteButton = button;
        mAudioOnImageRes = audioOnImageRes;
        mAudioOffImageRes = audioOffImageRes;
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMuted = !mMuted;
                applyVolume();
            }
        });
        mMuteButton.setImageResource(mAudioOnImageRes);
    }

    private void updatePlayButton() {
        if (mPlayButton != null) {
            boolean playing = getPlaybackState() == OrionContentBase.VideoPlaybackState.PLAY;
            mPlayButton.setImageResource(mCompleted ? mReplayImageRes : playing ? mPauseImageRes : mPlayImageRes);
        }
    }

    private void updateLabels(int positionMs) {
        if (mPositionLabel != null) {
            mPositionLabel.setText(formatTime(positionMs));
        }
        if (mDurationLabel != null) {
            mDurationLabel.setText(formatTime(mDurationMs));
        }
        if (mRemainingLabel != null) {
            mRemainingLabel.setText("-" + formatTime(Math.max(0, mDurationMs - positionMs)));
        }
    }

    private static String formatTime(int ms) {
        int s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Sets the volume of the controlled content's video sources (silent when muted). */
    private void applyVolume() {
        if (mMuteButton != null) {
            mMuteButton.setImageResource(mMuted ? mAudioOffImageRes : mAudioOnImageRes);
        }
        Set<OrionSource> sources = mFragment.getSources();
        if (mContent != null && sources != null) {
            for (OrionSource source : sources) {
                if (source instanceof OrionVideoSource && mContent.getSourceURIs().contains(source.getURI())) {
                    ((OrionVideoSource) source).setVolume(mMuted ? 0.0f : 1.0f);
                }
            }
        }
    }

    private final OrionContentListener mContentListener = new OrionContentListener() {
        @Override
        public void onVideoPrepared(OrionContentBase content, String uri) {
            mCompleted = false;
            applyVolume();
            updatePlayButton();
        }

        @Override
        public void onVideoStarted(OrionContentBase content, String uri) {
            mCompleted = false;
            updatePlayButton();
        }

        @Override
        public void onVideoPaused(OrionContentBase content, String uri) {
            updatePlayButton();
        }

        @Override
        public void onVideoStopped(OrionContentBase content, String uri) {
            updatePlayButton();
        }

        @Override
        public void onVideoCompleted(OrionContentBase content, String uri) {
            mCompleted = true;
            updatePlayButton();
        }

        @Override
        public void onVideoDurationUpdate(OrionContentBase content, String uri, int durationMs) {
            mDurationMs = durationMs;
            if (mSeekBar != null) {
                mSeekBar.setMax(durationMs);
            }
            updateLabels(mPositionMs);
        }

        @Override
        public void onVideoPositionChanged(OrionContentBase content, String uri, int pos) {
            mPositionMs = pos;
            if (mSeekBar != null && !mSeeking) {
                mSeekBar.setProgress(pos);
            }
            updateLabels(pos);
        }

        @Override
        public void onVideoSeekCompleted(OrionContentBase content, String uri, int pos) {
            onVideoPositionChanged(content, uri, pos);
        }

        @Override
        public void onInvalidURI(OrionContentBase content, String uri) {
        }

        @Override
        public void onSourceURIChanged(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoSizeChanged(OrionContentBase content, String uri, int width, int height) {
        }

        @Override
        public void onVideoBufferingStart(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoBufferingEnd(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoBufferingUpdate(OrionContentBase content, String uri, int fromPercent, int toPercent) {
        }

        @Override
        public void onVideoRenderingStart(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoError(OrionContentBase content, String uri, int what, int extra) {
        }

        @Override
        public void onVideoInfo(OrionContentBase content, String uri, int what, String message) {
        }

        @Override
        public void onVideoSeekStarted(OrionContentBase content, String uri, int pos) {
        }

        @Override
        public boolean onCameraPreviewFrame(OrionContentBase content, String uri, int maxFps, int width,
                int height, byte[] data) {
            return false;
        }
    };
}
