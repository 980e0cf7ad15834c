/*
 * Checks whether the customer's stored balance covers the amount from the payment screen and, if
 * it does, collects a PIN and sends an ADDSPESA charge request. Customer data, amount, description
 * and service code all arrive through the shared "JEP_E" preferences written by earlier screens.
 * onCreate fills dapagare, operazione, tag and sservizio, and the button copies the PIN into spin
 * before starting HttpGetTask, which builds its query from those fields. The reply's saldo and
 * risp are written back to the preferences, and mHandler then opens EndActivity to display them.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertPinActivity extends Activity {

    /**
     * Filled on the main thread by onCreate and the button handler, then read by HttpGetTask on
     * its worker thread. dapagare doubles as the flag for whether a charge may be sent.
     */
    String dapagare, operazione, tag, sservizio,spin;

    /**
     * Receives the single delayed message posted after the reply is stored and moves on to
     * EndActivity. The isFinishing check stops a new screen from opening if this one is already
     * closing.
     */
    private final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {


            super.handleMessage(msg);

            if (!isFinishing()) {

                Intent intent = new Intent(getApplicationContext(), EndActivity.class);
                startActivity(intent);
                finish();

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_insert_pin);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView text1 = (TextView) findViewById(R.id.insertPin_text1);
        TextView text2 = (TextView) findViewById(R.id.insertPin_text2);
        TextView text3 = (TextView) findViewById(R.id.insertPin_text3);
        final EditText pin1 = (EditText) findViewById(R.id.insertPin_pin1);

        Button okButton = (Button) findViewById(R.id.insertPin_okButton);

        SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
        String stag = settings.getString("TAG", "");
        String nome = settings.getString("NOME", "");
        String cognome = settings.getString("COGNOME", "");
        String saldo = settings.getString("SALDO", "");
        String pin = settings.getString("PIN", "");
        String importo = settings.getString("IMPORTO", "");
        String descrizione = settings.getString("DESCRIZIONE", "");
        String servizio = settings.getString("SERVIZIO", "");

        // Both stored strings must be plain numbers here, such as "12.50": parseFloat throws on an
        // empty or non-numeric value, including "12,50".
        float nimporto = Float.parseFloat(importo);
        float nsaldo = Float.parseFloat(saldo);

        // Example: an amount of 12.50 against a balance of 10.00 takes this branch, hides the PIN
        // entry and leaves dapagare empty. The same amount against 20.00 falls to the else branch
        // and shows the charge prompt.
        if (nimporto > nsaldo) {
            text1.setText("Saldo insufficiente");
            text2.setVisibility(View.INVISIBLE);
            text3.setVisibility(View.INVISIBLE);
            pin1.setVisibility(View.INVISIBLE);
            dapagare = "";

        } else {
            text1.setText("Ciao " + nome + " " + cognome);
            text2.setText("Addebito di " + importo + " euro");
            pin1.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);
            text3.setVisibility(View.VISIBLE);
            dapagare = importo;
            operazione = descrizione;
            tag = stag;
            sservizio = servizio;
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            Intent intent;

            @Override
            public void onClick(View v) {

                // dapagare is empty only on the insufficient-balance path. So the same button
                // either submits the charge or, with nothing to pay, goes back to the amount
                // screen.
                if (dapagare.length() > 0) {
                    // Disabling the button before the request starts stops a second tap from
                    // sending a second ADDSPESA charge while the first is still running.
                    v.setEnabled(false);
                    spin = pin1.getText().toString();

                    new HttpGetTask().execute();
                }  else {

                    intent = new Intent(getApplicationContext(), PagamentoActivity.class);
                    finish();
                    startActivity(intent);

                }

            }
        });

    }

    private class HttpGetTask extends AsyncTask<Void, Void, String> {

        private String URL;

        /**
         * Runs off the main thread and returns the raw reply body, or the empty string if the URL
         * cannot be built or the connection or read fails. tag and operazione are not null here,
         * because the button starts this task only after the sufficient-balance branch has set
         * them.
         */
        @Override
        protected String doInBackground(Void... param) {

            String data = "";


            try {


                // user-entered values are encoded so they cannot alter the query
                URL = getSharedPreferences("JEP_E", MODE_PRIVATE).getString("SERVER", "http://203.0.113.10") + "/Jep/app.php?tag=" + tag.toLowerCase() + "&cmd=ADDSPESA&pin=" + URLEncoder.encode(spin, "UTF-8") + "&importo=" + dapagare + "&servizio=" + sservizio + "&operazione=" + URLEncoder.encode(operazione, "UTF-8");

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
         * Runs back on the main thread; each field is read in its own try, so one missing key does
         * not skip the others. An empty or non-JSON result leaves jsonObj as an empty object and
         * saldo and risp as null. putString with null removes those keys, so EndActivity then
         * shows empty text.
         */
        @Override
        protected void onPostExecute(String result) {

            String saldo = null, risp = null;

            JSONObject jsonObj = new JSONObject();
            Log.w("JUST", result);
            try {
                jsonObj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObj.getString("tag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                saldo = jsonObj.getString("saldo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                risp = jsonObj.getString("risp");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("SALDO", saldo);
            editor.putString("RISP", risp);
            editor.commit();

            // Navigation goes through mHandler after 300 ms rather than directly. Because commit
            // above has already returned, EndActivity reads the new values.
            mHandler.sendEmptyMessageDelayed(0, 300);

        }

        /**
         * Concatenates the lines of the body with the line breaks dropped, so a multi-line JSON
         * reply still parses as one string. If reading fails partway, it returns whatever text was
         * read so far. Closing the reader also closes the connection stream passed in.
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
