/*
 * Search screen shown after login. It first sends the installed version code to the server and
 * stops there if the server refuses it. Otherwise it stores the free events, fills the entity
 * spinner from the saved session and wires the two search buttons. Both searches hand their
 * JSONArray to mostrarResultado, which either shows the server's message or opens the folder list.
 */
package com.example.nbellosi.procuracion.Views;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Models.Dependencia;
import com.example.nbellosi.procuracion.Models.EventosLibres;
import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Models.Usuario;
import com.example.nbellosi.procuracion.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buscador de carpetas: por texto o por una de las entidades del usuario. Un resultado abre
 * ListaExpedientes con el arreglo JSON en el extra "resultadoExp".
 */
public class MainActivity extends AppCompatActivity
{
    EditText busqueda;
    Spinner entidades;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Buscador");

        // If the package lookup fails, the version stays 0 and is still sent for validation.
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject valida = Usuario.ValidaVersion(String.valueOf(version));
        // Any TipoMensaje other than "M" shows the message and returns before the buttons get
        // listeners, so searching does nothing on this screen afterwards.
        if (!valida.optString("TipoMensaje").equals("M")) {
            Toast.makeText(this, valida.optString("Mensaje"), Toast.LENGTH_LONG).show();
            return;
        }
        // Stores the free-event list in the "eventosLibres" preferences under "eventos"; with the
        // server down that value is "[]".
        EventosLibres.BusquedaEventoLibre(this);

        // Reads the entity list that login saved; "[]" is the fallback when the session holds
        // none.
        String liEntResponsable = getSharedPreferences("usuarioActivo", MODE_PRIVATE).getString("liEntResponsable", "[]");
        entidades = (Spinner) findViewById(R.id.entidades);
        entidades.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                Dependencia.ConvertArLi(null, liEntResponsable)));
        busqueda = (EditText) findViewById(R.id.busqueda);

        findViewById(R.id.buscar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trims the text so surrounding spaces don't reach the search request.
                mostrarResultado(ExpedienteLegal.BusquedaExpediente(busqueda.getText().toString().trim()));
            }
        });
        findViewById(R.id.buscarEntidad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dependencia entidad = (Dependencia) entidades.getSelectedItem();
                // getSelectedItem is null when the spinner is empty, and then no search runs.
                if (entidad != null) {
                    mostrarResultado(ExpedienteLegal.BusquedaExpEntidad(entidad.iUdId, MainActivity.this));
                }
            }
        });
    }

    public void mostrarResultado(JSONArray resultado)
    {
        // A first object carrying "Mensaje" is taken as the server's answer rather than data, as
        // with "No se encontraron carpetas." for a search with no match. An empty array has no
        // first object, so it goes on to the list screen.
        JSONObject primero = resultado.optJSONObject(0);
        if (primero != null && primero.has("Mensaje")) {
            Toast.makeText(this, primero.optString("Mensaje"), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, ListaExpedientes.class);
            // The array travels as its JSON text, so ListaExpedientes has to parse it back.
            intent.putExtra("resultadoExp", resultado.toString());
            startActivity(intent);
        }
    }
}
