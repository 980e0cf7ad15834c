/*
 * Payment entry screen: the operator types an amount and a description, and the button stores them
 * as IMPORTO and DESCRIZIONE in the shared "JEP_E" preferences before handing over to
 * GettagActivity. Neither value is checked here. InsertPinActivity later parses IMPORTO as a
 * number and sends DESCRIZIONE as the operation text.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class PagamentoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pagamento);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final EditText importo = (EditText)findViewById(R.id.pagamento_importo);
        final EditText descrizione = (EditText)findViewById(R.id.pagamento_descrizione);
        Button okButton = (Button) findViewById(R.id.pagamento_okButton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String simporto = importo.getText().toString();

                SharedPreferences settings = getSharedPreferences("JEP_E", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Stored exactly as typed, so it must be a plain number such as 12.50, because
                // InsertPinActivity reads it with Float.parseFloat.
                editor.putString("IMPORTO", simporto);
                editor.putString("DESCRIZIONE", descrizione.getText().toString());

                // commit writes both entries before the next screen starts, so later screens read
                // this amount rather than a previous one.
                editor.commit();


                Intent intent = new Intent(getApplicationContext(), GettagActivity.class);
                startActivity(intent);
                // Finishing here keeps this screen off the back stack. InsertPinActivity and
                // EndActivity each start a fresh PagamentoActivity when they return to it.
                finish();


            }
        });
    }
}
