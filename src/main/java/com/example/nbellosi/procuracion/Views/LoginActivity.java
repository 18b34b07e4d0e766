/*
 * Login screen that shows the app's version code and checks the user name and password through
 * Usuario.ValidaUsuario when the button is tapped. The click handler disables the button and
 * checks that both fields are non-blank. It then either calls logg() or restores the button and
 * shows a message. logg() reads the returned JSON and restores the button; on failure it clears
 * both fields and shows the error, and on success it starts MainActivity. The fields sendUsuario
 * and sendPass carry the raw input from the click handler to logg(), so logg() must run only after
 * they are set.
 */
package com.example.nbellosi.procuracion.Views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Models.Usuario;
import com.example.nbellosi.procuracion.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    public Button click;
    private EditText usuario;
    private EditText password;
    String sendUsuario;
    String sendPass;
    public TextView data;
    String error;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        int versionCode = 0;

        try {
            // If the package lookup fails, versionCode stays 0 and the label reads "V 0".
            versionCode = getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionname = (TextView) findViewById(R.id.version);
        versionname.setText("V " + String.valueOf(versionCode));
        usuario = (EditText) findViewById(R.id.usuario);
        password = (EditText) findViewById(R.id.password);

        click = (Button) findViewById(R.id.button);

        data = (TextView) findViewById(R.id.salida);

        click.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // The button is disabled before checking so repeated taps don't start another
                // login. The empty-field branch and logg() re-enable it once the check ends.
                click.setEnabled(false);
                click.setText("Ingresando..");
                click.setBackground(getResources().getDrawable( R.drawable.disabled_btn ) );
                data.setText("");

                sendUsuario = usuario.getText().toString();
                sendPass = password.getText().toString();

                // The check uses the trimmed values that logg() sends, so a field of only spaces
                // counts as empty.
                if(!sendUsuario.trim().isEmpty() && !sendPass.trim().isEmpty() )
                {
                    logg();
                }
                else
                {
                    click.setEnabled(true);
                    click.setBackground(getResources().getDrawable( R.drawable.ripple ) );
                    click.setText("Ingresar");
                    data.setText("Debe completar todos los campos");
                    Toast.makeText(LoginActivity.this, "Debe completar todos los campos", Toast.LENGTH_SHORT).show();
                }

                // The keyboard is hidden after either branch, whether the check went ahead or was
                // refused for empty fields.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

    }

    public void logg()
    {
        int fallo = 0;
        // ValidaUsuario is called directly and its result is used at once, so logg() returns only
        // after the check has finished.
        JSONObject valida = Usuario.ValidaUsuario(sendUsuario.trim(),sendPass.trim(), this);
        try {

            // A reply with a "Mensaje" key counts as a failure, and that text is shown. An empty
            // object also counts as a failure, but it has no "Mensaje", so get() throws and the
            // catch sets the generic text instead.
            if(valida.has("Mensaje") || valida.length() == 0)
            {
                fallo = 1;
                error = valida.get("Mensaje").toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            fallo = 1;
            error = "Ha ocurrido un error";
        }

        // The button is restored on both outcomes, before the result is shown.
        click.setText("Ingresar");
        click.setBackground(getResources().getDrawable( R.drawable.ripple ) );
        click.setEnabled(true);
        if (fallo == 1)
        {
            // Both fields are cleared on failure, so the next attempt starts from empty input.
            usuario.setText("");
            password.setText("");
            data.setText(error);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // This activity is not finished, so Back from MainActivity returns to the login form.
            inicioBuscador();
        }
    }

    public void inicioBuscador()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
