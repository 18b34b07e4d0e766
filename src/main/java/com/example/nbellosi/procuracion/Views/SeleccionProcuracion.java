/*
 * Lets the user pick pending movements of an ExpedienteLegal and pass them on to CargaProcuracion.
 * onCreate uses entidadAprocurar to choose the initial or the parallel entity's future list, drops
 * some events from it and shows it as a multiple-choice list. The "siguiente" click runs
 * armarSeleccion, which gathers the checked rows and checks them one by one in validarEvento; any
 * failure empties selectedItems, which stops the flow. A validation reply of type "P" is recorded
 * in generarParalela and leads to a confirmation dialog that can move that item to the parallel
 * entity. The "add_event" button fetches extra events on a worker thread and shows a fragment,
 * whose choice comes back through onSelectedData.
 */
package com.example.nbellosi.procuracion.Views;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Adapters.Fragment_AgregarEventoLibre;
import com.example.nbellosi.procuracion.Models.ConnectApi;
import com.example.nbellosi.procuracion.Models.Documento;
import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.Models.selectedEvent;
import com.example.nbellosi.procuracion.R;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeleccionProcuracion extends AppCompatActivity implements selectedEvent
{
    public AlertDialog.Builder alertaParalela;
    // Listview Items
    ListView listview;
    // ArrayAdapter
    ArrayAdapter<MovProcuracion> adapter = null;
    // Botón que captura las opciones seleccionadas
    Button siguiente;
    Button agregarEvento;
    ExpedienteLegal miExp;
    /**
     * Read from the "usuarioActivo" preferences in onCreate, with 0 when absent, and stamped on
     * each selected item.
     */
    int us_id;
    /**
     * Entity id of the list being shown; onSelectedData gives it to each added event.
     */
    int udID;
    /**
     * Holds the message ("m") and position ("i") of the item whose validation asked for a
     * parallel. armarSeleccion resets it on each click, and a non-empty object sends the click to
     * the dialog.
     */
    JSONObject generarParalela = new JSONObject();

    // Items que contendran el listado de Movimientos cargados.
    ArrayList<MovProcuracion> listadoMovProcuraciones = new ArrayList<>();
    // Items en donde se guardaran los Movimientos Seleccionados
    ArrayList<MovProcuracion> selectedItems = new ArrayList<>();
    public ArrayList<MovProcuracion> listadoEventosLibres = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_procuracion);
        alertaParalela = new AlertDialog.Builder(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        miExp = (ExpedienteLegal) getIntent().getSerializableExtra("exped");
        SharedPreferences prefs = getSharedPreferences("usuarioActivo", MODE_PRIVATE);
        us_id = prefs.getInt("iUsId",0);
        setTitle(miExp.cl_nombre_completo);

        if(miExp.entidadAprocurar == 0)
        {
            // The list is assigned by reference, so the removals and additions below change
            // miExp's own Futura list, which travels with the record to CargaProcuracion.
            listadoMovProcuraciones = miExp.P_Inicial.Futura;
            udID = miExp.P_Inicial.idEntidad;
        }
        else
        {
            listadoMovProcuraciones = miExp.P_Paralela.Futura;
            udID = miExp.P_Paralela.idEntidad;
        }

        //Quito los eventos LIBRES de la lista
        int cant = listadoMovProcuraciones.size() - 1;

        // Walking from the end means remove(i) only shifts items already visited. With ids [167,
        // 167], a forward loop would remove index 0 and then stop at index 1, skipping the second
        // item.
        for(int i = cant ; i >= 0 ; i--)
        {
            if(listadoMovProcuraciones.get(i).iEvtId == 167 || listadoMovProcuraciones.get(i).iEvtId == 0)
            {
                listadoMovProcuraciones.remove(i);
            }
        }
        listview = (ListView) findViewById(R.id.listView);

        adapter = new ArrayAdapter<>(this, R.layout.lista_eventos_multiple_choice, android.R.id.text1,listadoMovProcuraciones);
        listview.setAdapter( adapter );


        siguiente = (Button)findViewById(R.id.siguiente);
        siguiente.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                armarSeleccion();

                if(selectedItems.size() > 0 )
                {
                    // Non-empty only when validation passed and a "P" reply was recorded. If
                    // validation failed, selectedItems is already empty and the click does
                    // nothing.
                    if(generarParalela.length() > 0)
                    {
                        nuevaProcuracionParalela(generarParalela);
                    }
                    else
                    {
                        if(miExp.entidadAprocurar == 0)
                        {
                            // The selection list itself is stored, not a copy, so a later clear of
                            // selectedItems also empties Nueva.
                            miExp.P_Inicial.Nueva = selectedItems;
                        }
                        else
                        {
                            miExp.P_Paralela.Nueva = selectedItems;
                        }
                        cargarProcuracion();
                    }
                }

            }

        });

        agregarEvento = (Button) findViewById(R.id.add_event);

        agregarEvento.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final ProgressDialog dialog = ProgressDialog.show(SeleccionProcuracion.this, "", "Listando eventos..", false);
                // Cancelable, so Back can close the dialog while the worker thread fetches.
                dialog.setCancelable(true);
                dialog.show();

                Runnable myRun = new Runnable() {
                    @Override
                    public void run() {

                        // The events are fetched only while the cache is empty. After a successful
                        // fetch, later clicks reuse the cached list; an empty result or an error
                        // leads to a new fetch on the next click.
                        if(listadoEventosLibres.isEmpty()){
                            BusquedaEventoLibre();
                        }

                        // Dismissing the dialog and showing the fragment touch views, so they are
                        // posted back to the main thread. The fragment is shown even if the fetch
                        // returned nothing.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialog.dismiss();
                                FragmentManager fm = getFragmentManager();
                                Fragment_AgregarEventoLibre add_fragment = new Fragment_AgregarEventoLibre();
                                add_fragment.show(fm, "Lista Eventos");


                            }
                        });

                    }

                };

                Thread T = new Thread(myRun);
                T.start();
            }
        });

    }

    private void armarSeleccion()
    {
        //Armo mi Listar de items seleccionados
        selectedItems.clear();
        generarParalela = new JSONObject();

        // Holds a state for each position the user has toggled, so unchecked rows can appear with
        // false; the valueAt test skips them.
        SparseBooleanArray checkedItems = listview.getCheckedItemPositions();

        if (checkedItems.size() > 0)
        {
            for (int i = 0; i < checkedItems.size(); i++)
            {
                if(checkedItems.valueAt(i))
                {
                    // keyAt gives the list position. The item is the same object held in
                    // listadoMovProcuraciones, so the user id and type set here stay on it.
                    MovProcuracion miSelec = (MovProcuracion) listview.getAdapter().getItem(checkedItems.keyAt(i));
                    miSelec.iUsId = us_id;
                    miSelec.sTipoMov = "ULT";
                    selectedItems.add(miSelec);
                }
            }

            validarEvento(0);

        }
        else
        {
            Toast.makeText(this,"Debe seleccionar al menos un evento ", Toast.LENGTH_LONG).show();
        }

    }
    private void validarEvento(int i)
    {
        // Each call checks item i and, if it passes, calls itself with i + 1. Going past the end
        // stops the chain, and a failure clears selectedItems and returns without checking the
        // rest. For three passing items, the calls run for i = 0, 1 and 2 and stop at 3.
        if( i < selectedItems.size() && selectedItems.size()>0)
        {
            // Event 22 with no document is accepted without asking the server.
            if( selectedItems.get(i).iEvtId == 22  && selectedItems.get(i).iDocId == 0 )
            {
                validarEvento(i+1);
            }
            else if( selectedItems.get(i).iEvtId == 104  && selectedItems.get(i).iDocId == 0 )
            {
                //VALIDO que existan el o los Documentos Seleccionados
                ArrayList<Documento> arDoc;
                // Event 104 with no document passes only if BuscaPresentacionLibre returns at
                // least one document for the record.
                arDoc = miExp.BuscaPresentacionLibre();
                if( arDoc.size() > 0 )
                {
                    validarEvento(i+1);
                }
                else
                {
                    final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "No se encontraron Documentos a Presentar", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                    selectedItems.clear();
                }
            }
            else
            {
                //Si es un evento Comun
                //Armo el parámetro de validación
                String parametroValidacion = selectedItems.get(i).iEvtId + "/" + selectedItems.get(i).iUdId + "/" + selectedItems.get(i).iDocId ;
                // The parameter joins the event, unit and document ids with slashes; for example,
                // 5, 12 and 0 give "5/12/0". The reply's TipoMensaje picks the branch: "E" fails,
                // "P" asks for a parallel, and anything else passes.
                JSONObject respuesta = miExp.validaMov(parametroValidacion);
                try
                {
                    if(respuesta.getString("TipoMensaje").equals("E"))
                    {
                        View parentLayout = findViewById(android.R.id.content);
                        final Snackbar snackbar = Snackbar.make(parentLayout, respuesta.getString("Mensaje"), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("OK", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                        selectedItems.clear();
                    }
                    else if(respuesta.getString("TipoMensaje").equals("P"))
                    {
                        //Cambio de segmento Padre Paralela
                        //Habilitar/iniciar una PARALELA desde la pestaña FUTURA
                        if( miExp.entidadAprocurar != 1)
                        {
                            //Guardo el mensaje y la posición del movimiento que genera la Paralela
                            generarParalela.put("m", respuesta.getString("Mensaje"));
                            // If several items reply "P", each put overwrites the keys, so only
                            // the last item's message and index are kept.
                            generarParalela.put("i", i);
                            validarEvento(i+1);
                        }
                        else
                        {
                            // Validation stops here, the remaining items are not checked and the
                            // selection is dropped, so nothing is loaded.
                            Toast.makeText(this,selectedItems.get(i).sDescMov+ ": Error al intentar generar una Nueva", Toast.LENGTH_LONG).show();
                            selectedItems.clear();
                        }

                    }
                    else
                    {
                        validarEvento(i+1);
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // A reply without TipoMensaje or Mensaje ends here and drops the selection.
                    selectedItems.clear();
                    Toast.makeText(this, "Ha ocurrido un error.",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // PROCURACION PARALELA
    private void nuevaProcuracionParalela( JSONObject JS )
    {
        // The value 100 is kept only when reading "i" fails. In that case finish() is called, but
        // the code below still builds and shows the dialog.
        int posicion = 100;
        alertaParalela.setTitle("Aviso");
        try
        {
            alertaParalela.setMessage(JS.getString("m"));
            posicion = JS.getInt("i");
        } catch (JSONException e)
        {
            alertaParalela.setMessage("Ha ocurrido un error.");
            e.printStackTrace();
            finish();
        }

        final int finalPosicion = posicion;
        alertaParalela.setPositiveButton("Si", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // finalPosicion is the index recorded by validarEvento. That item moves to
                // P_Paralela.Nueva with its unit cleared.
                MovProcuracion miSelec = selectedItems.get(finalPosicion);
                miSelec.generaParalela = true;
                miSelec.sDescUdId = "";
                miSelec.iUdId = 0;

                miExp.P_Paralela.Nueva.add(miSelec);
                // This is remove by index, since finalPosicion is an int.
                selectedItems.remove(finalPosicion);
                // The remaining items become the initial entity's new list; as on the direct path,
                // the list object itself is stored.
                miExp.P_Inicial.Nueva = selectedItems;

                miExp.entidadAprocurar = 3;
                cargarProcuracion();
            }
        });

        alertaParalela.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // Declining drops the whole selection, so the user must check and press the button
                // again.
                selectedItems.clear();
            }
        });

        alertaParalela.show();
    }

    public void cargarProcuracion()
    {
        // miExp travels as a Serializable extra, carrying the Nueva lists set by the caller.
        Intent intent = new Intent(this, CargaProcuracion.class).putExtra("exped",miExp);
        startActivity(intent);
    }

    /**
     * Blocks on get(), so it must not run on the UI thread. On an error the list stays as it was,
     * so the next click fetches it again.
     */
    public void BusquedaEventoLibre() {

        String parametro = "Procuracion/BuscaEventoLibre";
        ConnectApi api = new ConnectApi(parametro);
        AsyncTask<String,Void,JSONArray> getData = api.execute();
        ArrayList<MovProcuracion> eventos = new ArrayList<>();
        JSONArray jaRegistro = new JSONArray();

        try {

            jaRegistro = getData.get();

            for (int i = 0; i < jaRegistro.length(); i++) {

                JSONObject evento = jaRegistro.getJSONObject(i);
                ObjectMapper objectMapper = new ObjectMapper();
                // Each object is turned back into text and mapped by Jackson onto MovProcuracion,
                // so its keys must match the fields Jackson maps.
                MovProcuracion unItem = objectMapper.readValue(String.valueOf(evento), MovProcuracion.class);
                eventos.add(unItem);

            }

            listadoEventosLibres = eventos;

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the list itself, which stays empty until BusquedaEventoLibre succeeds.
     */
    public ArrayList<MovProcuracion> ListaEventos() {
        return listadoEventosLibres;
    }

    @Override
    public void onSelectedData(MovProcuracion miSeleccion)
    {
            // The added event takes the current entity's unit before it joins the list.
            // notifyDataSetChanged then makes the new row appear so it can be checked.
            miSeleccion.iUdId = udID;
            listadoMovProcuraciones.add(miSeleccion);
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
