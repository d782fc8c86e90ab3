// Stand-in for the 360° renderer SDK: the source of a video, played by android.media.MediaPlayer.
package fi.solnotec.orion360.source;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import fi.solnotec.log.Logger;

import java.io.IOException;

/**
 * A video source: asset:// URIs through the asset's file descriptor, others through
 * {@link MediaPlayer#setDataSource(Context, Uri)}. It is prepared asynchronously; the playback
 * requests made before are applied once it is prepared. The player's events go to the listener.
 */
public class OrionVideoSource extends OrionSource implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    protected static final String TAG = OrionVideoSource.class.getSimpleName();

    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private boolean mPrepared = false;
    private boolean mPlayRequested = false;
    private int mSeekRequest = -1;
    private boolean mLooping = false;
    private float mVolume = 1.0f;
    private int mBufferFill = 0;
    private int mLastPosition = -1;

    /** Creates the source and starts preparing the video of the URI. */
    public OrionVideoSource(Context context, String uri, OrionSourceListener listener) {
        super(uri, listener);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            String asset = getAssetPath();
            if (asset != null) {
                AssetFileDescriptor fd = context.getAssets().openFd(asset);
                try {
                    mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mMediaPlayer.setDataSource(context, Uri.parse(uri));
            }
            mListener.onSourceURIChanged(this);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Logger.logW(TAG, "Could not open video " + uri + ": " + e.getMessage());
            mListener.onInvalidURI(this);
        }
    }

    /** Sets the audio volume (0 mutes, 1 is full). */
    public void setVolume(float volume) {
        mVolume = volume;
        if (mPrepared) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void update() {
        // The position is reported as a frame of the video would be drawn.
        if (mPrepared && mMediaPlayer.isPlaying()) {
            int position = mMediaPlayer.getCurrentPosition();
            if (position != mLastPosition) {
                mLastPosition = position;
                mListener.onVideoPositionChanged(this, position);
            }
        }
    }

    @Override
    public void play() {
        mPlayRequested = true;
        if (mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            mListener.onVideoStarted(this);
        }
    }

    @Override
    public void pause() {
        mPlayRequested = false;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mListener.onVideoPaused(this);
        }
    }

    @Override
    public void stop() {
        mPlayRequested = false;
        // Stopped is paused at the start; the player stays prepared.
        if (mPrepared && (mMediaPlayer.isPlaying() || mMediaPlayer.getCurrentPosition() > 0)) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            mMediaPlayer.seekTo(0);
            mListener.onVideoStopped(this);
        }
    }

    @Override
    public void seekTo(int positionMs) {
        if (mPrepared) {
            mMediaPlayer.seekTo(positionMs);
            mListener.onVideoSeekStarted(this, positionMs);
        } else {
            mSeekRequest = positionMs;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mPrepared) {
            mMediaPlayer.setLooping(looping);
        }
    }

    @Override
    public void releaseSource() {
        if (mMediaPlayer != null) {
            mPrepared = false;
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.logD(TAG, "Prepared: " + mURI);
        mPrepared = true;
        mListener.onVideoPrepared(this);
        mListener.onVideoDurationUpdate(this, mp.getDuration());
        mp.setLooping(mLooping);
        mp.setVolume(mVolume, mVolume);
        if (mSeekRequest >= 0) {
            seekTo(mSeekRequest);
            mSeekRequest = -1;
        }
        if (mPlayRequested) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mListener.onVideoCompleted(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logW(TAG, "Error " + what + "/" + extra + ": " + mURI);
        mPrepared = false;
        mListener.onVideoError(this, what, extra);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mListener.onVideoBufferingStart(this);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mListener.onVideoBufferingEnd(this);
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mListener.onVideoRenderingStart(this);
        } else {
            mListener.onVideoInfo(this, what, String.valueOf(extra));
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mListener.onVideoSeekCompleted(this, mp.getCurrentPosition());
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        int oldFill = mBufferFill;
        mBufferFill = percent;
        mListener.onVideoBufferingUpdate(this, oldFill, percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mListener.onVideoSizeChanged(this, width, height);
    }
}
