package com.example.nbellosi.procuracion.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Adapters.AdapterListMov;
import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.R;

public class Movimientos extends AppCompatActivity
{
    Button verTodos;
    ListView listaUltMov;
    ExpedienteLegal miExp;
    AdapterListMov adapList;
    TextView titulo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movimientos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        miExp = (ExpedienteLegal) getIntent().getSerializableExtra("exped");
        setTitle(miExp.cl_nombre_completo);
        /**** Carga del listado de movimientos si aún no está cargado ****/
        if(miExp.movimientos == null || miExp.movimientos.size() == 0)
        {
            int accion = 1;
            miExp.BusquedaMov(accion,this);
        }

        if(miExp.movimientos.size() > 0)
        {
            listaUltMov = (ListView)findViewById(R.id.listadoUltMovimientos);
            adapList = new AdapterListMov(this,miExp.movimientos);
            listaUltMov.setAdapter(adapList);
        }
        else
        {
            errorAlert("No puede acceder a esta sección.");
            // finish() only marks the screen to close; the rest of onCreate still runs and sets up
            // the button.
            finish();
        }

        verTodos = (Button) findViewById(R.id.verUltMov);
        verTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RefreshList();
            }
        });
    }


    public void RefreshList()
    {
        // The adapter is rebuilt after the call, so the view shows whatever BusquedaMov left in
        // miExp.movimientos.
        miExp.BusquedaMov(0,this);
        listaUltMov = (ListView)findViewById(R.id.listadoUltMovimientos);
        adapList = new AdapterListMov(this,miExp.movimientos);
        listaUltMov.setAdapter(adapList);

        // The button is hidden after one use, since the full list is already shown.
        verTodos.setVisibility(View.GONE);
        titulo = (TextView)findViewById(R.id.titulo);
        titulo.setText("Todos los movimientos");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu item, not only Up, sets RESULT_FIRST_USER and closes the screen.
        Intent intent = new Intent();
        setResult(RESULT_FIRST_USER, intent);
        finish();

        return super.onOptionsItemSelected(item);
    }

    public void errorAlert(String msj)
    {
        Toast.makeText(this,msj, Toast.LENGTH_LONG).show();
    }
}
