/*
 * Exercises the content engine under Robolectric. Each test adds content groups by URI to a
 * panorama, which is bound to a viewport inside an OrionFragment. It then shows the fragment and
 * runs the main looper so the renderer's frames run. setUp gives the two video URIs fake media and
 * records every MediaPlayer as it is created, so a test can reach the player behind a source.
 * Playback commands go to content groups, and the tests run about one frame (16 ms) of the looper
 * before checking the player. tearDown destroys the activity and calls TestApp.reset, which
 * destroys OrionContext so that its state does not reach the next test.
 */
package fi.solnotec.orion360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;

import fi.solnotec.orion360.item.OrionPanorama;
import fi.solnotec.orion360.source.OrionImageSource;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.source.OrionVideoSource;
import fi.solnotec.template.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The content engine as the renderer drives it: contents of a panorama in an OrionFragment's
 * viewport, frames on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class OrionContextTest {

    /**
     * Both video URIs get the same fake media, so content can move from one to the other and each
     * still has a playable source.
     */
    private static final String VIDEO = "http://example.com/a.mp4";
    private static final String OTHER = "http://example.com/b.mp4";
    /**
     * The asset scheme with a jpg name gives an image source rather than a video one.
     */
    private static final String IMAGE = "asset://vr_gallery_bg.jpg";

    private ActivityController<Activity> mController;
    private final OrionPanorama mPanorama = new OrionPanorama();
    private final OrionFragment mFragment = new OrionFragment();
    /**
     * Filled in creation order by the create listener, so index 0 is the first player any source
     * made.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(Activity.class).setup();
        // The engine context is initialised with the activity before the viewport and fragment are
        // built.
        OrionContext.init(mController.get());
        for (String uri : new String[] {VIDEO, OTHER}) {
            // ShadowMediaPlayer only plays a data source it has media info for; MediaInfo(60000,
            // 0) is a 60 s duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mController.get(), Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        OrionViewport viewport = new OrionViewport(new RectF(0, 0, 1, 1),
                OrionViewportConfig.CoordinateType.FIXED_PORTRAIT, new OrionPresentationConfig());
        // Chains panorama to viewport to fragment, so the groups a test creates on mPanorama are
        // the ones mFragment renders.
        viewport.bindViewportItem(mPanorama);
        mFragment.bindViewport(viewport);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        TestApp.reset();
    }

    @Test
    public void everyLicenceFoundIsRefusedAndReported() {
        // The engine is destroyed and re-initialised so that the licence check runs again against
        // the package name the wrapper reports.
        OrionContext.destroy();
        OrionContext.init(new ContextWrapper(mController.get()) {
            @Override
            public String getPackageName() {
                return "fi.solnotec.orion360.licensed";
            }
        });
        assertFalse(OrionContext.isLicenseValid());
        List<String> reports = OrionContext.getLicenseVerificationReports();
        // Two licences are found and each gives one report; their order is not fixed, so each
        // prefix may be in either slot.
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).startsWith("share: ") || reports.get(1).startsWith("share: "));
        assertTrue(reports.get(0).startsWith("default_cover: ") || reports.get(1).startsWith("default_cover: "));
    }

    @Test
    public void sourcesPerUriAndMergedPlaybackState() {
        OrionContentGroup a = mPanorama.createContentGroup(VIDEO);
        OrionContentGroup b = mPanorama.createContentGroup(VIDEO);
        mPanorama.createContentGroup(IMAGE);
        // Neither this unknown extension nor the plain name "clip" gets a source, which is why
        // only two sources are expected below.
        mPanorama.createContentGroup("http://example.com/c.xyz");
        mPanorama.createContentGroup("clip");
        start();
        // No licence ships: none is valid and none is reported.
        assertFalse(OrionContext.isLicenseValid());
        assertTrue(OrionContext.getLicenseVerificationReports().isEmpty());

        // One source a URI, by its type; none for an unknown extension, nor for a plain file name.
        assertEquals(2, mFragment.getSources().size());
        assertTrue(source(VIDEO) instanceof OrionVideoSource);
        assertTrue(source(IMAGE) instanceof OrionImageSource);
        // The two groups on VIDEO share one source, so only one player exists.
        assertEquals(1, mPlayers.size());
        MediaPlayer player = mPlayers.get(0);
        assertTrue(player.isPlaying());

        // Playing for 500 ms moves the position past 0, which is what later shows a pause rather
        // than a rewind.
        TestApp.idle(500);
        a.pause();
        b.stop();
        TestApp.idle(16);
        // PAUSE over STOP: paused where it was, not rewound.
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() > 0);
        a.play();
        TestApp.idle(16);
        assertTrue(player.isPlaying());
        // With a playing and b paused, play wins over pause, so the player keeps running.
        b.pause();
        TestApp.idle(16);
        assertTrue(player.isPlaying());

        // A paused fragment asks for nothing: all its sources pause, and play again on resume.
        mController.pause();
        assertFalse(player.isPlaying());
        mController.resume();
        TestApp.idle(16);
        assertTrue(player.isPlaying());
    }

    @Test
    public void unneededSourceReleasedAndSeekAndLoopingApplied() {
        OrionContentGroup a = mPanorama.createContentGroup(VIDEO);
        OrionContentGroup b = mPanorama.createContentGroup(VIDEO);
        start();
        MediaPlayer first = mPlayers.get(0);

        // Kept while one content still needs it, released on the frame after the last one leaves.
        a.getContent(0).setSourceURI(OTHER);
        TestApp.idle(16);
        assertEquals(2, mFragment.getSources().size());
        assertNotEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        b.getContent(0).setSourceURI(OTHER);
        TestApp.idle(16);
        // END is the shadow's state after release: the VIDEO source goes once no content uses it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(1, mFragment.getSources().size());

        MediaPlayer second = mPlayers.get(1);
        // Both groups are paused so the position stays at the seek target instead of moving on
        // during the frame.
        a.pause();
        b.pause();
        a.seekTo(30000);
        a.setLooping(true);
        b.setLooping(true);
        TestApp.idle(16);
        assertEquals(30000, second.getCurrentPosition());
        assertTrue(second.isLooping());
    }

    /** Shows the fragment in the activity and lets its first frames run. */
    private void start() {
        mController.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment).commitNow();
        TestApp.idle(100);
    }

    /**
     * Matches by exact URI string; returns null when the fragment has no source for it.
     */
    private OrionSource source(String uri) {
        for (OrionSource source : mFragment.getSources()) {
            if (source.getURI().equals(uri)) {
                return source;
            }
        }
        return null;
    }
}
