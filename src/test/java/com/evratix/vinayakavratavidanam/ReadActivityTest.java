/*
 * Robolectric tests that drive ReadActivity through its views, lifecycle, options menu and exit
 * dialog. Each test gets a freshly set-up activity. The helpers tap or press controls, then read
 * the outcome from shadows and from the activity's private player field. The audio tests register
 * a prepared media source first, because playback only starts when ShadowMediaPlayer knows that
 * source.
 */
package com.evratix.vinayakavratavidanam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    /**
     * The controller is kept so tests can pause, resume, stop and destroy the same activity
     * instance that launch builds before every test.
     */
    private ActivityController<ReadActivity> controller;
    private ReadActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the page load and the loading toast have
        // already happened when each test body starts.
        controller = Robolectric.buildActivity(ReadActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Clicks the view, then reads the private "player" field by reflection; null means the
     * activity holds no player after the click.
     */
    private MediaPlayer tap(int id) {
        activity.findViewById(id).performClick();
        return ReflectionHelpers.getField(activity, "player");
    }

    /**
     * The play button's background resource id shows the state after the tap: icon_pause while
     * playing, icon_play otherwise.
     */
    private MediaPlayer play(int icon) {
        MediaPlayer player = tap(R.id.play_button);
        assertEquals(icon, shadowOf(activity.findViewById(R.id.play_button).getBackground()).getCreatedFromResId());
        return player;
    }

    /**
     * Registers the raw vratam resource URI with a 5000 ms duration and no preparation delay;
     * without it, play leaves the player null.
     */
    private void audioCanBePrepared() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + activity.getPackageName() + "/" + R.raw.vratam), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void startLoadsSamagriBeforeVratamInTheDarkPage() {
        // Takes the HTML string last passed to loadDataWithBaseURL.
        String page = shadowOf((WebView) activity.findViewById(R.id.read_view)).getLastLoadDataWithBaseURL().data;
        int samagri = page.indexOf(activity.getString(R.string.samagri));
        // samagri > 0 requires the heading after the first character and before the vratam text,
        // in a page with the dark background.
        assertTrue(page.contains("background-color:#232323") && samagri > 0
                && samagri < page.indexOf(activity.getString(R.string.vratam)));
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playTapsStartPauseAndPlayOnOnlyWhenAudioCanBePrepared() {
        assertNull(play(R.drawable.icon_play));
        audioCanBePrepared();
        MediaPlayer player = play(R.drawable.icon_pause);
        assertTrue(player.isPlaying());
        // The second tap pauses the same player, and the third resumes that same instance.
        assertFalse(play(R.drawable.icon_play).isPlaying());
        assertSame(player, play(R.drawable.icon_pause));
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopDropsThePlayerSoPlayStartsAgain() {
        audioCanBePrepared();
        MediaPlayer first = play(R.drawable.icon_pause);
        // Stop clears the field and ends the first player, so the next play builds a new player
        // starting at position 0.
        assertNull(tap(R.id.stop_button));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer next = play(R.drawable.icon_pause);
        assertNotSame(first, next);
        assertEquals(0, next.getCurrentPosition());
        // Stopping while paused also clears the player.
        play(R.drawable.icon_play);
        assertNull(tap(R.id.stop_button));
    }

    @Test
    public void playingAudioPausesWithTheAppAndResumesButUserPauseStays() {
        audioCanBePrepared();
        MediaPlayer player = play(R.drawable.icon_pause);
        // An app pause halts playback, and resume restarts it only because the user had it
        // playing; after a user pause, pause and resume leave it stopped.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        play(R.drawable.icon_play);
        controller.pause().resume();
        assertFalse(player.isPlaying());
        // Full teardown releases the player, leaving it in END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        return menu;
    }

    private void assertShareChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share via: ", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("App: Vinayaka Vrata Vidanam", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.evratix.vinayakavratavidanam"));
    }

    @Test
    public void shareMenuItemStartsTheChooserAndOtherItemsGoToTheSuperclass() {
        assertTrue(activity.onOptionsItemSelected(menu().findItem(R.id.share)));
        assertShareChooser();
        // An item id the activity does not handle, 12345, goes to the superclass, which returns
        // false here.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(12345)));
    }

    /**
     * Idling the main looper lets the posted click handling and dismissal run before checking that
     * the dialog closed.
     */
    private void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitDialogCancelsExitsOrShares() {
        assertTrue(activity.onOptionsItemSelected(menu().findItem(R.id.exit)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_title), ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog is not cancelable, so only its three buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Positive keeps the activity open; each back press shows the dialog again, neutral shares
        // and negative finishes.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertShareChooser();
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
