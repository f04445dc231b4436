/*
 * Drives MainActivity under Robolectric against PlayerServer, a real HTTP server on the loopback
 * address. Each control is checked by the exact path and query it sends and by how the screen
 * follows the replies. Poll replies have a six-field state line, then "<table>", then titles
 * joined by "<td>", then "<br>", then paths joined the same way; song lists use only the
 * titles-and-paths part. The app's requests run on background threads while Robolectric holds the
 * main looper still, so every wait goes through PlayerServer.until, which advances both clocks.
 * Each test gets a fresh server from setUp, and tearDown stops it.
 */
package com.zalretix.karaokeremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Parses to three playlist rows, A, B and C, whose paths are /p/A, /p/B and /p/C.
     */
    static final String PLAYLIST = "0;30;0;100;0;0<table>A<td>B<td>C<br>/p/A<td>/p/B<td>/p/C";

    /**
     * Replaced within some tests, so tearDown always stops whichever server is current. The port
     * is fixed, so a server left running would make the next setUp fail to bind.
     */
    PlayerServer player;
    MainActivity main;

    @Before
    public void setUp() throws IOException {
        player = new PlayerServer();
    }

    @After
    public void tearDown() {
        player.stop();
    }

    /** Saves the player's address as the network popup does. */
    static void saveAddress(String address) {
        // Writes straight into the app's database, so it must run before the activity is built,
        // which reads the address when it is created.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ipserver", address);
        // Only updates the existing row with _id 0, which DatabaseHelper creates (see the last
        // test); if that row were missing, nothing would change.
        db.update("pengaturan", values, "_id=?", new String[]{"0"});
        db.close();
    }

    /** Starts MainActivity as the launcher does, at 127.0.0.1, and waits for the first page of songs. */
    void start() {
        // Never the address in DatabaseHelper: the app talks to this machine only.
        saveAddress("127.0.0.1");
        // setup() runs create, start and resume, which is where the first song-list request is
        // started.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerServer.until(() -> main.DataBaseSudahDiLoad);
    }

    /** Presses a control and waits until the request it started has been answered. */
    void press(View control) {
        control.performClick();
        // Returns as soon as the loading flag is false, so if a click started nothing it returns
        // at once. Tests that expect no request therefore compare request counts instead.
        idle();
    }

    void idle() {
        PlayerServer.until(() -> !main.SedangMengambilData);
    }

    void sent(String request) {
        // Checks only that the request appears somewhere in the whole history, not its order or
        // how often it was sent.
        assertTrue(request + " in " + player.requests, player.requests.contains(request));
    }

    static void clickRow(ListView list, int row) {
        // Builds a fresh row view from the adapter to stand in for the tapped view, with the row
        // index used as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static Dialog dialog() {
        // The most recent dialog, so each popup must be opened just before its buttons are read;
        // otherwise a stale, already closed popup may be returned.
        return ShadowDialog.getLatestDialog();
    }

    static int icon(ImageButton button) {
        // The resource id the button's current drawable was created from, which lets tests compare
        // it with R.drawable values.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsSongsThenPollSetsControlsAndPlaylist() {
        player.replies.put("/daftar_lagu.htm", "Satu<td>Dua<br>/lagu/Satu.mp4<td>/lagu/Dua.mp4");
        player.replies.put("/new_ping.htm", "1;45;-2;95;1;0<table>A<td>B<br>/p/A<td>/p/B");
        start();
        // filterna carries page index, search text, search mode and "ALL", separated by
        // semicolons. The first load asks for page 0 with no text in mode 0.
        assertEquals("/daftar_lagu.htm?filterna=0;;0;ALL", player.requests.get(0));
        ListAdapter songs = main.LVDaftarLagu.getAdapter();
        assertEquals(2, songs.getCount());
        assertEquals("Satu", songs.getItem(0));
        assertEquals("Dua", songs.getItem(1));

        // The poll runs after the list has loaded and on its own schedule, so the test waits for
        // its result rather than for a request.
        PlayerServer.until(() -> main.LVPlayList.getAdapter().getCount() == 2);
        sent("/new_ping.htm");
        assertEquals("B", main.LVPlayList.getAdapter().getItem(1));
        // Reading "1;45;-2;95;1;0": 1 shows the pause icon, 45 becomes Volume, -2 the pitch label,
        // 95 the speed label, and the fifth field 1 the repeat icon.
        assertEquals(R.drawable.ic_pause, icon(main.BtnPlayPause));
        assertEquals(45, MainActivity.Volume);
        assertEquals("PITCH : -2", main.BtnPitch.getText().toString());
        assertEquals("SPEED : 95 %", main.BtnSpeed.getText().toString());
        assertEquals(R.drawable.ic_repeat_ulang, icon(main.BtnRepeat));
    }

    @Test
    public void networkPopupSavesAddressAndReloadsSongs() {
        // A wrong saved address: the first load fails and is retried.
        saveAddress("");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerServer.until(() -> main.JumlahError > 1);
        main.BtnNetwork.performClick();
        ((EditText) dialog().findViewById(R.id.ETIP)).setText("127.0.0.1");
        dialog().findViewById(R.id.BtnOkJuga).performClick();
        PlayerServer.until(() -> main.DataBaseSudahDiLoad);

        sent("/daftar_lagu.htm?filterna=0;;0;ALL");
        SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
        Cursor row = db.rawQuery("SELECT ipserver FROM pengaturan WHERE _id = ?", new String[]{"0"});
        assertTrue(row.moveToFirst());
        // Checks the stored row itself, so the address survives beyond this activity.
        assertEquals("127.0.0.1", row.getString(0));
        row.close();
        db.close();
    }

    @Test
    public void supportButtonsOpenTheDialer() {
        start();
        int[] buttons = {R.id.BtnBandung, R.id.BtnJakarta, R.id.BtnMedan, R.id.BtnYogya, R.id.BtnPapua,
                R.id.BtnTelepon, R.id.BtnSoftware};
        // The support buttons live on the network popup, which stays open across the loop.
        main.BtnNetwork.performClick();
        for (int i = 0; i < buttons.length; i++) {
            dialog().findViewById(buttons[i]).performClick();
            Intent dial = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // Each button dials a number ending in its 1-based position in the array above.
            assertEquals("+62000000000" + (i + 1), dial.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void searchSendsTextAndModeFromButtonAndKeyboard() {
        start();
        main.ETCari.setText("ab c");
        main.SpinnerMode.setSelection(1);
        press(main.BtnCari);
        // The space is form-encoded as "+", and the spinner's position 1 becomes the mode field.
        sent("/daftar_lagu.htm?filterna=0;ab+c;1;ALL");

        main.ETCari.setText("x;y");
        main.ETCari.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // The semicolon is percent-encoded, so it cannot split filterna's own fields; the mode is
        // still 1 from the earlier selection.
        sent("/daftar_lagu.htm?filterna=0;x%3By;1;ALL");
    }

    @Test
    public void hardwareEnterInSearchLoadsSongs() {
        start();
        main.ETCari.setText("abc");
        // A hardware Enter reaches the listener as IME_NULL with its key event.
        shadowOf(main.ETCari).getOnEditorActionListener().onEditorAction(main.ETCari, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits for the request itself, because the loading flag would still read false if the
        // load had not started yet.
        PlayerServer.until(() -> player.requests.contains("/daftar_lagu.htm?filterna=0;abc;0;ALL"));
    }

    @Test
    public void pagingRowsLoadNextAndPreviousPage() {
        // A page with a previous row, one song and a next row, whose paths are "-". Every page
        // gets this same reply, so on page 1 row 0 is again the previous row and row 2 the next.
        player.replies.put("/daftar_lagu.htm", "← SEBELUMNYA ←<td>Satu<td>→ SELANJUTNYA →<br>-<td>/l/Satu<td>-");
        start();
        // On page 0 the previous row does nothing.
        clickRow(main.LVDaftarLagu, 0);
        // No request was started, so the flag is checked right away rather than waited on.
        assertFalse(main.SedangMengambilData);

        clickRow(main.LVDaftarLagu, 2);
        idle();
        sent("/daftar_lagu.htm?filterna=1;;0;ALL");
        clickRow(main.LVDaftarLagu, 0);
        idle();
        // Compared with the last request, because the same page-0 query was already the first
        // request, sent by start().
        assertEquals("/daftar_lagu.htm?filterna=0;;0;ALL", player.requests.get(player.requests.size() - 1));
    }

    @Test
    public void songPopupPlaysNowOrAddsToPlaylist() {
        player.replies.put("/daftar_lagu.htm", "Satu Lagu<br>/lagu/Satu Lagu.mp4");
        start();
        clickRow(main.LVDaftarLagu, 0);
        press(dialog().findViewById(R.id.BtnLangsungPlay));
        // Slashes become %2F and the space becomes "+" in the path sent to play at once.
        sent("/langsung_play.htm?pathna=%2Flagu%2FSatu+Lagu.mp4");

        clickRow(main.LVDaftarLagu, 0);
        press(dialog().findViewById(R.id.BtnTambahKePlayList));
        // Adding to the playlist puts the encoded path directly after "?", with no parameter name.
        sent("/play_list.htm?%2Flagu%2FSatu+Lagu.mp4");
    }

    @Test
    public void transportButtonsSendTheirCodes() {
        start();
        press(main.BtnPlayPause);
        press(main.BtnLangsungRew);
        press(main.BtnFastRewind);
        press(main.BtnFastForward);
        press(main.BtnLangsungNext);
        // Codes are listed in the order of the presses above, though sent() does not check order.
        for (String code : new String[]{"112", "111", "132", "131", "113"}) {
            sent("/laksanakan.htm?kode=" + code);
        }
    }

    @Test
    public void volumeMutesStepsByFiveAndStaysWithinLimits() {
        start();
        press(main.BtnVolume);
        // The first press mutes by sending volume 0 and switches to the muted icon.
        sent("/laksanakan.htm?kode=0");
        assertEquals(R.drawable.ic_volume_off, icon(main.BtnVolume));
        press(main.BtnVolume);
        // The second press restores 30, the level before the mute.
        sent("/laksanakan.htm?kode=30");
        press(main.BtnVolPlus);
        // Volume plus steps by 5, from 30 to 35, and toasts the new level.
        sent("/laksanakan.htm?kode=35");
        assertEquals("Volume : 35 %", ShadowToast.getTextOfLatestToast());

        MainActivity.Volume = 97;
        press(main.BtnVolPlus);
        // From 97, adding 5 is capped at 100.
        sent("/laksanakan.htm?kode=100");
        MainActivity.Volume = 3;
        press(main.BtnVolMin);
        // From 3, subtracting 5 is floored at 0. Reaching 0 this way also shows the muted icon and
        // sends 0 as the last request.
        assertEquals(0, MainActivity.Volume);
        assertEquals("/laksanakan.htm?kode=0", player.requests.get(player.requests.size() - 1));
        assertEquals(R.drawable.ic_volume_off, icon(main.BtnVolume));
    }

    @Test
    public void pitchAndSpeedStepWithinLimitsAndReset() {
        start();
        press(main.BtnPitchUp);
        press(main.BtnSlow);
        // One step each: pitch goes from 0 to 1 and speed from 100 to 99.
        assertEquals("PITCH : 1", main.BtnPitch.getText().toString());
        assertEquals("SPEED : 99 %", main.BtnSpeed.getText().toString());
        press(main.BtnPitch);
        press(main.BtnSpeed);
        // In press order: pitch up, slower, pitch reset, speed reset.
        for (String code : new String[]{"106", "101", "105", "102"}) {
            sent("/laksanakan.htm?kode=" + code);
        }

        int before = player.requests.size();
        // The fields are set straight to their limits, -6 and 50 and then 6 and 200, so each step
        // below goes past a limit.
        main.Pitch = -6;
        main.Speed = 50;
        press(main.BtnPitcDown);
        press(main.BtnSlow);
        main.Pitch = 6;
        main.Speed = 200;
        press(main.BtnPitchUp);
        press(main.BtnFast);
        // At a limit, and at 0 pitch / 100 % speed for the resets, nothing is sent.
        main.Pitch = 0;
        main.Speed = 100;
        press(main.BtnPitch);
        press(main.BtnSpeed);
        // Counting requests proves nothing was sent, which press() alone cannot show.
        assertEquals(before, player.requests.size());
        press(main.BtnPitcDown);
        press(main.BtnFast);
        // From 0 pitch, pitch down sends 104, and from 100 % speed, faster sends 103.
        sent("/laksanakan.htm?kode=104");
        sent("/laksanakan.htm?kode=103");
    }

    @Test
    public void channelCyclesAndIconFollows() {
        start();
        // Static and shared with other tests, so the test sets a known start for the cycle.
        MainActivity.karaokemode = 108;
        press(main.BtnKaraoke);
        assertEquals(R.drawable.ic_mic_off, icon(main.BtnKaraoke));
        press(main.BtnKaraoke);
        assertEquals(R.drawable.ic_audiotrack, icon(main.BtnKaraoke));
        press(main.BtnKaraoke);
        assertEquals(R.drawable.ic_mic, icon(main.BtnKaraoke));
        // Starting from 108, the three presses must send 110, then 109, and finally 108 as the
        // last three requests, so the cycle returns to where it began.
        assertEquals(3, player.requests.size() - player.requests.indexOf("/laksanakan.htm?kode=110"));
        sent("/laksanakan.htm?kode=109");
        assertEquals("/laksanakan.htm?kode=108", player.requests.get(player.requests.size() - 1));
    }

    @Test
    public void repeatTogglesAndSends115() {
        start();
        press(main.BtnRepeat);
        sent("/laksanakan.htm?kode=115");
        assertEquals(R.drawable.ic_repeat_ulang, icon(main.BtnRepeat));
    }

    @Test
    public void clearingPlaylistAsksThenSends114AndLeavesNoLoadingDialog() {
        player.replies.put("/new_ping.htm", PLAYLIST);
        start();
        PlayerServer.until(() -> main.LVPlayList.getAdapter().getCount() == 3);

        main.BtnClearPlayList.performClick();
        // The first click only asks for confirmation; nothing reaches the player until the
        // positive button is pressed.
        assertFalse(player.requests.contains("/laksanakan.htm?kode=114"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerServer.until(() -> player.requests.contains("/laksanakan.htm?kode=114") && !main.SedangMengambilData);

        // Also covers the loading dialog, which must be dismissed once the clear request has been
        // answered.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    @Test
    public void playlistRowPopupPlaysRemovesAndMoves() {
        player.replies.put("/new_ping.htm", PLAYLIST);
        start();
        PlayerServer.until(() -> main.LVPlayList.getAdapter().getCount() == 3);

        clickRow(main.LVPlayList, 1);
        press(dialog().findViewById(R.id.BtnPopUpPlay));
        // Row 1 is B, so its encoded path /p/B is sent to play.
        sent("/play_vid.htm?pathna=%2Fp%2FB");
        clickRow(main.LVPlayList, 1);
        press(dialog().findViewById(R.id.BtnHapusDariPlayList));
        clickRow(main.LVPlayList, 1);
        // The poll reply is fixed, so the list keeps three rows and row 1 exists for every edit
        // below.
        press(dialog().findViewById(R.id.BtnPindahKuteruh));
        clickRow(main.LVPlayList, 1);
        press(dialog().findViewById(R.id.BtnPindahKudas));
        clickRow(main.LVPlayList, 1);
        dialog().findViewById(R.id.BtnPindahKudas).performLongClick();
        idle();
        // Sent in the order of remove, BtnPindahKuteruh, BtnPindahKudas and a long click on
        // BtnPindahKudas. The leading digit chooses the edit, and the last five digits give row 1.
        for (String code : new String[]{"100001", "300001", "200001", "400001"}) {
            sent("/laksanakan.htm?kode=" + code);
        }
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }

        // The last row can't move down, nor the first up.
        int before = player.requests.size();
        clickRow(main.LVPlayList, 2);
        dialog().findViewById(R.id.BtnPindahKuteruh).performClick();
        clickRow(main.LVPlayList, 0);
        dialog().findViewById(R.id.BtnPindahKudas).performClick();
        // Neither edit reaches the server, and no loading state is left behind.
        assertEquals(before, player.requests.size());
        assertFalse(main.SedangMengambilData);
    }

    @Test
    public void savePlaylistSendsNameAndIgnoresEmptyOne() {
        start();
        main.BtnSavePL.performClick();
        Dialog save = dialog();
        save.findViewById(R.id.BtnSimpanPlayList).performClick();
        assertTrue(save.isShowing());
        // An empty name keeps the popup open and starts no request.
        assertFalse(main.SedangMengambilData);

        ((EditText) save.findViewById(R.id.ETSimpanPL)).setText("Pesta Malam");
        press(save.findViewById(R.id.BtnSimpanPlayList));
        sent("/play_list.htm?SavePL=Pesta+Malam");
        // A name that is given is form-encoded, and the popup then closes.
        assertFalse(save.isShowing());
    }

    @Test
    public void loadPlaylistListsNamesAndLoadsThePickedOne() {
        player.replies.put("/pl.htm", "Pesta<br>Santai Sore");
        player.replies.put("/new_ping.htm", PLAYLIST);
        start();
        // A tap while a poll is on its way is dropped, and the poll's reply still fills the playlist.
        main.PING.run();
        main.BtnLoadPL.performClick();
        idle();
        assertEquals(3, main.LVPlayList.getAdapter().getCount());
        // The dropped tap never asked for the saved lists.
        assertFalse(player.requests.contains("/pl.htm"));

        press(main.BtnLoadPL);
        ListView names = dialog().findViewById(R.id.LVDaftarPlayList);
        // The reply's two names, split at "<br>", become the rows of the list in the popup.
        assertEquals(2, names.getAdapter().getCount());
        clickRow(names, 1);
        idle();
        // The picked name is sent form-encoded as pathna to laksanakan_ping.htm.
        sent("/laksanakan_ping.htm?pathna=Santai+Sore");
    }

    @Test
    public void shutDownPopupClosesPlayerShutsDownOrCancels() {
        start();
        main.BtnShutDown.performClick();
        press(dialog().findViewById(R.id.BtnClose));
        main.BtnShutDown.performClick();
        press(dialog().findViewById(R.id.BtnShutDownPC));
        sent("/laksanakan.htm?kode=120");
        // Close sends 120 and shutting down the PC sends 130, each from a freshly opened popup.
        sent("/laksanakan.htm?kode=130");

        int before = player.requests.size();
        main.BtnShutDown.performClick();
        Dialog popup = dialog();
        popup.findViewById(R.id.BtnCancel).performClick();
        assertFalse(popup.isShowing());
        // Cancel only closes the popup and sends nothing.
        assertEquals(before, player.requests.size());
    }

    @Test
    public void funPopupSendsScoringAndSounds() {
        start();
        main.BtnLucuLucu.performClick();
        press(dialog().findViewById(R.id.CBRandom));
        main.BtnLucuLucu.performClick();
        press(dialog().findViewById(R.id.CBRandom));
        sent("/laksanakan.htm?kode=121");
        // The checkbox toggles: the first press sends 121 and the second 122, each from a newly
        // opened popup.
        sent("/laksanakan.htm?kode=122");

        int[] sounds = {R.id.BtnApplause, R.id.BtnDrum, R.id.BtnHorn, R.id.BtnKukek, R.id.BtnMbek, R.id.BtnNgok,
                R.id.BtnScream, R.id.BtnTokTok, R.id.BtnWhistle};
        for (int i = 0; i < sounds.length; i++) {
            main.BtnLucuLucu.performClick();
            Dialog popup = dialog();
            press(popup.findViewById(sounds[i]));
            assertFalse(popup.isShowing());
            // Each sound closes its popup and sends 140 plus its index in the array above.
            sent("/laksanakan.htm?kode=" + (140 + i));
        }
    }

    @Test
    public void morePanelShowsHidesAndHidesItselfAfter30s() {
        start();
        main.BtnMore.performClick();
        assertEquals(View.VISIBLE, main.PnlMore.getVisibility());
        assertEquals(R.drawable.ic_expand_less, icon(main.BtnMore));
        main.BtnMore.performClick();
        // A second click hides the panel again.
        assertEquals(View.GONE, main.PnlMore.getVisibility());

        main.BtnMore.performClick();
        // Left open and untouched, the panel hides after 30 seconds of looper time and its icon
        // switches back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, main.PnlMore.getVisibility());
        assertEquals(R.drawable.ic_expand_more, icon(main.BtnMore));
    }

    @Test
    public void streamingShowsImagesSendsCodesAndClosesThenPollingResumes() {
        start();
        main.BtnStreaming.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Robolectric only records started activities, so the streaming screen is built by hand
        // from the exact Intent the main screen sent.
        ActivityController<Streaming> screen = Robolectric.buildActivity(Streaming.class, opened).setup();
        Streaming streaming = screen.get();
        ImageView image = streaming.findViewById(R.id.Gambar);
        // The screen fetches images from /streaming.htm; the test waits until the first one has
        // been decoded and shown.
        PlayerServer.until(() -> image.getDrawable() != null);
        sent("/streaming.htm");

        View controls = streaming.findViewById(R.id.RLControl);
        image.performClick();
        // Tapping the image toggles the controls. Once shown, they hide again after 5 seconds.
        assertEquals(View.GONE, controls.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, controls.getVisibility());

        int[] buttons = {R.id.BtnPlayPause, R.id.BtnLangsungRewind, R.id.BtnRewind, R.id.BtnForward,
                R.id.BtnLangsungNext, R.id.BtnVolPlus};
        // The same transport codes as on the main screen, plus a volume step to 35.
        String[] codes = {"112", "111", "132", "131", "113", "35"};
        for (int i = 0; i < buttons.length; i++) {
            streaming.findViewById(buttons[i]).performClick();
            String code = "/laksanakan.htm?kode=" + codes[i];
            // Also waits for the loading dialog to close, so each click starts while no request is
            // in flight.
            PlayerServer.until(() -> player.requests.contains(code) && !streaming.DialogLoading.isShowing());
        }
        streaming.findViewById(R.id.BtnTutup).performClick();
        assertTrue(streaming.isFinishing());
        screen.pause().stop().destroy();
        // Runs the rest of the lifecycle; the loading dialog must not outlive the screen.
        assertFalse(streaming.DialogLoading.isShowing());
        // Counts the images fetched by the time the screen closed.
        long images = player.requests.stream().filter("/streaming.htm"::equals).count();

        int before = player.requests.size();
        // Hands back the result that the main screen's startActivityForResult is waiting for,
        // after which polling must resume.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        // Only looks at requests made after the result, because earlier polls are already in the
        // list.
        PlayerServer.until(() -> player.requests.subList(before, player.requests.size()).contains("/new_ping.htm"));
        // At most the image on its way when the screen closed.
        assertTrue(player.requests.stream().filter("/streaming.htm"::equals).count() <= images + 1);
    }

    @Test
    public void recordedVideoIsShownInRekamanPreview() {
        start();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Rekam";
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Registers an activity for the video capture intent in the shadow package manager, so an
        // app able to take that intent is reported.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(capture, camera);

        main.BtnRekaman.performClick();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.getAction());
        Uri video = Uri.parse("content://camera/video/1");
        // Returns the recording's content URI as the camera's result.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(video));

        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(RekamanPreview.class.getName(), preview.getComponent().getClassName());
        RekamanPreview shown = Robolectric.buildActivity(RekamanPreview.class, preview).setup().get();
        // The preview is started after the result, and its VideoView must hold the same URI that
        // came back.
        assertEquals(video.toString(), shadowOf((VideoView) shown.findViewById(R.id.VideoRekaman))
                .getVideoURIString());
    }

    @Test
    public void stateLineNeedsSixFieldsAndDefaultsUnparsableNumbers() {
        start();
        main.Dilaksanakan("1;45;2;90;1");
        assertFalse(MainActivity.PlayerRun);
        // A state line with only five fields changes nothing: PlayerRun stays false and Volume
        // stays 30.
        assertEquals(30, MainActivity.Volume);

        main.Dilaksanakan("1;x;2;y;1;1");
        assertTrue(MainActivity.PlayerRun);
        // Unparsable numbers fall back to defaults: the volume "x" becomes 0, which shows the
        // muted icon, and the speed "y" becomes 100.
        assertEquals(0, MainActivity.Volume);
        assertEquals(R.drawable.ic_volume_off, icon(main.BtnVolume));
        assertEquals("PITCH : 2", main.BtnPitch.getText().toString());
        assertEquals("SPEED : 100 %", main.BtnSpeed.getText().toString());
        assertTrue(main.RepeatPlayList);
        assertTrue(main.RandomScoring);
    }

    @Test
    public void repliesWithoutTheirSeparatorsGiveBlankRowsOrNoChange() {
        player.replies.put("/daftar_lagu.htm", "Satu<td>Dua");
        player.replies.put("/new_ping.htm", "1;45;0;100;0;0");
        start();
        assertEquals(1, main.LVDaftarLagu.getAdapter().getCount());
        // A song list with no "<br>" gives one blank row rather than the two titles.
        assertEquals("", main.LVDaftarLagu.getAdapter().getItem(0));
        PlayerServer.until(() -> player.requests.contains("/new_ping.htm"));
        idle();
        // A poll reply with no "<table>" changes nothing.
        assertFalse(MainActivity.PlayerRun);

        player.replies.put("/new_ping.htm", "1;45;0;100;0;0<table>A<td>B");
        PlayerServer.until(() -> MainActivity.PlayerRun);
        assertEquals(1, main.LVPlayList.getAdapter().getCount());
        // With "<table>" but no "<br>", the state is applied and the playlist shows a single blank
        // row.
        assertEquals("", main.LVPlayList.getAdapter().getItem(0));
    }

    @Test
    public void failedRequestIsRetriedAndCommandsAreDroppedMeanwhile() throws Exception {
        player.stop();
        saveAddress("127.0.0.1");
        // The server is stopped before the activity is built, so the first load fails and keeps
        // being retried.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        PlayerServer.until(() -> main.JumlahError > 1);
        // Sent while the retries are failing, this command is dropped, not queued.
        main.BtnPlayPause.performClick();

        player = new PlayerServer();
        PlayerServer.until(() -> main.DataBaseSudahDiLoad);
        // A success resets the error count, and the song list is the first request the new server
        // sees.
        assertEquals(0, main.JumlahError);
        assertEquals("/daftar_lagu.htm?filterna=0;;0;ALL", player.requests.get(0));
        assertFalse(player.requests.contains("/laksanakan.htm?kode=112"));

        // Leaving the app while a retry is pending ends the retries.
        player.stop();
        // A fresh failure with a retry still pending when the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        PlayerServer.until(() -> main.JumlahError > 1);
        main.finish();
        controller.pause().stop().destroy();
        player = new PlayerServer();
        // Alternates looper time with short real sleeps, so any pending retry timer or background
        // request would have time to reach the new server; none may.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals("[]", player.requests.toString());
    }

    @Test
    public void timeoutClosesLoadingDialogAndRetriesAfterOneSecond() {
        start();
        // The player takes the request and never answers: after 5 s it is a timeout.
        player.silent.add("/laksanakan.htm");
        main.BtnLangsungNext.performClick();
        assertTrue(main.DialogLoading.isShowing());
        PlayerServer.until(() -> main.JumlahTimeOut == 1);
        int before = player.requests.size();
        // The timeout counts once and closes the loading dialog.
        assertFalse(main.DialogLoading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // There is no retry before one second has passed.
        assertEquals(before, player.requests.size());
        PlayerServer.until(() -> player.requests.size() > before);
        // The retry repeats the same request that timed out.
        assertEquals("/laksanakan.htm?kode=113", player.requests.get(before));
    }

    @Test
    public void databaseStartsWithTheDefaultSettingsRowAndAnEmptyPlaylist() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // A fresh database holds exactly one settings row, with _id 0, a default server address,
        // and port and pin set to the same value.
        Cursor settings = db.rawQuery("SELECT _id, ipserver, port, pin FROM pengaturan", null);
        assertEquals(1, settings.getCount());
        settings.moveToFirst();
        assertEquals(0, settings.getInt(0));
        assertEquals("192.168.1.99", settings.getString(1));
        assertEquals("14617", settings.getString(2));
        assertEquals("14617", settings.getString(3));
        settings.close();
        Cursor playlist = db.rawQuery("SELECT judul, path FROM playlist", null);
        // The playlist table starts empty.
        assertEquals(0, playlist.getCount());
        playlist.close();
        db.close();
    }
}
