/*
 * Builds and drives the on-screen player overlay. onCreateLayout inflates the layout, passes the
 * play button, seek bar, time labels and audio button to the inherited ControlPanel setters, wires
 * the logo, close and VR buttons to a PlayerControlsListener, and loads each animation once. The
 * show and hide methods replay those stored animations, and the end callbacks flip the visibility
 * flags and enable or disable that panel's controls. The other public methods use views found in
 * onCreateLayout, so they must run only after it. The play and pause overlays and the loading
 * spinner are separate layers, each driven by its own methods.
 */
package fi.solnotec.template.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.extension.ControlPanel;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;

/**
 * This control panel class handles the on-screen GUI that can be seen on normal mode
 * <p>
 * This includes:
 * Two panels
 * Title panel: on top of a screen Includes Logo button Title Close button
 * Control panel: position seekbar play pause button audio mute button vr gui
 * button
 * that moves Orion in VR video playback
 * Bring these to screen using animation
 */
public class PlayerControls extends ControlPanel {

    protected static final String TAG = PlayerControls.class.getSimpleName();

    /**
     * Receives logo, close and VR clicks. It may stay null, in which case those click handlers
     * only log.
     */
    protected PlayerControlsListener mListener;

    /**
     * Used only to load the spinner rotation; every other animation is loaded from the fragment's
     * activity.
     */
    private Context mContext;

    private ViewGroup mRootView;

    private TextView mTitle;

    private ImageView mPlayOverlay;
    private Animation mPlayAnimation;
    private ImageView mPauseOverlay;
    private Animation mPauseAnimation;

    private ImageView mNormalProgressBar;
    private ImageView mVRProgressBarLeft;
    private ImageView mVRProgressBarRight;
    private Animation mProgressAnimation;
    /**
     * Records the last showProgressBar or hideProgressBar request and is what isProgressBarVisible
     * returns.
     */
    private boolean mProgressBarVisible = false;

    private View mTitlePanelView;
    private Animation mTitlePanelAnimationIn;
    private Animation mTitlePanelAnimationOut;

    private View mControlPanelView;
    private Animation mControlPanelAnimationIn;
    private Animation mControlPanelAnimationOut;

    /**
     * Both flags start true to match the panels as first laid out. They change only in the
     * animation end callbacks, so a hide call made while an exit animation is still running starts
     * that animation again.
     */
    boolean mControlPanelVisible = true;
    boolean mTitlePanelVisible = true;

    // provided seek bar will be used for
    // resolving progress
    SeekBar mSeekBar;

    /**
     * Called from the click handlers set up in onCreateLayout, on the thread that delivers view
     * clicks.
     */
    public interface PlayerControlsListener {
        void onLogoButtonClicked();

        void onCloseButtonClicked();

        void onVRModeButtonClicked();
    }

    /**
     * This control panel class handles the on-screen GUI that can be seen on normal mode
     */
    public PlayerControls(Context context, OrionFragment parent) {
        super(parent);
        mContext = context;
    }

