/*
 * Shows an HTML page built from two string resources in a WebView and plays a bundled audio track
 * with a play/pause toggle and a stop button. The player field stays null until the first play
 * press and goes back to null on stop or destroy. The lifecycle callbacks pause audio when the
 * screen leaves the foreground, and resume it only if they were the ones that paused it. Back
 * presses and the exit menu item both open a confirmation dialog that can also share the app.
 */
package com.evratix.vinayakavratavidanam;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

public class ReadActivity extends AppCompatActivity implements View.OnClickListener {

    private MediaPlayer player;
    /**
     * Set only by onPause when it interrupts playing audio, so onResume restarts audio the user
     * had running but not audio the user paused.
     */
    private boolean autoPause = false;
    private ImageButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);

        setupButtons();
        setupWebView();
    }

    private void setupButtons() {
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        ImageButton stopButton = findViewById(R.id.stop_button);
        stopButton.setOnClickListener(this);
    }

    private void setupWebView() {
        WebView readView = findViewById(R.id.read_view);

        String vratam = getString(R.string.vratam);
        String samagri = getString(R.string.samagri);

        String start = "<!DOCTYPE html><html><head><title>Vinayaka Vratha Vidanam</title></head><body style='margin:0; padding:2%; text-align:justify; line-height:150%; font-size:100%; background-color:#232323; color:#fcfcfc;'>";
        String end = "</body></html>";

        // The samagri text comes before the vratam text, and both go into the styled body as raw
        // HTML.
        String data = start + samagri + vratam + end;

        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        // A null base URL with loadDataWithBaseURL lets the markup load as UTF-8 text without
        // percent-encoding.
        readView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case  R.id.play_button:
                if (player == null) {
                    player = new MediaPlayer();
                    player.release();
                    player = MediaPlayer.create(getApplicationContext(), R.raw.vratam);
                }
                // MediaPlayer.create returns null if the resource cannot be prepared, and in that
                // case the press does nothing.
                if (player != null) {
                    // The icon always shows the action that the next press will take.
                    if (player.isPlaying()) {
                        pause();
                        playButton.setBackgroundResource(R.drawable.icon_play);
                    } else {
                        start();
                        playButton.setBackgroundResource(R.drawable.icon_pause);
                    }
                }
                break;
            case R.id.stop_button :
                reset();
                break;
            default:
                Toast.makeText(this, "Not implemented yet!", Toast.LENGTH_SHORT).show();
        }
    }

    private void pause() {
        player.pause();
    }

    private void start() {
        player.start();
    }

    /**
     * Nulling the field makes the next play press build a new player that starts from the
     * beginning of the track. When no player exists, this does nothing.
     */
    private void reset() {
        if (player != null) {
            pause();
            player.release();
            player = null;
            playButton.setBackgroundResource(R.drawable.icon_play);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (player != null && autoPause) {
            // The icon is left as it is because it still shows pause from before the interruption.
            player.start();
            autoPause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (player != null && player.isPlaying()) {
            autoPause = true;
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's native resources when the activity goes away.
        reset();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.share:
                share();
                break;
            case R.id.exit:
                exit();
                break;
            default:
                // Unknown items go to the superclass so its default handling still applies.
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        // The super call is skipped, so a back press never closes the activity directly; only the
        // dialog's Exit button calls finish.
        exit();
    }

    private void share() {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String subject = "App: Vinayaka Vrata Vidanam";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The download link uses the running package name.
        String text = "Might this would be useful to you.\n"
                        + "Download link: https://play.google.com/store/apps/details?id=" + getPackageName()
                        + "\nMore apps: https://play.google.com/store/apps/developer?id=EXAMPLE+DEVELOPER";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(sharingIntent, "Share via: "));

    }

    private void exit() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(R.string.dialog_message);
        // Because the dialog is not cancelable, it closes only through one of its three buttons.
        dialog.setCancelable(false);

        // The positive slot holds Cancel with no listener, so pressing it only dismisses the
        // dialog.
        dialog.setPositiveButton("Cancel", null);

        dialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        dialog.setNeutralButton("Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                share();
            }
        });

        dialog.show();
    }
}
