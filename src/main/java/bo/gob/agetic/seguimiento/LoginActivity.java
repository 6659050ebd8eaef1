/*
 * Signs the user in: the button sends the typed user and password to Servicio and stays disabled
 * until Servicio answers. The answer comes as an ACTION_FIN local broadcast whose MESSAGE extra is
 * a RespuestaEnum ordinal. The receiver is registered only while the screen is resumed, so an
 * answer broadcast while it is paused reaches nothing here and the button stays disabled. On
 * success the main screen opens and this one finishes; on a failure an alert shows the matching
 * message.
 */
package bo.gob.agetic.seguimiento;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.Servicio;

/**
 * Pantalla de ingreso: autentica al usuario contra el servidor y abre la pantalla principal.
 */
public class LoginActivity extends AppCompatActivity {
    EditText usuario;
    EditText clave;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usuario = (EditText) findViewById(R.id.usuario);
        clave = (EditText) findViewById(R.id.clave);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another authentication while one
                // runs; the receiver enables it again on any answer.
                btnLogin.setEnabled(false);
                Servicio.startActionAuthenticate(LoginActivity.this, usuario.getText().toString(), clave.getText().toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Servicio.ACTION_FIN);
        // Paired with the unregistration in onPause, so answers are only handled while the screen
        // is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    private void showAlert(String text) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.section_alert);
        ((TextView) dialog.findViewById(R.id.description)).setText(getResources().getString(R.string.dialog_alert_title));
        ((TextView) dialog.findViewById(R.id.message)).setText(Html.fromHtml(text));
        dialog.findViewById(R.id.btn_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is used as an index into RespuestaEnum.values(), so it must be one of its
            // ordinals.
            RespuestaEnum re = RespuestaEnum.values()[intent.getIntExtra(Servicio.MESSAGE, -1)];
            btnLogin.setEnabled(true);
            switch (re) {
                case authenticado:
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finished so Back from the main screen does not return to the login form.
                    finish();
                    break;
                case authenticationError:
                    showAlert(getResources().getString(R.string.error_autenticacion));
                    break;
                case connectionError:
                    showAlert(getResources().getString(R.string.error_conexion));
                    break;
                // Other answers only re-enable the button.
                default:
                    break;
            }
        }
    };
}