    /**
     * Base definitions for control panels
     */
    @Override
    public View onCreateLayout(LayoutInflater inflater, ViewGroup anchorView) {
        Logger.logF();

        // Inflated with attachToRoot false, so anchorView only supplies layout parameters and the
        // returned root is attached by the caller.
        mRootView = (ViewGroup) inflater.inflate(R.layout.player_controls, anchorView, false);

        // Logo button
        final ImageView logo_button = (ImageView) mRootView.findViewById(R.id.player_title_panel_logo_button);
        {
            logo_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    if (mListener != null) {
                        mListener.onLogoButtonClicked();
                    }
                }
            });
        }

        // Video title
        mTitle = (TextView) mRootView.findViewById(R.id.player_title_panel_title);
        {
            // The title comes from the first selected gallery item. With an empty selection the
            // layout's own text stays until setTitleText is called.
            MyApplication application = MyApplication.getInstance();
            Gallery gallery = application.getGallery();
            if (gallery.getSelected().size() > 0)
                mTitle.setText(gallery.getSelected().get(0).getGalleryItemTitle());
        }

        // Close button
        final ImageView close_button = (ImageView) mRootView.findViewById(R.id.player_title_panel_close_button);
        {
            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    if (mListener != null) {
                        mListener.onCloseButtonClicked();
                    }
                }
            });
        }

        // Title panel
        {
            mTitlePanelView = mRootView.findViewById(R.id.player_title_panel);

            // In animation
            mTitlePanelAnimationIn = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_title_panel_enter);
            // Fill-after keeps the panel at the animation's final position. A view animation moves
            // only the drawing and not the touch area, so the end callbacks also switch the
            // buttons on or off.
            mTitlePanelAnimationIn.setFillAfter(true);
            mTitlePanelAnimationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The logo and close buttons become usable only once the panel has fully slid
                    // in.
                    mTitlePanelVisible = true;
                    logo_button.setClickable(true);
                    logo_button.setEnabled(true);
                    close_button.setClickable(true);
                    close_button.setEnabled(true);
                }
            });

            // Out animation
            mTitlePanelAnimationOut = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_title_panel_exit);
            mTitlePanelAnimationOut.setFillAfter(true);
            mTitlePanelAnimationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Disabling stops the hidden buttons from reacting to taps at the panel's
                    // original on-screen spot.
                    mTitlePanelVisible = false;
                    logo_button.setClickable(false);
                    logo_button.setEnabled(false);
                    close_button.setClickable(false);
                    close_button.setEnabled(false);
                }
            });
        }

        // Play button
        final ImageButton play_button = (ImageButton) mRootView.findViewById(R.id.player_controls_play_button);
        {
            // The same play image is passed as both the first and the third drawable; the pause
            // image is the second.
            setPlayButton(play_button,
                    R.drawable.control_panel_play_button,
                    R.drawable.control_panel_pause_button,
                    R.drawable.control_panel_play_button);
        }

        // Position label
        final TextView position_text = (TextView) mRootView.findViewById(R.id.player_controls_position_text);
        {
            setPositionLabel(position_text);
        }

        // Progress bar
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.player_controls_seekbar);
        {
            // Also kept in a field so that the control panel's end callbacks can enable and
            // disable it.
            setSeekBar(mSeekBar);
        }

        // Duration label
        final TextView duration_text = (TextView) mRootView.findViewById(R.id.player_controls_duration_text);
        {
            setDurationLabel(duration_text);
        }

        // Remaining label
        final TextView remaining_text = (TextView) mRootView.findViewById(R.id.player_controls_remaining_text);
        {
            setRemainingLabel(remaining_text);
        }

        // Audio button
        final ImageButton audio_button = (ImageButton) mRootView.findViewById(R.id.player_controls_audio_button);
        {
            // ControlPanel receives both the audio-on and the audio-off image for the mute button.
            setAudioMuteButton(audio_button, R.drawable.control_panel_audio_on, R.drawable.control_panel_audio_off);
        }

        // VR mode button
        final ImageButton vr_button = (ImageButton) mRootView.findViewById(R.id.player_controls_vr_button);
        {
            vr_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    if (mListener != null) {
                        mListener.onVRModeButtonClicked();
                    }
                }
            });
        }

        // Duration/remaining switch
        {
            // Tapping either time label hides it and shows the other, so the two labels swap
            // places on every tap.
            duration_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    duration_text.setVisibility(View.GONE);
                    remaining_text.setVisibility(View.VISIBLE);
                }
            });
            remaining_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    duration_text.setVisibility(View.VISIBLE);
                    remaining_text.setVisibility(View.GONE);
                }
            });
        }


        // Play overlay
        mPlayOverlay = (ImageView) mRootView.findViewById(R.id.play_overlay);
        {
            // Play and pause load the same fade resource as two Animation objects so that each can
            // carry its own listener.
            mPlayAnimation = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.fast_fadeinout_animation);

            mPlayAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.logD(TAG, "PlayAnimation start");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Logger.logE(TAG, "This animation should not repeat");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.logD(TAG, "PlayAnimation end");
                    // runPlayAnimation makes the overlay VISIBLE, and it returns to GONE here so
                    // it takes no space between runs.
                    mPlayOverlay.setVisibility(View.GONE);
                }
            });
        }

        // Pause overlay
        mPauseOverlay = (ImageView) mRootView.findViewById(R.id.pause_overlay);
        {
            mPauseAnimation = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.fast_fadeinout_animation);

            mPauseAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.logD(TAG, "PauseAnimation start");
                    // Starting the pause fade calls the inherited pause(), so runPauseAnimation
                    // also triggers it as a side effect. runPlayAnimation has no matching call.
                    pause();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Logger.logE(TAG, "This animation should not repeat");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.logD(TAG, "PauseAnimation end");
                    mPauseOverlay.setVisibility(View.GONE);
                }
            });
        }

        // Progressbars
        {
            mNormalProgressBar = (ImageView) mRootView.findViewById(R.id.player_hud_progressbar_normal_image);
            mVRProgressBarLeft = (ImageView) mRootView.findViewById(R.id.player_hud_progressbar_vr_left_image);
            mVRProgressBarRight = (ImageView) mRootView.findViewById(R.id.player_hud_progressbar_vr_right_image);

            // One rotation instance drives whichever spinner images are shown, so the two VR eyes
            // turn in step.
            mProgressAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_around_center_point);
        }

        // Control panel
        {
            mControlPanelView = mRootView.findViewById(R.id.player_controls_panel);

            // In animation
            mControlPanelAnimationIn = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_control_panel_enter);
            mControlPanelAnimationIn.setFillAfter(true);
            mControlPanelAnimationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Every control in the bottom panel, including the seek bar, is enabled
                    // together once the panel is back in place.
                    mControlPanelVisible = true;
                    mSeekBar.setClickable(true);
                    mSeekBar.setEnabled(true);
                    remaining_text.setClickable(true);
                    remaining_text.setEnabled(true);
                    duration_text.setClickable(true);
                    duration_text.setEnabled(true);
                    vr_button.setClickable(true);
                    vr_button.setEnabled(true);
                    play_button.setClickable(true);
                    play_button.setEnabled(true);
                    audio_button.setClickable(true);
                    audio_button.setEnabled(true);
                }
            });

            // Out animation
            mControlPanelAnimationOut = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_control_panel_exit);
            mControlPanelAnimationOut.setFillAfter(true);
            mControlPanelAnimationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mControlPanelVisible = false;
                    mSeekBar.setClickable(false);
                    mSeekBar.setEnabled(false);
                    remaining_text.setClickable(false);
                    remaining_text.setEnabled(false);
                    duration_text.setClickable(false);
                    duration_text.setEnabled(false);
                    vr_button.setClickable(false);
                    vr_button.setEnabled(false);
                    play_button.setClickable(false);
                    play_button.setEnabled(false);
                    audio_button.setClickable(false);
                    audio_button.setEnabled(false);
                }
            });
        }

        return mRootView;
    }

    /**
     * Can be set before or after the layout exists, because the handlers read mListener at click
     * time.
     */
    public void setPlayerControlsListener(PlayerControlsListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * Requires onCreateLayout to have run, since mTitle is found there. It replaces the title
     * taken from the gallery selection.
     */
    public void setTitleText(String text) {
        Logger.logF();
        mTitle.setText(text);
    }

    /**
     * Does nothing if the panel is already hidden. The flag turns false only when the exit
     * animation ends.
     */
    public void hideTitlePanel() {
        Logger.logF();
        if (mTitlePanelVisible) {
            mTitlePanelView.startAnimation(mTitlePanelAnimationOut);
        }
    }

    public void showTitlePanel() {
        Logger.logF();
        if (!mTitlePanelVisible) {
            mTitlePanelView.startAnimation(mTitlePanelAnimationIn);
        }
    }

    public void hideControlPanel() {
        Logger.logF();
        if (mControlPanelVisible) {
            mControlPanelView.startAnimation(mControlPanelAnimationOut);
        }
    }

    public void showControlPanel() {
        Logger.logF();
        if (!mControlPanelVisible) {
            mControlPanelView.startAnimation(mControlPanelAnimationIn);
        }
    }

    /**
     * The overlay is shown before the fade starts so the animation has something to draw; the end
     * listener hides it again.
     */
    public void runPlayAnimation() {
        Logger.logF();
        mPlayOverlay.setVisibility(View.VISIBLE);
        mPlayOverlay.startAnimation(mPlayAnimation);
    }

    public void runPauseAnimation() {
        Logger.logF();
        mPauseOverlay.setVisibility(View.VISIBLE);
        mPauseOverlay.startAnimation(mPauseAnimation);
    }

    /**
     * The spinner is reset before a mode is chosen: the shared animation is cancelled and cleared
     * from all three images. A repeat call therefore restarts the rotation, and a mode change
     * moves it between the single image and the two VR images. Hidden images use INVISIBLE, which
     * keeps their layout space.
     */
    public void showProgressBar(boolean VRMode) {
        Logger.logF();
        mProgressBarVisible = true;
        mProgressAnimation.cancel();
        mNormalProgressBar.clearAnimation();
        mVRProgressBarLeft.clearAnimation();
        mVRProgressBarRight.clearAnimation();
        if (VRMode) {
            mNormalProgressBar.setVisibility(View.INVISIBLE);
            mVRProgressBarLeft.startAnimation(mProgressAnimation);
            mVRProgressBarRight.startAnimation(mProgressAnimation);
            mVRProgressBarLeft.setVisibility(View.VISIBLE);
            mVRProgressBarRight.setVisibility(View.VISIBLE);
        } else {
            mVRProgressBarLeft.setVisibility(View.INVISIBLE);
            mVRProgressBarRight.setVisibility(View.INVISIBLE);
            mNormalProgressBar.startAnimation(mProgressAnimation);
            mNormalProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shared rotation is stopped and cleared on all three images before they are hidden, so no
     * spinner keeps animating out of sight.
     */
    public void hideProgressBar() {
        Logger.logF();
        mProgressBarVisible = false;
        mProgressAnimation.cancel();
        mNormalProgressBar.clearAnimation();
        mVRProgressBarLeft.clearAnimation();
        mVRProgressBarRight.clearAnimation();
        mVRProgressBarRight.setVisibility(View.INVISIBLE);
        mVRProgressBarLeft.setVisibility(View.INVISIBLE);
        mNormalProgressBar.setVisibility(View.INVISIBLE);
    }

    public boolean isProgressBarVisible() {
        return mProgressBarVisible;
    }
}
