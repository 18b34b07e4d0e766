/*
 * Shows a list of records parsed from the JSON array string passed in the "resultadoExp" extra,
 * and opens VistaProcuracion for the row the user taps. onCreate parses the string, builds an
 * AdapterListaExp over the array and then installs the click listener. If parsing fails, a toast
 * is shown and the screen closes before any listener is set. The tapped row's item is passed on as
 * text in the "js" extra.
 */
package com.example.nbellosi.procuracion.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Adapters.AdapterListaExp;
import com.example.nbellosi.procuracion.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ListaExpedientes extends AppCompatActivity
{
    ListView listaResultadosExpedientes;
    String miListado;
    AdapterListaExp adapList;
    RelativeLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_expedientes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Búsqueda");

        Intent intent = getIntent();
        miListado = intent.getStringExtra("resultadoExp");

        JSONArray jsonCadena = null;

        try
        {
            jsonCadena = new JSONArray(miListado);
            listaResultadosExpedientes = (ListView) findViewById(R.id.resultadoListaExp);
            adapList = new AdapterListaExp(this,jsonCadena);
            listaResultadosExpedientes.setAdapter(adapList);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            errorAlert();
            // The return keeps the click listener from being attached to a list view that was
            // never set up, since the exception can come before the view lookup.
            finish();
            return;
        }
        listaResultadosExpedientes.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item for the tapped position is converted with String.valueOf, so
                // the next screen receives its text form.
                abroCarpeta(String.valueOf((listaResultadosExpedientes.getAdapter()).getItem(position)));
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up closes this screen instead of relaunching a parent, which returns the user to
                // whichever screen started it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void abroCarpeta(String miJs)
    {
        Intent intent = new Intent(this, VistaProcuracion.class);
        intent.putExtra("js",miJs);
        startActivity(intent);
    }

    public void errorAlert()
    {
        Toast.makeText(this,"No posee procuración.", Toast.LENGTH_LONG).show();
    }
}
