/*
 * Remote control for a karaoke player on a server reached over HTTP at IPServer on port 14617.
 * Each control builds a URL carrying a numeric code, a filter or an encoded path and sends it
 * through the inner AsyncTask AmbilData. onPostExecute then routes the plain-text reply by the
 * ProsesAmbilData tag to the song list, the playlist or the control-state parser. Only one request
 * runs at a time: the AmbilData constructor sets SedangMengambilData and cancels the pending PING,
 * and only a successful reply clears the flag and posts PING again, so polling is a chain of
 * one-shot posts. Timeouts and errors resend the last URL through rUlihi, and the server address
 * is kept in row _id 0 of the SQLite table pengaturan.
 */
package com.zalretix.karaokeremote;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity{

    /**
     * IPServer is read from the pengaturan table in onCreate and rewritten by the network dialog.
     * Port is fixed in onCreate. Together they prefix every URL that AmbilData is given.
     */
    static String PIN, IPServer, Port;
    /**
     * Tag set just before a request and read by onPostExecute to choose how to parse the reply.
     * Only one tag exists, so it always describes the most recent request that was started.
     */
    static String ProsesAmbilData;
    boolean StreamingOn;
    static boolean PlayerRun ;
    boolean RepeatPlayList, RandomScoring;
    Handler handler, hMore, hUlihi;
    /**
     * Cycled through 108, 110 and 109 by BtnKaraoke and sent as-is as a command code. Replies
     * parsed by Dilaksanakan never change it.
     */
    static int karaokemode = 108;
    /**
     * Counts consecutive timeouts and consecutive errors of the current request. Both are reset by
     * any successful reply and by their own wrap-around in onPostExecute.
     */
    int JumlahTimeOut, JumlahError;
    /**
     * Until this is true, PING reloads song-list page 0 instead of polling. onPostExecute sets it
     * after any song-list reply, even an empty one.
     */
    boolean DataBaseSudahDiLoad, KaraokeON;
    boolean hasilPing;
    Animation animAlpha;
    static int Volume;
    /**
     * IndeksAwal is the song-list page number sent as the first filterna field. Pitch is kept
     * between -6 and 6 and Speed between 50 and 200 by their buttons, and server replies overwrite
     * both.
     */
    int IndeksAwal, Pitch, Speed, JumlahGagal;
    AlertDialog DialogLoading, DialogPlay, DialogSettingIP, DialogPlayList;
    /**
     * LinkTerakhir holds the URL of the last request built, so rUlihi can resend it after a
     * timeout or error.
     */
    String PathLagu, JudulLagu, JudulPL, PathPL, LinkTerakhir;
    Uri videoUri;
    String IsiData = "";
    String[] DaftarPL;
    Toast toastku;

    /**
     * Set by the AmbilData constructor and cleared only by a successful reply. While it is set,
     * MelaksanakanPerintah, LoadDataBase, PING and several buttons send nothing.
     */
    boolean SedangMengambilData;

    //Daftar JUDUL dan PATH-NA LAGU
    String[] Judulna, Pathna, PLJudulna, PLPathna;

    //ArrayAdapter
    ArrayAdapter<String> AdapterDaftarLagu, AdapterPL, AdapterDaftar;

    //Objek
    ImageButton BtnNetwork, BtnShutDown, BtnLucuLucu, BtnRepeat, BtnPlayPause, BtnFastForward,
            BtnFastRewind, BtnLangsungRew, BtnLangsungNext, BtnSlow, BtnFast, BtnVolume, BtnVolMin, BtnVolPlus,
            BtnStreaming, BtnCari, BtnClearPlayList, BtnLoadPL, BtnSavePL, BtnRekaman, BtnKaraoke, BtnMore,
            BtnPitcDown, BtnPitchUp;
    EditText ETCari;
    Button BtnSpeed, BtnPitch;
    Spinner SpinnerMode;
    ListView LVDaftarLagu, LVPlayList, LVDaftarPL;


    //Runnable
    Runnable PING;
    /**
     * Collapses the extra panel 30 s after it was opened.
     */
    Runnable rMore;
    /**
     * Resends LinkTerakhir after a failed request; it is posted on hUlihi with a delay that
     * depends on the failure.
     */
    Runnable rUlihi;

    LinearLayout PnlMore;

    /**
     * Hides the soft keyboard of the focused view. It does nothing when no view has focus.
     */
    void BunikenKibod(){
        View v = getCurrentFocus();
        if (v != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loads the server address from row _id 0. If that row is missing, IPServer keeps whatever
        // value the static field already held.
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        String query = "SELECT * FROM pengaturan WHERE _id = ?";
        Cursor cursorna = db.rawQuery(query, new String[] {"0"});
        if (cursorna.moveToFirst()){
            IPServer = cursorna.getString(1);
        }
        cursorna.close();
        db.close();

        // All requests use this port; only the host is user-editable.
        Port = "14617";

        IndeksAwal = 0;

        Pitch = 0;
        Speed = 100;
        // Local starting values until the first control-state reply arrives. Dilaksanakan then
        // replaces Volume, Pitch and Speed with the server's values.
        Volume = 30;

        JumlahGagal = 0;

        DataBaseSudahDiLoad = false;

        RepeatPlayList = false;
        StreamingOn = false;
        PlayerRun = false;
        RandomScoring = false;

        // One alpha animation shared by BtnNetwork and, after streaming ends, by BtnStreaming.
        animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);

        BtnNetwork = (ImageButton) findViewById(R.id.BtnNetwork);
        BtnNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the server-address dialog anew on each tap, prefilled with the current
                // IPServer.
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.pop_up_network, null);

                final EditText ETIP = (EditText) mView.findViewById(R.id.ETIP);
                ETIP.setText(IPServer);

                ImageButton BtnOKKang = (ImageButton) mView.findViewById(R.id.BtnOkJuga);
                BtnOKKang.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stops polling and any retry of the old address before switching, so no
                        // queued request runs between the change and the reload.
                        handler.removeCallbacks(PING);
                        hUlihi.removeCallbacks(rUlihi);
                        // The new address takes effect right away for every URL built from here
                        // on.
                        IPServer = ETIP.getText().toString();

                        SQLiteDatabase db;
                        db = new DatabaseHelper(MainActivity.this).getWritableDatabase();
                        ContentValues cVals = new ContentValues();
                        cVals.put("ipserver", IPServer);
                        // Persists the address into the existing row _id 0; update changes
                        // existing rows only, so nothing is written if the row is absent.
                        db.update("pengaturan", cVals, "_id=?", new String[]{"0"});
                        db.close();

                        // A new server starts again at page 0 of its song list.
                        IndeksAwal = 0;

                        DialogSettingIP.dismiss();
                        ETCari.setText("");

                        // Lets PING reload the list later if the reload below fails.
                        DataBaseSudahDiLoad = false;
                        // Resets the search mode so the reload below asks for mode 0 with an empty
                        // filter.
                        SpinnerMode.setSelection(0);
                        // The loading dialog is shown before the request; onPostExecute dismisses
                        // it when a reply or a timeout arrives.
                        TampilkanMutarMutar("load daftar lagu");
                        JumlahGagal = 0;

                        // A request to the old address, still failing and retried, must not hold
                        // the reload back.
                        SedangMengambilData = false;
                        LoadDataBase();
                    }
                });

                Button BtnBandung = (Button) mView.findViewById(R.id.BtnBandung);
                BtnBandung.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000001", null));
                        startActivity(intent);
                    }
                });

                Button BtnJakarta = (Button) mView.findViewById(R.id.BtnJakarta);
                BtnJakarta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000002", null));
                        startActivity(intent);
                    }
                });

                Button BtnMedan = (Button) mView.findViewById(R.id.BtnMedan);
                BtnMedan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000003", null));
                        startActivity(intent);
                    }
                });

                Button BtnYogya = (Button) mView.findViewById(R.id.BtnYogya);
                BtnYogya.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000004", null));
                        startActivity(intent);
                    }
                });

                Button BtnPapua = (Button) mView.findViewById(R.id.BtnPapua);
                BtnPapua.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000005", null));
                        startActivity(intent);
                    }
                });

                Button BtnTelepon = (Button) mView.findViewById(R.id.BtnTelepon);
                BtnTelepon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000006", null));
                        startActivity(intent);
                    }
                });

                Button BtnSoftware = (Button) mView.findViewById(R.id.BtnSoftware);
                BtnSoftware.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+620000000007", null));
                        startActivity(intent);
                    }
                });

                mBuilder.setView(mView);
                // DialogSettingIP is shared by the network, shutdown and sound-effect dialogs.
                // Whichever was opened last is the one their buttons dismiss.
                DialogSettingIP = mBuilder.create();
                DialogSettingIP.show();
            }
        });
        BtnNetwork.setAnimation(animAlpha);

        BtnShutDown = (ImageButton) findViewById(R.id.BtnShutDown);
        BtnShutDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.pop_up_shut_down, null);

                Button BtnClose = (Button) mView.findViewById(R.id.BtnClose);
                BtnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sent through MelaksanakanPerintah, so the code is dropped without notice
                        // if another request is still running.
                        MelaksanakanPerintah("120", false);
                        DialogSettingIP.dismiss();
                    }
                });

                Button BtnSD = (Button) mView.findViewById(R.id.BtnShutDownPC);
                BtnSD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MelaksanakanPerintah("130", false);
                        DialogSettingIP.dismiss();
                    }
                });

                Button BtnBatal = (Button) mView.findViewById(R.id.BtnCancel);
                BtnBatal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogSettingIP.dismiss();
                    }
                });

                mBuilder.setView(mView);
                DialogSettingIP = mBuilder.create();
                DialogSettingIP.show();
            }
        });

        BtnLucuLucu = (ImageButton) findViewById(R.id.BtnLucuLucu);
        BtnLucuLucu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.pop_up_lucu_lucu, null);

                // The checkbox mirrors RandomScoring, which Dilaksanakan refreshes from the sixth
                // field of each control-state reply.
                final CheckBox cbSkor = (CheckBox) mView.findViewById(R.id.CBRandom);
                if (RandomScoring) {
                    cbSkor.setChecked(true);
                } else {
                    cbSkor.setChecked(false);
                }
                cbSkor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The local flag flips at once, and code 121 or 122 tells the server. The
                        // next state reply confirms or overrides it.
                        if (cbSkor.isChecked()){
                            RandomScoring = true;
                            MelaksanakanPerintah("121", false);
                        } else {
                            RandomScoring = false;
                            MelaksanakanPerintah("122", false);
                        }
                        DialogSettingIP.dismiss();
                    }
                });

                mBuilder.setView(mView);
                DialogSettingIP = mBuilder.create();
                DialogSettingIP.show();
            }
        });

        BtnCari = (ImageButton) findViewById(R.id.BtnCari);
        BtnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BunikenKibod();
                // A new search always starts from page 0 of the results.
                IndeksAwal = 0;
                TampilkanMutarMutar("load daftar lagu");
                LoadDataBase();
            }
        });
        ETCari = (EditText) findViewById(R.id.ETCari);
        ETCari.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Fires on the Done or Search IME action, or on a hardware Enter key; keyEvent is
                // null for plain IME actions, hence the null check.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_SEARCH
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    IndeksAwal = 0;
                    TampilkanMutarMutar("load daftar lagu");
                    LoadDataBase();
                }
                // Returning false lets the system still run its own handling of the action.
                return false;
            }
        });

        BtnPlayPause = (ImageButton) findViewById(R.id.BtnPlayPause);
        BtnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MelaksanakanPerintah("112", false);
            }
        });

        BtnFastForward = (ImageButton) findViewById(R.id.BtnForward);
        BtnFastForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a request runs. MelaksanakanPerintah would drop it anyway, but
                // this also skips hiding the keyboard.
                if (! SedangMengambilData){
                    MelaksanakanPerintah("131", false);
                }
            }
        });
        BtnFastRewind = (ImageButton) findViewById(R.id.BtnRewind);
        BtnFastRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! SedangMengambilData){
                    MelaksanakanPerintah("132", false);
                }
            }
        });

        BtnLangsungRew = (ImageButton) findViewById(R.id.BtnLangsungRewind);
        BtnLangsungRew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MelaksanakanPerintah("111", false);
            }
        });
        BtnLangsungNext = (ImageButton) findViewById(R.id.BtnLangsungNext);
        BtnLangsungNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MelaksanakanPerintah("113", false);
            }
        });

        BtnVolume = (ImageButton) findViewById(R.id.BtnVolume);
        BtnVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mute toggle. Muting sends "0", and unmuting always restores 30, not the level
                // before muting. The volume is sent as the bare number in the same kode parameter
                // as the command codes.
                if (Volume > 0) {
                    BtnVolume.setImageResource(R.drawable.ic_volume_off);
                    Volume = 0;
                    MelaksanakanPerintah("0", false);
                } else {
                    BtnVolume.setImageResource(R.drawable.ic_volume_up);
                    Volume = 30;
                    MelaksanakanPerintah("30", false);
                }
            }
        });
        BtnVolMin = (ImageButton) findViewById(R.id.BtnVolMin);
        BtnVolMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps down by 5 with a floor of 0, e.g. 30 goes to 25 and 3 goes to 0.
                if (Volume > 5) {
                    Volume -= 5;
                } else {
                    Volume = 0;
                }

                // One Toast is reused, so rapid taps update its text instead of queuing a new
                // toast for each tap.
                if (toastku == null) {
                    toastku = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
                }
                toastku.setText("Volume : " + String.valueOf(Volume) + " %");
                toastku.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                toastku.show();

                if (Volume > 0) {
                    BtnVolume.setImageResource(R.drawable.ic_volume_up);
                } else {
                    BtnVolume.setImageResource(R.drawable.ic_volume_off);
                }

                MelaksanakanPerintah(String.valueOf(Volume), false);
            }
        });
        BtnVolPlus = (ImageButton) findViewById(R.id.BtnVolPlus);
        BtnVolPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps up by 5 with a ceiling of 100, e.g. 90 goes to 95 and 97 goes to 100.
                if (Volume < 95) {
                    Volume += 5;
                } else {
                    Volume = 100;
                }

                if (toastku == null) {
                    toastku = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
                }
                toastku.setText("Volume : " + String.valueOf(Volume) + " %");
                toastku.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                toastku.show();

                if (Volume > 0) {
                    BtnVolume.setImageResource(R.drawable.ic_volume_up);
                } else {
                    BtnVolume.setImageResource(R.drawable.ic_volume_off);
                }

                MelaksanakanPerintah(String.valueOf(Volume), false);
            }
        });

        BtnRepeat = (ImageButton) findViewById(R.id.BtnRepeatPlayList);
        BtnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips locally for instant icon feedback and sends 115. The repeat field of the
                // next state reply sets the final value.
                RepeatPlayList = ! RepeatPlayList;

                if (RepeatPlayList){
                    BtnRepeat.setImageResource(R.drawable.ic_repeat_ulang);
                } else {
                    BtnRepeat.setImageResource(R.drawable.ic_repeat);
                }
                MelaksanakanPerintah("115", false);
            }
        });
        BtnClearPlayList = (ImageButton) findViewById(R.id.BtnClearPlayList);
        BtnClearPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AdapterPL.getCount() > 0) {
                    DialogInterface.OnClickListener dlgHapusListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Clears the local playlist at once, before the server
                                    // confirms with code 114. Splitting an empty string yields one
                                    // empty element, so the list shows a single blank row.
                                    PLJudulna = "".split("<td>");
                                    PLPathna = "".split("<td>");

                                    AdapterPL = new ArrayAdapter<String>(MainActivity.this, R.layout.pl_adapter, PLJudulna);
                                    LVPlayList.setAdapter(AdapterPL);

                                    MelaksanakanPerintah("114", false);

                                    // Replaces the caption-less dialog that MelaksanakanPerintah
                                    // just opened; the new one is now in DialogLoading and is the
                                    // one the reply dismisses.
                                    TampilkanMutarMutar("mengosongkan playlist");

                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder dlgHapus = new AlertDialog.Builder(MainActivity.this);
                    dlgHapus.setMessage("Kosongkan playlist?").setPositiveButton("Ya", dlgHapusListener).setNegativeButton("Batal", dlgHapusListener).show();
                }
            }
        });
        BtnRekaman = (ImageButton) findViewById(R.id.BtnRekaman);
        BtnRekaman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Starts recording only if some app can handle video capture; the result comes
                // back with request code 2.
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takeVideoIntent, 2);
                }
            }
        });

        BtnLoadPL = (ImageButton) findViewById(R.id.BtnLoadPlayList);
        BtnLoadPL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dropped while another request runs, whose reply would be routed as this one.
                if (! SedangMengambilData) {
                    ProsesAmbilData = "LOAD PLAYLIST";
                    // The reply, a <br>-separated list of saved playlist names, is handed to
                    // LoadPlayList by onPostExecute.
                    new AmbilData("http://" + IPServer + ":" + Port + "/pl.htm");
                }
            }
        });
        BtnSavePL = (ImageButton) findViewById(R.id.BtnSavePlayList);
        BtnSavePL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                final View mView = getLayoutInflater().inflate(R.layout.pop_up_simpan_pl, null);

                Button BtnBatlSimpan = (Button) mView.findViewById(R.id.BtnBatalSimpan);
                BtnBatlSimpan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogPlayList.dismiss();
                    }
                });

                Button BtnSimpanPL = (Button) mView.findViewById(R.id.BtnSimpanPlayList);
                BtnSimpanPL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText ETSimpan = (EditText) mView.findViewById(R.id.ETSimpanPL);
                        String nmFile = ETSimpan.getText().toString();

                        // An empty name sends nothing and leaves the dialog open.
                        if (nmFile.length() > 0){
                            // This tag matches no named branch in onPostExecute, so its reply is
                            // discarded and the next poll runs 2 s later.
                            ProsesAmbilData = "SIMPAN PLAYLIST";
                            try {
                                // Encoding keeps spaces and reserved characters in the name from
                                // breaking the query string.
                                nmFile = URLEncoder.encode(nmFile, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            new AmbilData("http://" + IPServer + ":" + Port + "/play_list.htm?SavePL=" + nmFile);
                            DialogPlayList.dismiss();
                        }
                    }
                });
                mBuilder.setView(mView);
                DialogPlayList = mBuilder.create();
                DialogPlayList.show();
            }
        });

        BtnKaraoke = (ImageButton) findViewById(R.id.BtnChannel);
        BtnKaraoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycle 108 -> 110 -> 109 -> 108
                if (karaokemode == 108) {
                    karaokemode = 110;
                } else if (karaokemode == 110) {
                    karaokemode = 109;
                } else {
                    karaokemode = 108;
                }

                // One icon per mode: 108 mic, 109 audio track, 110 mic off.
                if (karaokemode == 108) {
                    BtnKaraoke.setImageResource(R.drawable.ic_mic);
                } else if (karaokemode == 109) {
                    BtnKaraoke.setImageResource(R.drawable.ic_audiotrack);
                } else {
                    BtnKaraoke.setImageResource(R.drawable.ic_mic_off);
                }
                MelaksanakanPerintah(String.valueOf(karaokemode), false);
            }
        });

        BtnStreaming = (ImageButton) findViewById(R.id.BtnStreaming);
        BtnStreaming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StreamingOn makes any PING that still fires do nothing. Together with removing
                // the pending PING, this pauses polling until onActivityResult with request code 1
                // posts it again.
                StreamingOn = true;
                handler.removeCallbacks(PING);
                startActivityForResult(new Intent(MainActivity.this, Streaming.class), 1);
            }
        });

        PnlMore = (LinearLayout) findViewById(R.id.PanelMore);
        PnlMore.setVisibility(View.GONE);
        BtnMore = (ImageButton) findViewById(R.id.BtnMore);
        BtnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the panel also cancels its auto-collapse, so a stale timer cannot hide
                // it again after it is reopened.
                if (PnlMore.getVisibility() == View.VISIBLE) {
                    PnlMore.setVisibility(View.GONE);
                    BtnMore.setImageResource(R.drawable.ic_expand_more);
                    if (hMore != null) {
                        hMore.removeCallbacks(rMore);
                    }
                } else {
                    PnlMore.setVisibility(View.VISIBLE);
                    BtnMore.setImageResource(R.drawable.ic_expand_less);
                    // hMore is assigned further down in onCreate, and clicks only arrive after
                    // onCreate returns, so it is set by then.
                    hMore.postDelayed(rMore, 30000);
                }
            }
        });
        rMore = new Runnable() {
            @Override
            public void run() {
                PnlMore.setVisibility(View.GONE);
                BtnMore.setImageResource(R.drawable.ic_expand_more);
            }
        };

        BtnPitch = (Button) findViewById(R.id.BtnPitch);
        BtnPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the pitch with code 105, and only when it is not already 0, so repeated
                // taps send nothing.
                if (Pitch != 0) {
                    Pitch = 0;
                    BtnPitch.setText("PITCH : 0");
                    MelaksanakanPerintah("105", false);
                }
            }
        });
        BtnPitcDown = (ImageButton) findViewById(R.id.BtnPitchDown);
        BtnPitcDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves the pitch one step, down with code 104 or up with code 106,
                // within -6..6. A tap at the limit sends nothing.
                if (Pitch > -6) {
                    Pitch -= 1;
                    BtnPitch.setText("PITCH : " + String.valueOf(Pitch));
                    MelaksanakanPerintah("104", false);
                }
            }
        });
        BtnPitchUp = (ImageButton) findViewById(R.id.BtnPitchUp);
        BtnPitchUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Pitch < 6) {
                    Pitch += 1;
                    BtnPitch.setText("PITCH : " + String.valueOf(Pitch));
                    MelaksanakanPerintah("106", false);
                }
            }
        });

        BtnSpeed = (Button) findViewById(R.id.BtnSpeed);
        BtnSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! SedangMengambilData) {
                    // Speed reset uses code 102 and is sent only when the speed differs from 100.
                    if (Speed != 100) {
                        Speed = 100;
                        BtnSpeed.setText("SPEED : 100 %");
                        MelaksanakanPerintah("102", false);
                    }
                }
            }
        });
        BtnSlow = (ImageButton) findViewById(R.id.BtnTempoDown);
        BtnSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! SedangMengambilData) {
                    // Each tap moves the speed by 1 percent, down with code 101 or up with code
                    // 103, within 50..200; e.g. 100 goes to 99.
                    if (Speed > 50) {
                        Speed -= 1;
                        BtnSpeed.setText("SPEED : " + String.valueOf(Speed) + " %");
                        MelaksanakanPerintah("101", false);
                    }
                }
            }
        });
        BtnFast = (ImageButton) findViewById(R.id.BtnTempoUp);
        BtnFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! SedangMengambilData) {
                    if (Speed < 200) {
                        Speed += 1;
                        BtnSpeed.setText("SPEED : " + String.valueOf(Speed) + " %");
                        MelaksanakanPerintah("103", false);
                    }
                }
            }
        });

        // The selected position is sent as the third filterna field, so it must stay in step with
        // the server's list of modes.
        SpinnerMode = (Spinner) findViewById(R.id.SpinnerMode);

        LVDaftarLagu = (ListView) findViewById(R.id.LVDaftarLagu);
        LVPlayList = (ListView) findViewById(R.id.LVPlayList);

        // Splitting an empty string yields a one-element array holding "", so each list starts
        // with one blank row. The click handlers skip that row because they require a path longer
        // than one character.
        Judulna = "".split("<td>");
        Pathna = "".split("<td>");
        PLJudulna = "".split("<td>");
        PLPathna = "".split("<td>");
        AdapterDaftarLagu = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, Judulna);
        LVDaftarLagu.setAdapter(AdapterDaftarLagu);
        AdapterPL = new ArrayAdapter<String>(this, R.layout.pl_adapter, PLJudulna);
        LVPlayList.setAdapter(AdapterPL);

        //REFRESH
        handler = new Handler();
        // All three Handlers are created in onCreate on the main thread, so their runnables run on
        // the UI thread, where views and shared fields are touched.
        hMore = new Handler();
        hUlihi = new Handler();

        // Each run either starts a request or, while streaming or while a request is running,
        // starts nothing and does not repost itself. The chain then relies on the running
        // request's success, or on onActivityResult, to post PING again.
        PING = new Runnable() {
            @Override
            public void run() {
                if (! StreamingOn) {
                    if (DataBaseSudahDiLoad) {
                        if (! SedangMengambilData) {
                            ProsesAmbilData = "PING";
                            new AmbilData("http://" + IPServer + ":" + Port + "/new_ping.htm");
                        }
                    } else {
                        // Until a song list has arrived, polling means reloading page 0 of the
                        // list.
                        IndeksAwal = 0;
                        LoadDataBase();
                    }
                }
            }
        };
        rUlihi = new Runnable() {
            @Override
            public void run() {
                // Resends under whatever tag ProsesAmbilData now holds. The constructor sets the
                // busy flag again, although the failed request never cleared it.
                new AmbilData(LinkTerakhir);
            }
        };
        // The first run comes 100 ms after creation; DataBaseSudahDiLoad is still false then, so
        // it loads the song list.
        handler.postDelayed(PING, 100);
    }

    /**
     * Sound-effect handler: maps each button id to its code, 140 to 148. An unmatched id sends
     * nothing, but the dialog in DialogSettingIP is dismissed in every case.
     */
    public void LucuLucu(View v){
        int vid = v.getId();
        if (vid == R.id.BtnApplause) {
            MelaksanakanPerintah("140", false);
        } else if (vid == R.id.BtnDrum) {
            MelaksanakanPerintah("141", false);
        } else if (vid == R.id.BtnHorn) {
            MelaksanakanPerintah("142", false);
        } else if (vid == R.id.BtnKukek) {
            MelaksanakanPerintah("143", false);
        } else if (vid == R.id.BtnMbek) {
            MelaksanakanPerintah("144", false);
        } else if (vid == R.id.BtnNgok) {
            MelaksanakanPerintah("145", false);
        } else if (vid == R.id.BtnScream) {
            MelaksanakanPerintah("146", false);
        } else if (vid == R.id.BtnTokTok) {
            MelaksanakanPerintah("147", false);
        } else if (vid == R.id.BtnWhistle) {
            MelaksanakanPerintah("148", false);
        }
        DialogSettingIP.dismiss();
    }

    /**
     * Sends a numeric code. With mutar2 the reply goes to laksanakan_ping.htm under the PING tag
     * and is parsed as full state with playlist. Otherwise laksanakan.htm is used under
     * LAKSANAKAN, and Dilaksanakan parses the reply. While another request runs, the code is
     * dropped and no dialog appears.
     */
    void MelaksanakanPerintah(String _kode, boolean mutar2){
        BunikenKibod();
        if (! SedangMengambilData) {
            // An empty caption is shorter than two characters, so the loading dialog shows no
            // text.
            TampilkanMutarMutar("");
            if (mutar2) {
                ProsesAmbilData = "PING";
                new AmbilData("http://" + IPServer + ":" + Port + "/laksanakan_ping.htm?kode=" + _kode);
            } else {
                ProsesAmbilData = "LAKSANAKAN";
                new AmbilData("http://" + IPServer + ":" + Port + "/laksanakan.htm?kode=" + _kode);
            }
        }
    }

    /**
     * Requests one page of the song list. It does nothing while a request runs, so a loading
     * dialog the caller opened stays up until that other request's reply dismisses it.
     */
    void LoadDataBase(){
        if (! SedangMengambilData) {
            ProsesAmbilData = "Ambil Daftar Lagu";

            String _tFilter = ETCari.getText().toString();
            try {
                // The search text is URL-encoded, so a ';' typed by the user becomes %3B and
                // cannot add extra filterna fields.
                _tFilter = URLEncoder.encode(_tFilter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Format is page;text;mode;ALL. For example, page 2, search "abc" and spinner position
            // 1 give "filterna=2;abc;1;ALL".
            String filterna = "filterna=" + String.valueOf(IndeksAwal) + ";" + _tFilter + ";" + String.valueOf(SpinnerMode.getSelectedItemPosition()) + ";ALL";
            new AmbilData("http://" + IPServer + ":" + Port + "/daftar_lagu.htm?" + filterna);
        }
    }

    /**
     * Shows a non-cancelable loading dialog and stores it in DialogLoading. onPostExecute dismisses
     * only the stored one, so an earlier one still showing is closed first.
     */
    void TampilkanMutarMutar(String _judul){
        if (DialogLoading != null) {
            DialogLoading.dismiss();
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.pop_up_loading, null);

        TextView tvLoading = (TextView) mView.findViewById(R.id.LblLoading);
        // For "" the text would be "......", but the length check below hides it; any caption of
        // two or more characters is shown between the dots.
        tvLoading.setText("..." + _judul + "...");
        if (_judul.length() <= 1) {
            tvLoading.setVisibility(View.GONE);
        } else {
            tvLoading.setVisibility(View.VISIBLE);
        }

        mBuilder.setView(mView);
        DialogLoading = mBuilder.create();
        DialogLoading.setCancelable(false);
        DialogLoading.show();
    }

    void LoadPlayList(String _hasil){
        // Tags are stripped and the reply split on <br>, so each entry is one saved playlist name.
        // A reply of only "<br>" leaves no entries, which hides the label below.
        DaftarPL = _hasil.replaceAll("<html>", "").replaceAll("</html>", "").split("<br>");
        AdapterDaftar = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DaftarPL);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.pop_up_load_pl, null);

        TextView tvLalit = (TextView) mView.findViewById(R.id.lblLengaLitIsina);
        if (AdapterDaftar.getCount() <= 0) {
            tvLalit.setVisibility(View.GONE);
        }

        ListView LVDaftarPlayList = (ListView) mView.findViewById(R.id.LVDaftarPlayList);
        LVDaftarPlayList.setAdapter(AdapterDaftar);
        LVDaftarPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a file clears the local playlist at once. The file name goes to
                // laksanakan_ping.htm under the LOAD PL tag, which matches no named branch, so the
                // next PING, 2 s later, refills the list.
                PLJudulna = "".split("<td>");
                PLPathna = "".split("<td>");
                AdapterPL = new ArrayAdapter<String>(MainActivity.this, R.layout.pl_adapter, PLJudulna);
                LVPlayList.setAdapter(AdapterPL);

                ProsesAmbilData = "LOAD PL";

                // The row view of simple_list_item_1 is a TextView, so its text is the chosen
                // playlist name.
                TextView tvNamaFile = (TextView) view;
                String _tFilter = tvNamaFile.getText().toString();
                try {
                    _tFilter = URLEncoder.encode(_tFilter, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                new AmbilData("http://" + IPServer + ":" + Port + "/laksanakan_ping.htm?pathna=" + _tFilter);
                DialogPlayList.dismiss();
                TampilkanMutarMutar("Load Playlist");
            }
        });

        mBuilder.setView(mView);
        DialogPlayList = mBuilder.create();
        DialogPlayList.show();
    }

    /**
     * Applies a control-state string of ';'-separated fields: play, volume, pitch, speed, repeat,
     * random. For example, "1;45;-2;110;0;1" shows pause, volume 45, pitch -2, speed 110, repeat
     * off and random on. Strings with fewer than six fields change nothing.
     */
    void Dilaksanakan(String _paramater){
        String[] _tControl = _paramater.split(";");

        if (_tControl.length > 5) {

            //PLAY/PAUSE
            if (_tControl[0].equals("1")) {
                BtnPlayPause.setImageResource(R.drawable.ic_pause);
                PlayerRun = true;
            } else {
                BtnPlayPause.setImageResource(R.drawable.ic_play_arrow);
                PlayerRun = false;
            }

            //VOLUME
            Volume = 0;
            try {
                Volume = Integer.parseInt(_tControl[1]);
            } catch (Exception e) {
            }
            if (Volume <= 0) {
                BtnVolume.setImageResource(R.drawable.ic_volume_off);
            } else {
                BtnVolume.setImageResource(R.drawable.ic_volume_up);
            }

            //TEMPO DAN PITCH
            Pitch = 0;
            Speed = 100;
            try {
                Pitch = Integer.parseInt(_tControl[2]);
                Speed = Integer.parseInt(_tControl[3]);
            } catch (Exception e) {
            }
            BtnPitch.setText("PITCH : " + String.valueOf(Pitch));
            BtnSpeed.setText("SPEED : " + String.valueOf(Speed) + " %");

            //REPEAT PLAYLIST
            if (_tControl[4].equals("1")) {
                RepeatPlayList = true;
            } else {
                RepeatPlayList = false;
            }
            if (RepeatPlayList) {
                BtnRepeat.setImageResource(R.drawable.ic_repeat_ulang);
            } else {
                BtnRepeat.setImageResource(R.drawable.ic_repeat);
            }

            //RANDOM SKOR
            if (_tControl[5].equals("1")) {
                RandomScoring = true;
            } else {
                RandomScoring = false;
            }
        }
    }

    /**
     * Binds the playlist row clicks. It is called after every playlist rebuild in onPostExecute,
     * so the handler always reads the current PLJudulna and PLPathna.
     */
    void SetPlayListKlik(){
        LVPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                BunikenKibod();

                // Blank rows and rows whose path has at most one character open nothing. The index
                // check keeps a stale position from reaching past the current arrays.
                if (i >= 0 && i < PLPathna.length && PLPathna[i].length() > 1) {
                    JudulPL = PLJudulna[i];
                    PathPL = PLPathna[i];

                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                    View mView = getLayoutInflater().inflate(R.layout.pop_up_playlist, null);

                    TextView tvJudul = (TextView) mView.findViewById(R.id.LblPopUpPlayList);
                    tvJudul.setText(JudulPL);

                    Button BtnLangsungPlay = (Button) mView.findViewById(R.id.BtnPopUpPlay);
                    BtnLangsungPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // PING4 matches no named branch in onPostExecute, so the reply is
                            // discarded and the next poll, 2 s later, shows the new state.
                            ProsesAmbilData = "PING4";

                            String _tFilter = PathPL;
                            try {
                                _tFilter = URLEncoder.encode(_tFilter, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            TampilkanMutarMutar("Play : " + JudulPL);
                            new AmbilData("http://" + IPServer + ":" + Port + "/play_vid.htm?pathna=" + _tFilter);
                            DialogPlayList.dismiss();
                        }
                    });

                    Button BtnHapusDariPlayList = (Button) mView.findViewById(R.id.BtnHapusDariPlayList);
                    BtnHapusDariPlayList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Playlist edits encode the row index in the code, e.g. removing row 3
                            // sends 100003; the server's next state reply redraws the list.
                            MelaksanakanPerintah(String.valueOf( 100000 + i), false);
                            DialogPlayList.dismiss();

                            TampilkanMutarMutar("");
                        }
                    });

                    ImageButton BtnKuteruh = (ImageButton) mView.findViewById(R.id.BtnPindahKuteruh);
                    BtnKuteruh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only rows before the last one send 300000 + i; for the last row the
                            // tap does nothing.
                            if (i < PLPathna.length - 1) {
                                MelaksanakanPerintah(String.valueOf( 300000 + i), false);
                                DialogPlayList.dismiss();

                                TampilkanMutarMutar("");
                            }
                        }
                    });
                    ImageButton BtnKudas = (ImageButton) mView.findViewById(R.id.BtnPindahKudas);
                    BtnKudas.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only rows after the first send 200000 + i on a tap, or 400000 + i on
                            // a long press below.
                            if (i > 0) {
                                MelaksanakanPerintah(String.valueOf(200000 + i), false);
                                DialogPlayList.dismiss();

                                TampilkanMutarMutar("");
                            }
                        }
                    });

                    BtnKudas.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (i > 0) {
                                MelaksanakanPerintah(String.valueOf(400000 + i), false);
                                DialogPlayList.dismiss();

                                TampilkanMutarMutar("");
                            }
                            // Returning true consumes the long press, so the plain click handler
                            // above does not also fire.
                            return true;
                        }
                    });

                    mBuilder.setView(mView);
                    DialogPlayList = mBuilder.create();
                    DialogPlayList.show();
                }
            }
        });
    }

    /**
     * Binds the song-list row clicks; called after each song-list reply, once the new adapter is
     * in place.
     */
    void SetLVLaguKlik(){
        LVDaftarLagu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                BunikenKibod();

                TextView textViewnya = (TextView) view;
                String tv = textViewnya.getText().toString();

                // Paging rows are recognized by their exact text, which the server puts into the
                // title list. Next always moves one page on; previous stops at page 0.
                if (tv.equals("→ SELANJUTNYA →")) {
                    IndeksAwal += 1;
                    TampilkanMutarMutar("load daftar lagu");
                    LoadDataBase();
                } else if (tv.equals("← SEBELUMNYA ←")) {
                    if (IndeksAwal > 0) {
                        IndeksAwal -= 1;
                        TampilkanMutarMutar("load daftar lagu");
                        LoadDataBase();
                    }
                } else {
                    // Other rows open the play/add dialog only when a path longer than one
                    // character exists at that position.
                    if (i >= 0 && i < Pathna.length && Pathna[i].length() > 1) {
                        JudulLagu = Judulna[i];
                        PathLagu = Pathna[i];

                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                        View mView = getLayoutInflater().inflate(R.layout.pop_up_pilih_lagu, null);

                        TextView tvJudul = (TextView) mView.findViewById(R.id.LblPilihLagu);
                        tvJudul.setText(JudulLagu);

                        Button BtnLangsungPlay = (Button) mView.findViewById(R.id.BtnLangsungPlay);
                        BtnLangsungPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tagged PING, so a reply containing a <table> section is applied
                                // as full control state and playlist.
                                ProsesAmbilData = "PING";

                                String _tFilter = PathLagu;
                                try {
                                    _tFilter = URLEncoder.encode(_tFilter, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                TampilkanMutarMutar("Play : " + JudulLagu);
                                new AmbilData("http://" + IPServer + ":" + Port + "/langsung_play.htm?pathna=" + _tFilter);
                                DialogPlay.dismiss();
                            }
                        });

                        Button BtnTambahKePlaylist = (Button) mView.findViewById(R.id.BtnTambahKePlayList);
                        BtnTambahKePlaylist.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ProsesAmbilData = "PING";

                                String _tFilter = PathLagu;
                                try {
                                    _tFilter = URLEncoder.encode(_tFilter, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The encoded path is the whole query string, with no key name.
                                new AmbilData("http://" + IPServer + ":" + Port + "/play_list.htm?" + _tFilter);
                                DialogPlay.dismiss();

                                TampilkanMutarMutar("");
                            }
                        });

                        mBuilder.setView(mView);
                        DialogPlay = mBuilder.create();
                        DialogPlay.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the Streaming activity; whatever its result, polling resumes 1 s later.
        if (requestCode == 1) {
            StreamingOn = false;
            handler.postDelayed(PING, 1000);
            BtnStreaming.setAnimation(animAlpha);
        } else if (requestCode == 2) {
            // Request 2 is video capture. A recording is handed over through the static
            // RekamanPreview.uriRekaman before the preview opens with request 3, which neither
            // branch handles on return.
            if (resultCode == RESULT_OK) {
                RekamanPreview.uriRekaman = data.getData();
                startActivityForResult(new Intent(this, RekamanPreview.class), 3);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Handler callbacks outlive the activity. Removing them stops further polls, retries and
        // the panel timer after destroy.
        if (handler != null) {
            handler.removeCallbacks(PING);
        }
        if (hUlihi != null) {
            hUlihi.removeCallbacks(rUlihi);
        }
        if (hMore != null) {
            hMore.removeCallbacks(rMore);
        }
    }

    /**
     * Creating an instance sends the request: the constructor marks the activity busy, cancels the
     * pending PING, remembers the URL for retries and starts the task. Like any AsyncTask, it must
     * be created on the UI thread.
     */
    class AmbilData extends AsyncTask<String, Void, String> {
        public AmbilData(String parameter) {
            SedangMengambilData = true;
            handler.removeCallbacks(PING);
            LinkTerakhir = parameter;
            this.execute(parameter);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The whole body is read line by line and joined with no line breaks, so replies are
            // structured only by their tags and ';' separators.
            String urlStr = strings[0];
            String s;
            try {
                URL url = new URL(urlStr);
                URLConnection con = url.openConnection();
                // A connect, or a wait for reply data, longer than 5 s throws
                // SocketTimeoutException and becomes the timeout sentinel.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);

                HttpURLConnection httpURLConnection = (HttpURLConnection) con;
                httpURLConnection.connect();
                InputStream is = httpURLConnection.getInputStream();
                // The reader decodes with the platform default charset.
                BufferedReader r = new BufferedReader(new InputStreamReader(is));

                s = "";
                String line;
                while ((line = r.readLine()) != null) {
                    s += line;
                }
                is.close();
            } catch (SocketTimeoutException e) {
                // These two sentinel strings are how onPostExecute tells failures from data. Any
                // other exception, including an HTTP error status thrown by getInputStream,
                // becomes the ERROR form.
                s = "!-!!TIMEOUT!!-!";
            } catch (Exception e) {
                s = "!!!ERROR!!!" + e.toString();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String _hasil) {
            // A reply that arrives after the user has left starts no retry or poll.
            if (isFinishing()) {
                return;
            }
            // Timeout: the loading dialog closes and the same URL is resent. Timeouts 1 to 10 wait
            // 1 s each; the 11th resets the count and waits 10 s. The busy flag stays set all the
            // while, so other commands are dropped.
            if (_hasil.equals("!-!!TIMEOUT!!-!")) {
                if (DialogLoading != null) {
                    DialogLoading.dismiss();
                }
                if (JumlahTimeOut < 10) {
                    JumlahTimeOut += 1;
                    hUlihi.postDelayed(rUlihi, 1000);
                } else {
                    JumlahTimeOut = 0;
                    hUlihi.postDelayed(rUlihi, 10000);
                }
            } else if (_hasil.startsWith("!!!ERROR!!!")) {
                // Other errors retry every 30 ms with the loading dialog still showing, for up to
                // 40 retries. The 41st failure closes the dialog, resets the count and waits 10 s
                // before the next try.
                if (JumlahError < 40) {
                    JumlahError += 1;
                    hUlihi.postDelayed(rUlihi, 30);
                } else {
                    if (DialogLoading != null) {
                        DialogLoading.dismiss();
                    }
                    JumlahError = 0;
                    hUlihi.postDelayed(rUlihi, 10000);
                }
            } else {
                if (DialogLoading != null) {
                    DialogLoading.dismiss();
                }

                JumlahError = 0;
                JumlahTimeOut = 0;
                // Default delay before the next poll. Song-list and command replies shorten it to
                // 1 s, untagged replies to 2 s, and PING replies keep 10 s.
                int _tPing = 10000;

                if (ProsesAmbilData.equals("Ambil Daftar Lagu")) {

                    // Expected form is titles joined by <td>, then <br>, then paths joined by
                    // <td>. For example, "<html>A<td>B<br>/a<td>/b</html>" gives titles [A, B] and
                    // paths [/a, /b]. Any other shape gives the blank list.
                    String[] isina = _hasil.replaceAll("<html>", "").replaceAll("</html>", "").split("<br>");
                    if (isina.length == 2) {
                        Judulna = isina[0].split("<td>");
                        Pathna = isina[1].split("<td>");
                    } else {
                        Judulna = "".split("<td>");
                        Pathna = "".split("<td>");
                    }
                    // Set even for an empty or malformed list, so PING starts polling instead of
                    // reloading.
                    DataBaseSudahDiLoad = true;

                    _tPing = 1000;

                    AdapterDaftarLagu = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, Judulna);
                    LVDaftarLagu.setAdapter(AdapterDaftarLagu);

                    SetLVLaguKlik();

                } else if (ProsesAmbilData.equals("PING")) {
                    // Replies of ten characters or fewer are ignored. Longer ones must split on
                    // <table> into exactly two parts, control state then playlist, or nothing is
                    // applied.
                    if (_hasil.length() > 10) {
                        String[] isiPing = _hasil.replaceAll("<html>", "").replaceAll("</html>", "").split("<table>");

                        if (isiPing.length == 2) {
                            //__________________PENGATURAN KARAOKE
                            Dilaksanakan(isiPing[0]);

                            //__________________PLAY LIST
                            String[] isina = isiPing[1].split("<br>");
                            // The playlist part uses the same titles<br>paths layout as the song
                            // list.
                            if (isina.length == 2) {
                                PLJudulna = isina[0].split("<td>");
                                PLPathna = isina[1].split("<td>");
                            } else {
                                PLJudulna = "".split("<td>");
                                PLPathna = "".split("<td>");
                            }

                            AdapterPL = new ArrayAdapter<String>(MainActivity.this, R.layout.pl_adapter, PLJudulna);
                            LVPlayList.setAdapter(AdapterPL);

                            SetPlayListKlik();
                        }
                    }
                } else if (ProsesAmbilData.equals("LAKSANAKAN")) {
                    Dilaksanakan(_hasil);

                    _tPing = 1000;
                } else if (ProsesAmbilData.equals("LOAD PLAYLIST")) {
                    LoadPlayList(_hasil);

                    _tPing = 1000;
                } else {
                    _tPing = 2000;
                }

                // Only this success path clears the busy flag and posts PING again. After a
                // failure, the retries through rUlihi keep the request chain going instead.
                SedangMengambilData = false;
                handler.postDelayed(PING, _tPing);
            }
        }
    }
}
