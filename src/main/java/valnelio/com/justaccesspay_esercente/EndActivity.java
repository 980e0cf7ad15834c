/*
 * Shows the outcome of a charge: the server's reply text and the new balance, which
 * InsertPinActivity saved under RISP and SALDO in the shared "JEP_E" preferences. It reads those
 * values once in onCreate and then waits for the operator. The OK button is the only way forward,
 * and it replaces this screen with PagamentoActivity to start the next payment.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class EndActivity extends Activity {

    String dapagare, tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView below, or the window rejects
        // it. The fullscreen and keep-screen-on flags keep the terminal display lit while the
        // result is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_end);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView text1 = (TextView) findViewById(R.id.end_text1);
        TextView text2 = (TextView) findViewById(R.id.end_text2);

        Button okButton = (Button) findViewById(R.id.end_okButton);

        SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
        // Both reads fall back to the empty string when the key is absent. That happens after an
        // unreadable reply, because InsertPinActivity then passes null to putString, which removes
        // the key.
        String risp = settings.getString("RISP", "");
        String saldo = settings.getString("SALDO", "");

        text1.setText(risp);
        // With SALDO "7.50" this reads "Saldo attuale: 7.50 euro"; with no stored balance the
        // number is simply left blank.
        text2.setText("Saldo attuale: " + saldo + " euro");

        okButton.setOnClickListener(new View.OnClickListener() {
            Intent intent;

            @Override
            public void onClick(View v) {

                intent = new Intent(getApplicationContext(), PagamentoActivity.class);
                // Starting the payment screen and then finishing this one keeps the result out of
                // the back stack, so Back from the new payment screen does not land on an old
                // receipt.
                startActivity(intent);
                finish();

            }
        });

    }

    private class HttpGetTask extends AsyncTask<Void, Void, String> {

        private String URL;

        @Override
        protected String doInBackground(Void... param) {

            String data = "";

            try {


                URL = "http://203.0.113.10/Jep/app.php?tag=" + tag.toLowerCase() + "&cmd=ADDIMPORTO&pin=" + dapagare;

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

        @Override
        protected void onPostExecute(String result) {

            Log.w("JUST", result);

        }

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
