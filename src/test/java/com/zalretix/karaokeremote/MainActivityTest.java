package com.zalretix.karaokeremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    PlayerServer player;

    @Before
    public void setUp() throws IOException {
        player = new PlayerServer();
        // Never the address in DatabaseHelper: the app talks to this machine only.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues address = new ContentValues();
        address.put("ipserver", "127.0.0.1");
        db.update("pengaturan", address, "_id=?", new String[]{"0"});
        db.close();
    }

    @After
    public void tearDown() {
        player.stop();
    }

    /** Starts MainActivity as the launcher does and waits for the first page of songs. */
    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerServer.until(() -> main.DataBaseSudahDiLoad);
        return main;
    }

    @Test
    public void startShowsFirstPageOfSongs() {
        player.replies.put("/daftar_lagu.htm", "Satu<td>Dua<br>/lagu/Satu.mp4<td>/lagu/Dua.mp4");
        MainActivity main = start();

        assertEquals("/daftar_lagu.htm?filterna=0;;0;ALL", player.requests.get(0));
        ListAdapter shown = main.LVDaftarLagu.getAdapter();
        assertEquals(2, shown.getCount());
        assertEquals("Satu", shown.getItem(0));
        assertEquals("Dua", shown.getItem(1));
    }

    @Test
    public void hardwareEnterInSearchLoadsSongs() {
        MainActivity main = start();
        main.ETCari.setText("abc");
        // A hardware Enter reaches the listener as IME_NULL with its key event.
        shadowOf(main.ETCari).getOnEditorActionListener().onEditorAction(main.ETCari, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        PlayerServer.until(() -> player.requests.contains("/daftar_lagu.htm?filterna=0;abc;0;ALL"));
    }

    @Test
    public void clearingPlaylistLeavesNoLoadingDialog() {
        player.replies.put("/new_ping.htm", "0;30;0;100;0;0<table>A<td>B<br>/p/A<td>/p/B");
        MainActivity main = start();
        PlayerServer.until(() -> main.LVPlayList.getAdapter().getCount() == 2);

        main.BtnClearPlayList.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerServer.until(() -> player.requests.contains("/laksanakan.htm?kode=114") && !main.SedangMengambilData);

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
