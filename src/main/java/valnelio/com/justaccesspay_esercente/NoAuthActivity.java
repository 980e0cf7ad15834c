/*
 * Shown when the server gave no service code for this device. It displays the device ID that
 * MainActivity stored as DEVICEID, so the ID can be read off the screen, and its button closes the
 * screen.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class NoAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_no_auth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView txt1 = (TextView)findViewById(R.id.noauth_txt1);
        Button okButton = (Button)findViewById(R.id.noauth_okButton);


        SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);

        // Empty if MainActivity has not stored an ID.
        String deviceid = settings.getString("DEVICEID","");


        txt1.setText(deviceid);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // MainActivity finished itself before opening this screen, so closing it does not
                // return to the splash.
                finish();

            }
        });

    }
}
