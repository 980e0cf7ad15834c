/*
 * Splash screen that records this device and decides whether it may take payments. onCreate stores
 * the device ID as DEVICEID in the shared "JEP_E" preferences, starts a GETSERVIZIO request for
 * that ID and posts a message for three seconds later. The reply sets the field serv and the
 * SERVIZIO preference. When the delayed message arrives, mHandler opens PagamentoActivity if a
 * service code is present and NoAuthActivity otherwise. Both the reply handling and the delayed
 * message run on the main thread, so serv needs no locking, but the decision uses whatever serv
 * holds at the three-second mark.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Fires once, SPLASH_DELAY after onCreate. It finishes this activity after starting either
     * screen, so Back does not return to the splash.
     */
    private final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {


            super.handleMessage(msg);

            if (!isFinishing()) {

                // In Android's org.json, getString returns a JSON null value as the four-letter
                // text "null". The check below therefore treats that text the same as a missing
                // answer.
                Log.w("JUST", String.valueOf(serv));

                // no answer yet from the server counts as not enabled
                if (serv == null || serv.equals("null")) {
                    Log.w("JUST", "Non abilitato");
                    Intent intent = new Intent(getApplicationContext(), NoAuthActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Log.w("JUST", "Abilitato");
                    Intent intent = new Intent(getApplicationContext(), PagamentoActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        }
    };

    /**
     * Fixed splash duration in milliseconds. It is also all the time the GETSERVIZIO reply gets: a
     * reply that arrives later still leaves the device routed to NoAuthActivity.
     */
    private static final long SPLASH_DELAY = 3000;

    /**
     * androidID is set in onCreate before the task starts and is read by the task's background
     * step. serv stays null until onPostExecute stores the server's answer.
     */
    String androidID, serv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        TextView idText = (TextView) findViewById(R.id.main_idText);

        androidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        idText.setText(androidID);

        Log.w("JUST", androidID);

        SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Saved so that NoAuthActivity can display the ID when the device is not enabled.
        editor.putString("DEVICEID", androidID);
        editor.commit();

        // The request and the timer start together; the timer does not wait for the reply.
        new HttpGetTask().execute();

        mHandler.sendEmptyMessageDelayed(0, SPLASH_DELAY);
    }

    private class HttpGetTask extends AsyncTask<Void, Void, String> {

        private String URL;

        /**
         * Asks the server for the service code tied to this device's lower-cased ID. It uses the
         * SERVER preference, or a built-in base address when none is stored, and any failure
         * yields the empty string.
         */
        @Override
        protected String doInBackground(Void... param) {

            String data = "";


            try {


                URL = getSharedPreferences("JEP_E", MODE_PRIVATE).getString("SERVER", "http://203.0.113.10") + "/Jep/app.php?id=" + androidID.toLowerCase() + "&cmd=GETSERVIZIO";

                Log.w("JUST", URL);

                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(
                        URL).openConnection();

                InputStream in = new BufferedInputStream(
                        httpURLConnection.getInputStream());
                data = readStream(in);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;

        }

        /**
         * An empty or malformed reply, or one without servizio, leaves servizio null. putString
         * with null then removes the SERVIZIO key instead of storing a value, and a null serv
         * sends the device to NoAuthActivity.
         */
        @Override
        protected void onPostExecute(String result) {

            String servizio;

            JSONObject jsonObj = new JSONObject();
            Log.w("JUST", result);
            try {
                jsonObj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                servizio = jsonObj.getString("servizio");
            } catch (JSONException e) {
                servizio = null;
                e.printStackTrace();
            }

            SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("SERVIZIO", servizio);
            editor.commit();
            serv = servizio;


        }

        /**
         * Joins the lines of the body without line breaks. A read error returns the text gathered
         * so far, and closing the reader also closes the stream passed in.
         */
        private String readStream(InputStream in) {

            BufferedReader reader = null;
            StringBuffer data = new StringBuffer("");
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return data.toString();
        }
    }



}
