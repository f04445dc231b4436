package com.zalretix.karaokeremote;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void startShowsFirstPageOfSongs() {
        player.replies.put("/daftar_lagu.htm", "Satu<td>Dua<br>/lagu/Satu.mp4<td>/lagu/Dua.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerServer.until(() -> main.DataBaseSudahDiLoad);

        assertEquals("/daftar_lagu.htm?filterna=0;;0;ALL", player.requests.get(0));
        ListAdapter shown = ((ListView) main.findViewById(R.id.LVDaftarLagu)).getAdapter();
        assertEquals(2, shown.getCount());
        assertEquals("Satu", shown.getItem(0));
        assertEquals("Dua", shown.getItem(1));
    }
}
