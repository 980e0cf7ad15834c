/*
 * Waits for an NFC tag to be touched, asks the server which customer owns it, and on a match saves
 * that customer to the JEP_E preferences and opens InsertPinActivity. Foreground dispatch is
 * switched on in onResume and off in onPause, and it sends each tag found while the screen is in
 * front back to this same instance. onNewIntent stores the tag id as hex in the field tag and
 * starts HttpGetTask. The task's background step reads that field to build the GETTAG request, and
 * its onPostExecute parses the JSON answer on the main thread.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GettagActivity extends Activity {

    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    TextView text1;
    /**
     * Upper-case hex of the latest tag id. onNewIntent writes it on the main thread, and
     * HttpGetTask reads it when its background step runs.
     */
    String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gettag);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        text1 = (TextView) findViewById(R.id.gettag_text1);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag arrive through onNewIntent of the
        // running screen instead of starting a new copy. FLAG_MUTABLE lets the system add the tag
        // extras, such as EXTRA_ID, to the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GettagActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With null filters and tech lists, every tag discovered while the screen is resumed comes
        // here. Android requires the matching disable before onPause returns.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        StringBuilder hex = new StringBuilder();
        for (byte b : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)) {
            // %02X writes each byte as two upper-case digits of its unsigned value, keeping
            // leading zeros, so 0x04 gives "04" and 0xA1 (negative as a Java byte) gives "A1".
            hex.append(String.format("%02X", b));
        }
        tag = hex.toString();

        Log.w("JUST", tag);

        new HttpGetTask().execute();
    }

    private class HttpGetTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... param) {

            StringBuilder data = new StringBuilder();

            try {

                // The base address comes from the SERVER setting, with a fixed default when it is
                // unset; the id is lower-cased, so "04A1B2" is sent as "04a1b2".
                String URL = getSharedPreferences("JEP_E", MODE_PRIVATE).getString("SERVER", "http://203.0.113.10") + "/Jep/app.php?tag=" + tag.toLowerCase() + "&cmd=GETTAG";

                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(
                        URL).openConnection();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return data.toString();

        }

        @Override
        protected void onPostExecute(String result) {

            Log.w("JUST", result);

            try {
                // An empty or non-JSON result throws here and is only logged below, so nothing is
                // stored and the screen stays as it is.
                JSONObject jsonObj = new JSONObject(result);

                // isNull is true both for a missing key and for the "tag":null answer to an
                // unknown id. The screen then keeps waiting for another tag.
                if (jsonObj.isNull("tag")) {
                    text1.setText("Tag non riconosciuto");
                } else {
                    SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // If any of these five keys is missing, getString throws before commit, so
                    // none of them is saved and the next screen is not opened.
                    editor.putString("TAG", jsonObj.getString("tag"));
                    editor.putString("NOME", jsonObj.getString("nome"));
                    editor.putString("COGNOME", jsonObj.getString("cognome"));
                    editor.putString("SALDO", jsonObj.getString("saldo"));
                    editor.putString("PIN", jsonObj.getString("pin"));
                    // commit writes synchronously, so the values are on disk before
                    // InsertPinActivity starts.
                    editor.commit();

                    Intent intent = new Intent(getApplicationContext(), InsertPinActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
