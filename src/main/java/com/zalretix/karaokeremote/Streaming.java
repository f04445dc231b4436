/*
 * Runs a remote-control screen that shows a picture streamed from the server and sends player
 * commands to it over HTTP. Chained AmbilGambar tasks fetch /streaming.htm over and over and draw
 * it stretched to fill the view; tapping the picture shows or hides the control bar. Each button
 * in StreamClick updates shared state on MainActivity, shows a blocking spinner and sends one code
 * to /laksanakan.htm through AmbilData. AmbilData retries failed sends through hUlihi and rUlihi
 * before it closes the spinner, and LinkTerakhir and the two counters are shared so that a retry
 * repeats the latest request.
 */
package com.zalretix.karaokeremote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class Streaming extends AppCompatActivity {
    ImageView GBR;
    Handler hGbr = new Handler();
    Handler hUlihi = new Handler();
    Bitmap Gambarna;
    String LinkTerakhir;
    /**
     * Counts resends of the current request after timeouts, and goes back to 0 on success or once
     * its limit is reached.
     */
    int JumlahTimeOut = 0;
    /**
     * Counts resends after any other failure, reset the same way.
     */
    int JumlahError = 0;

    RelativeLayout rl;
    Toast toastku;
    
    AlertDialog DialogLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rl = (RelativeLayout) findViewById(R.id.RLControl);

        GBR = (ImageView) findViewById(R.id.Gambar);
        GBR.setScaleType(ImageView.ScaleType.FIT_XY);
        GBR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rl.getVisibility() == View.VISIBLE){
                    rl.setVisibility(View.GONE);
                } else {
                    rl.setVisibility(View.VISIBLE);
                }
            }
        });
        Runnable setInVisible = new Runnable() {
            @Override
            public void run() {
                rl.setVisibility(View.GONE);
            }
        };
        // The control bar starts visible and is hidden 5000 ms after the screen opens.
        new Handler().postDelayed(setInVisible,5000);

        // Resends the latest link; AmbilData's constructor both records the link and starts the
        // request, so creating the task is all that is needed.
        rUlihi = new Runnable(){
            @Override
            public void run()
            {
                new AmbilData(LinkTerakhir);
            }
        };
        rGBR = new Runnable(){
            @Override
            public void run() {
                AmbilGambar ag = new AmbilGambar();
                ag.execute("http://" + MainActivity.IPServer + ":" + MainActivity.Port + "/streaming.htm");
            }
        };
        // Each AmbilGambar starts the next one from onPostExecute, so image fetching repeats back
        // to back whether or not the last fetch succeeded, until the screen closes.
        hGbr.post(rGBR);
    }

    /**
     * Click handler shared by every control button, matched by view id. Each branch picks the code
     * to send, which defaults to -1, and some branches first update the shared MainActivity state
     * and the button icon.
     */
    public void StreamClick(View v) {
        String _kode = "-1";
        int _id = v.getId();
        if (_id == R.id.BtnVolMin) {
            // Volume steps down by 5 and stops at 0: from 3 it goes to 0, not -2.
            if (MainActivity.Volume > 5) {
                MainActivity.Volume -= 5;
            } else {
                MainActivity.Volume = 0;
            }

            // One Toast is made on first use and reused, so quick taps replace its text instead of
            // queueing new toasts.
            if(toastku==null) {toastku= Toast.makeText(this, "", Toast.LENGTH_SHORT);}
            toastku.setText("Volume : " + String.valueOf(MainActivity.Volume) + " %");
            toastku.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
            toastku.show();

            if (MainActivity.Volume > 0)
                ((ImageButton) findViewById(R.id.BtnVolume)).setImageResource(R.drawable.ic_volume_up);
            else
                ((ImageButton) findViewById(R.id.BtnVolume)).setImageResource(R.drawable.ic_volume_off);

            _kode = String.valueOf(MainActivity.Volume);
        } else if (_id == R.id.BtnVolume) {
            // Mute toggle: any volume above 0 drops to 0, and 0 goes back to a fixed 30, with the
            // icon following.
            if (MainActivity.Volume > 0) {
                ((ImageButton) v).setImageResource(R.drawable.ic_volume_off);
                MainActivity.Volume = 0;
                _kode = "0";
            } else {
                ((ImageButton) v).setImageResource(R.drawable.ic_volume_up);
                MainActivity.Volume = 30;
                _kode = "30";
            }
        } else if (_id == R.id.BtnVolPlus) {
            // Volume steps up by 5 and stops at 100: 93 becomes 98, while 95 or more becomes 100.
            if (MainActivity.Volume < 95) {
                MainActivity.Volume += 5;
            } else {
                MainActivity.Volume = 100;
            }
            if(toastku==null) {toastku= Toast.makeText(this, "", Toast.LENGTH_SHORT);}
            toastku.setText("Volume : " + String.valueOf(MainActivity.Volume) + " %");
            toastku.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
            toastku.show();

            if (MainActivity.Volume > 0)
                ((ImageButton) findViewById(R.id.BtnVolume)).setImageResource(R.drawable.ic_volume_up);
            else
                ((ImageButton) findViewById(R.id.BtnVolume)).setImageResource(R.drawable.ic_volume_off);

            _kode = String.valueOf(MainActivity.Volume);
        } else if (_id == R.id.BtnLangsungRewind) {
            _kode = "111";
        } else if (_id == R.id.BtnRewind) {
            _kode = "132";
        } else if (_id == R.id.BtnPlayPause) {
            // Flips the local play flag and its icon; code 112 is sent either way, so the icon
            // follows only the local flag, not any reply from the server.
            if (MainActivity.PlayerRun) {
                MainActivity.PlayerRun = false;
            } else {
                MainActivity.PlayerRun = true;
            }

            if (MainActivity.PlayerRun)
                ((ImageButton) v).setImageResource(R.drawable.ic_pause);
            else
                ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow);

            _kode = "112";
        } else if (_id == R.id.BtnForward) {
      	    _kode = "131";
        } else if (_id == R.id.BtnLangsungNext) {
            _kode = "113";
        } else if (_id == R.id.BtnChannel) {
            // Cycles the mode 108, then 110, then 109, then back to 108; any other starting value
            // goes to 108, and the new mode value itself is sent as the code.
            if (MainActivity.karaokemode == 108) {
                MainActivity.karaokemode = 110;
            } else if (MainActivity.karaokemode == 110) {
                MainActivity.karaokemode = 109;
            } else {
                MainActivity.karaokemode = 108;
            }

            if (MainActivity.karaokemode == 108)
                ((ImageButton) v).setImageResource(R.drawable.ic_mic);
            else if (MainActivity.karaokemode == 109)
                ((ImageButton) v).setImageResource(R.drawable.ic_audiotrack);
            else
                ((ImageButton) v).setImageResource(R.drawable.ic_mic_off);

            _kode = String.valueOf(MainActivity.karaokemode);
        } else { //Finish
            // Any other id closes the screen; the lines below still run and send the default code
            // -1.
            finish();
      	}

        // This dialog cannot be cancelled. AmbilData's onPostExecute dismisses it, or onDestroy
        // once the screen has closed.
        TampilkanMutarMutar();
        new AmbilData("http://" + MainActivity.IPServer + ":" + MainActivity.Port + "/laksanakan.htm?kode=" + _kode);
    }

        /**
         * Builds a new non-cancellable spinner dialog from pop_up_loading with its text label
         * hidden, and stores it in DialogLoading, replacing any earlier reference.
         */
        void TampilkanMutarMutar() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.pop_up_loading, null);
        TextView loading = (TextView) mView.findViewById (R.id.LblLoading);
        loading.setVisibility(View.GONE);
        mBuilder.setView(mView);
        DialogLoading = mBuilder.create();
        DialogLoading.setCancelable(false);
        DialogLoading.show();
    }

    Runnable rUlihi;
    Runnable rGBR;

    /**
     * Drops pending posts of rGBR and rUlihi so no queued fetch or retry starts after the screen
     * is gone, and closes a spinner that is still showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(hGbr!=null){
            hGbr.removeCallbacks(rGBR);
        }
        if(hUlihi!=null){
            hUlihi.removeCallbacks(rUlihi);
        }
        if(DialogLoading!=null){
            DialogLoading.dismiss();
        }
    }


    /**
     * Sends one GET and reads the body as text; the constructor starts the task at once and saves
     * the URL for retries.
     */
    class AmbilData extends AsyncTask<String, Void, String> {
        public AmbilData(String parameter) {
            LinkTerakhir = parameter;
            this.execute(parameter);
        }

        @Override
        protected String doInBackground(String... params) {
            String urlStr = params[0];
            String s = "";
            try {
                URL url = new URL(urlStr);
                URLConnection con = url.openConnection();
                con.setConnectTimeout(5000);  //set the connection timeout to 5 seconds
                con.setReadTimeout(5000);
                HttpURLConnection httpURLConnection = (HttpURLConnection) con;
                httpURLConnection.connect();  //this will raise SocketTimeoutException if timeout
                InputStream is = httpURLConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String l = null;
                // Lines are joined with no separator, so a two-line reply "a" and "b" comes back
                // as "ab".
                while ((l = r.readLine()) != null) {
                    s = s + l;
                }
                is.close();
            } catch (SocketTimeoutException e) {
                // A connect or read wait past 5000 ms gives the timeout marker; any other failure
                // gives the error marker followed by the exception text, and onPostExecute tells
                // the two apart by these prefixes.
                s = "!-!!TIMEOUT!!-!";
            } catch (Exception e) {
                s = "!!!ERROR!!!" + e.toString();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String _hasil) {
            if (_hasil.equals("!-!!TIMEOUT!!-!")) {
                if(JumlahTimeOut < 2){
      			    JumlahTimeOut++;
                    hUlihi.postDelayed(rUlihi, 1000);
                } else {
                    JumlahTimeOut = 0;
                    DialogLoading.dismiss();
                }
            } else if (_hasil.startsWith("!!!ERROR!!!")) {
                if(JumlahError < 40){
                    JumlahError++;
                    hUlihi.postDelayed(rUlihi, 100);
                } else {
                    JumlahError = 0;
                    DialogLoading.dismiss();
                }
            } else {
                JumlahError = 0;
                JumlahTimeOut = 0;
                DialogLoading.dismiss();
            }
        }
    }

    /**
     * Fetches one frame: the body is decoded into Gambarna on the background thread and shown on
     * the UI thread.
     */
    class AmbilGambar extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String urlStr = params[0];
            String s = "";
            try {
                URL url = new URL(urlStr);
                URLConnection con = url.openConnection();
                con.setConnectTimeout(5000);  //set the connection timeout to 5 seconds
                con.setReadTimeout(5000);
                HttpURLConnection httpURLConnection = (HttpURLConnection) con;
                httpURLConnection.connect();  //this will raise SocketTimeoutException if timeout
                InputStream is = httpURLConnection.getInputStream();
                //Get Bitmap
                Gambarna = BitmapFactory.decodeStream(is);
                is.close();
                // OK is set even when decodeStream returns null for a body that is not an image,
                // and the view is then set to that null bitmap.
                s = "OK";
            } catch (SocketTimeoutException e) {
                s = "!-!!TIMEOUT!!-!";
            } catch (Exception e) {
                s = "!!!ERROR!!!" + e.toString();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String _hasil) {
            if (_hasil.equals("OK")) {
                GBR.setImageBitmap(Gambarna);
            }
            // The chain stops once the activity is finishing; onDestroy's removeCallbacks reaches
            // only the first fetch, which was posted through hGbr.
            if (!isFinishing()) {
                AmbilGambar ag = new AmbilGambar();
                ag.execute("http://" + MainActivity.IPServer + ":" + MainActivity.Port + "/streaming.htm");
            }
        }
    }

}
