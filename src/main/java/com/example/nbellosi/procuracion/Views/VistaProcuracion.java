/*
 * Shows one legal case file as an Android screen: its JSON comes from the "js" intent extra or,
 * failing that, from the copy last saved in the "expActivo" preferences, and Jackson turns it into
 * the shared `miExp` object that every other method reads. onCreate fills the header and, for
 * permitted users, wires a floating action menu. onResume then loads procuration and deadline data
 * on a worker thread and draws them on the UI thread. Menu taps go through onClick, which
 * collapses the menu and either asks which entity to act on (selectEntidad) or opens the
 * procuration screen or the next-event dialog directly. Saving an event posts it from a worker
 * thread, toasts the reply and redraws the procuration boxes.
 */
package com.example.nbellosi.procuracion.Views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Models.ExpVencimiento;
import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.Models.Usuario;
import com.example.nbellosi.procuracion.Models.UtilClassApp;
import com.example.nbellosi.procuracion.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VistaProcuracion extends AppCompatActivity implements View.OnClickListener{
    /**
     * Holds the activity as a Context so anonymous listeners and Runnables can build dialogs and
     * Toasts without writing `VistaProcuracion.this`.
     */
    final Context c = this;
    ArrayList<ExpVencimiento> vencimientos;
    EditText observacionSiguiente;
    FloatingActionButton procurar, plus, observacion;
    AlertDialog selecionaEntidad;
    TextView input_autos, input_carpeta, input_expediente, input_cuil, input_juzgado, input_tramite, input_estado;
    LinearLayout ListaProcuracion, boxProc, boxObserv, hover, boxVencimientos, listadoVenc;
    Button ultimosMov;
    /**
     * Starts true so that the first animateFAB call in onCreate takes the closing branch and the
     * action menu first appears collapsed.
     */
    private Boolean isFabOpen = true;
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    /**
     * Case file parsed in onCreate; later read and changed by click handlers, the dialogs and the
     * worker threads started in onResume and guardarEvento.
     */
    ExpedienteLegal miExp;
    /**
     * Read from the "usuarioActivo" preferences key "iUsId", defaulting to 0; it gates the menu
     * and observation box and is sent with each saved event.
     */
    int us_id;
    /**
     * Set to 1 when the case JSON cannot be parsed.
     */
    int error = 0;

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vista_procuracion_new);
        //Referencias
        String miExpJS =  getIntent().getStringExtra("js");
        // With no "js" extra, the last JSON saved under "expActivo" is used, or the literal
        // "error" when nothing was ever saved.
        if(miExpJS == null){
            SharedPreferences expActivo=getSharedPreferences("expActivo", Context.MODE_PRIVATE);
            miExpJS = expActivo.getString("js", "error");
        }else{
            // A fresh extra is saved so that a later start without extras reopens this same case
            // file.
            SharedPreferences expActivo=getSharedPreferences("expActivo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = expActivo.edit();
            editor.putString("js", miExpJS);
            editor.apply();
        }
        // Only a real payload goes on; an empty string or the "error" sentinel leads to the else
        // branch, which returns to MainActivity.
        if(!miExpJS.isEmpty() && !miExpJS.equals("error")){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            SharedPreferences claims = getSharedPreferences("usuarioActivo", Context.MODE_PRIVATE);
            us_id = claims.getInt("iUsId", 0);
            ListaProcuracion = (LinearLayout) findViewById(R.id.ListaProcuracion);
            //Vencimientos
            boxVencimientos =  (LinearLayout) findViewById(R.id.box_vencimientos);
            listadoVenc =  (LinearLayout) findViewById(R.id.listadoVencimientos);
            //Cabecera
            input_autos = (TextView) findViewById(R.id.input_autos);
            input_carpeta = (TextView) findViewById(R.id.input_carpeta);
            input_expediente = (TextView) findViewById(R.id.input_exp);
            input_cuil = (TextView) findViewById(R.id.input_cuil);
            input_juzgado = (TextView) findViewById(R.id.input_juzgado);
            input_estado = (TextView) findViewById(R.id.input_estado);
            input_tramite = (TextView) findViewById(R.id.input_tramite);
            ultimosMov = (Button) findViewById(R.id.verUltMov);
            // The floating menu is bound only when Usuario.ValidaMenu accepts the user id;
            // otherwise plus, boxProc, hover and observacion are never assigned and get no click
            // listener.
            if (Usuario.ValidaMenu(us_id)) {
                //Accion Procurar
                procurar = (FloatingActionButton) findViewById(R.id.procurarNew);
                //acciones
                plus = (FloatingActionButton) findViewById(R.id.floatingActionButton);
                boxProc = (LinearLayout) findViewById(R.id.box_procurar);
                hover = (LinearLayout) findViewById(R.id.hover);
                fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.fab_open);
                fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.fab_close);
                rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.rotate_forward);
                rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.rotate_backward);
                //Evento clicks
                plus.setOnClickListener(this);
                boxProc.setOnClickListener(this);
                hover.setOnClickListener(this);
                //Evento siguiente
                observacion = (FloatingActionButton) findViewById(R.id.agregarObservacion);
                boxObserv = (LinearLayout) findViewById(R.id.box_obs);

                // Users failing validaEventoUs never get the observation action: the box is hidden
                // instead of made clickable.
                if (ExpedienteLegal.validaEventoUs(us_id)) {
                    boxObserv.setOnClickListener(this);
                } else {
                    boxObserv.setVisibility(View.GONE);
                }
                // With isFabOpen still true this runs the close branch, hiding the hover layer and
                // making both boxes unclickable until plus is tapped.
                animateFAB(); //Animacion
            }
            // Jackson fills the ExpedienteLegal fields from the JSON keys; a malformed payload
            // raises the IOException caught below.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                miExp = objectMapper.readValue(miExpJS, ExpedienteLegal.class);
                //Titulos
                input_autos.setText(miExp.leg_auto);
                input_expediente.setText(miExp.leg_nro_exp);
                input_cuil.setText(miExp.cl_cuil);
                String tramite = miExp.tr_descripcion + " - " + miExp.pr_descripcion;
                input_tramite.setText(tramite);
                //Detalles
                input_carpeta.setText(String.valueOf(miExp.co_expedientes_reclamos));
                String estado= UtilClassApp.toTitleCase(miExp.estado_procesal);
                input_estado.setText(estado);
                setTitle(miExp.cl_nombre_completo);
            } catch (IOException e) {
                e.printStackTrace();
                errorAlert("");
                error = 1;
                finish();
            }
            //Abro los ultimos movimientos
            ultimosMov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abroUltimosMovimientos();
                }
            });
        }else{
            // Reached for an empty or "error" payload; the user is sent to MainActivity and this
            // screen is finished.
            errorAlert("Ha ocurrido un error en la carga del expediente");
            Intent miIntent = new Intent(this, MainActivity.class);
            startActivity(miIntent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Indeterminate progress dialog stays up while FillObjectExp runs; it is dismissed on the
        // UI thread once loading returns.
        final ProgressDialog dialog = ProgressDialog.show(this, "Cargando..", "Obteniendo datos..", true);
        dialog.show();
        Runnable myRun = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; every view change below is posted back with
                // runOnUiThread, because views may only be touched on the UI thread.
                FillObjectExp();
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // The child-count checks stop repeated resumes from drawing the lists
                        // again: each list is filled only while it is still empty.
                        if(listadoVenc.getChildCount()==0) {
                            cargarVencimientos();
                        }
                        if(ListaProcuracion.getChildCount()==0) {
                            cargarProcuracion();
                        }
                    }
                });
            }
        };
        Thread T = new Thread(myRun);
        T.start();
    }

    /**
     * Loads missing data only: procuration is fetched when P_Inicial.Ultima is empty and
     * P_Inicial.validado is 0, and deadlines when vencimientos is empty and vencimientoValidados
     * is 0; a non-empty list or a nonzero flag skips the call.
     */
    public void FillObjectExp() {
        if(miExp.P_Inicial.Ultima.size()==0 && miExp.P_Inicial.validado==0)  {
            miExp.BusquedaProcuracion();
        }
        if(miExp.vencimientos.isEmpty() && miExp.vencimientoValidados ==0){
            miExp.BusquedaVencimientos();
        }
    }

    /**
     * Toggles the menu by isFabOpen: closing hides the hover layer, rotates plus back, plays
     * fab_close on both boxes and makes them unclickable; opening does the reverse, then the flag
     * is flipped.
     */
    public void animateFAB() {
        if (isFabOpen) {
            hover.setVisibility(View.GONE);
            plus.startAnimation(rotate_backward);
            boxProc.startAnimation(fab_close);
            boxObserv.startAnimation(fab_close);
            boxProc.setClickable(false);
            boxObserv.setClickable(false);
            isFabOpen = false;
            Log.d("Raj", "close");
        } else {
            hover.setVisibility(View.VISIBLE);
            plus.startAnimation(rotate_forward);
            boxProc.startAnimation(fab_open);
            boxObserv.startAnimation(fab_open);
            boxProc.setClickable(true);
            boxObserv.setClickable(true);
            isFabOpen = true;
            Log.d("Raj", "open");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each action also calls animateFAB, so the menu
        // closes after the choice.
        switch (v.getId()) {
            case R.id.floatingActionButton:
                animateFAB();
                break;
            case R.id.box_procurar:
                animateFAB();
                // With parallel movements there are two entities, so the user picks one first;
                // selectEntidad(0) leads to abroProcurar once confirmed.
                if(miExp.P_Paralela.Ultima.size() >0){
                    selectEntidad(0);
                }else{
                    abroProcurar();
                }
                Log.d("Raj", "Fab 1");
                break;
            case R.id.box_obs:
                animateFAB();
                // Same rule for observations: selectEntidad(1) leads to abroEventosSig after an
                // entity is chosen.
                if(miExp.P_Paralela.Ultima.size() >0){
                    selectEntidad(1);
                }else{
                    abroEventosSig();
                }
                Log.d("Raj", "Fab 2");
                break;
            case R.id.hover:
                animateFAB();
                break;
        }
    }

/*INICIO FUNCIONES*/

    public void abroProcurar(){
        // The whole case file goes to SeleccionProcuracion as the "exped" extra, which putExtra
        // accepts only for a Serializable or Parcelable type.
        Intent intencionProcuracion = new Intent(this, SeleccionProcuracion.class);
        intencionProcuracion.putExtra("exped", miExp);
        startActivity(intencionProcuracion);
    }

    public void abroEventosSig(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);
        // The dialog layout is inflated with no parent; the AlertDialog supplies the container
        // through setView.
        final View mView = layoutInflaterAndroid.inflate(R.layout.activity_evento_siguiente, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
        alertDialogBuilderUserInput.setView(mView);
        // Not cancelable, so the dialog closes only through Guardar or Cancelar.
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton("Guardar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                // The EditText is looked up at save time and kept in a field
                                // because guardarEvento reads it from there.
                                observacionSiguiente = (EditText) mView.findViewById(R.id.input_evento);
                                guardarEvento();
                            }
                        })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                dialogBox.cancel();
                            }
                        });
        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    public void selectEntidad(final int metodo){
        // Index 0 is the initial entity and index 1 the parallel one; the selected index is
        // written straight into miExp.entidadAprocurar.
        final CharSequence entidadesNombre[] = {miExp.P_Inicial.descEntidad, miExp.P_Paralela.descEntidad};

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Seleccione la entidad")
                .setSingleChoiceItems(entidadesNombre, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        miExp.entidadAprocurar = item;
                    }
                })
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                dialogBox.cancel();
                            }
                        })
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                // metodo carries the caller's choice: 0 opens procuration, any
                                // other value opens the next-event dialog.
                                if(metodo == 0){
                                    abroProcurar();
                                }else{
                                    abroEventosSig();
                                }
                            }
                        });
        selecionaEntidad = builder.create();
        selecionaEntidad.show();
    }

    public void cargarProcuracion(){
        // Clears old boxes first, so calling this again after guardarEvento redraws them instead
        // of appending duplicates.
        ListaProcuracion.removeAllViews();
        //Inicial
        if(miExp.P_Inicial.Ultima.size()>0) {
            View boxInicial = getLayoutInflater().inflate(R.layout.box_procuracion, null);
            //cargo ultima del inicial
            LinearLayout  listadoUltima = (LinearLayout) boxInicial.findViewById(R.id.listadoUltima);
            //juzgado
            TextView input_juzgado = (TextView) boxInicial.findViewById(R.id.input_entidad);
            input_juzgado.setText(miExp.P_Inicial.descEntidad);
            //ultimos mov
            ArrayList<MovProcuracion> ultima = miExp.P_Inicial.Ultima;
            ArrayList<MovProcuracion> futura = miExp.P_Inicial.Futura;
            for (int a = 0; a < ultima.size(); a++) {
                View rowProcuracion = getLayoutInflater().inflate(R.layout.row_procuracion_ultima, null);
                TextView input_movimiento = (TextView) rowProcuracion.findViewById(R.id.input_movimiento);
                TextView input_fecha = (TextView) rowProcuracion.findViewById(R.id.input_fecha);
                TextView input_comentario = (TextView) rowProcuracion.findViewById(R.id.input_comentario);
                // The trimmed text only tests for blank; the untrimmed comment is what gets
                // displayed, and blank ones hide the comment line.
                String comentarioProc = ultima.get(a).sComentMov.trim();
                if(!TextUtils.isEmpty(comentarioProc)) {
                    input_comentario.setText(ultima.get(a).sComentMov);
                    input_comentario.setVisibility(View.VISIBLE);
                }else{
                    input_comentario.setText("");
                    input_comentario.setVisibility(View.GONE);
                }
                input_movimiento.setText(ultima.get(a).sDescMov);
                // Keeps only the digits and reads them as epoch milliseconds: "/Date(86400000)/"
                // becomes 86400000. A value with no digits makes parseLong throw
                // NumberFormatException.
                String fecha = ultima.get(a).dFechaMov.replaceAll("\\D", "");
                Long datetimestamp = Long.parseLong(fecha);
                Date date = new Date(datetimestamp);
                // The dd/MM/yyyy text is formatted in the device's default time zone.
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                String dateFormatted = formatter.format(date);
                input_fecha.setText(dateFormatted);
                input_fecha.setVisibility(View.VISIBLE);
                listadoUltima.addView(rowProcuracion);
            }
            //cargo futuras en caso de existir
            if(futura.size()>0) {
                LinearLayout  listadoSiguiente = (LinearLayout) boxInicial.findViewById(R.id.listadoSiguiente);
                for (int a = 0; a < futura.size(); a++) {
                    View rowProcuracionS = getLayoutInflater().inflate(R.layout.row_procuracion_siguiente, null);
                    TextView input_movimiento = (TextView) rowProcuracionS.findViewById(R.id.input_movimiento);
                    TextView input_comentario = (TextView) rowProcuracionS.findViewById(R.id.input_comentario);
                    // Future rows whose event id is exactly 167 get the colorPrimary3 text color;
                    // all others keep the layout default.
                    if(futura.get(a).iEvtId == 167){
                        input_movimiento.setTextColor(getResources().getColor(R.color.colorPrimary3));
                    }
                    //comentario
                    String comentarioProc = futura.get(a).sComentMov.trim();
                    if(!TextUtils.isEmpty(comentarioProc)) {
                        input_comentario.setText(futura.get(a).sComentMov);
                        input_comentario.setVisibility(View.VISIBLE);
                    }else{
                        input_comentario.setText("");
                        input_comentario.setVisibility(View.GONE);
                    }
                    //Movimiento
                    if(!TextUtils.isEmpty(futura.get(a).sDescMov)) {
                        input_movimiento.setText(futura.get(a).sDescMov);
                        input_movimiento.setVisibility(View.VISIBLE);
                    }else{
                        input_movimiento.setText("");
                        input_movimiento.setVisibility(View.GONE);
                    }
                    listadoSiguiente.addView(rowProcuracionS);
                }
            }
            //inserto recorrido
            ListaProcuracion.addView(boxInicial);
        }

        //paralela
        if(miExp.P_Paralela.Ultima.size()>0) {
            View boxparalela = getLayoutInflater().inflate(R.layout.box_procuracion, null);
            //cargo ultima del paralela
            LinearLayout  listadoUltima = (LinearLayout) boxparalela.findViewById(R.id.listadoUltima);
            //juzgado
            TextView input_juzgado = (TextView) boxparalela.findViewById(R.id.input_entidad);
            input_juzgado.setText(miExp.P_Paralela.descEntidad);
            //ultimos mov
            ArrayList<MovProcuracion> ultima = miExp.P_Paralela.Ultima;
            ArrayList<MovProcuracion> futura = miExp.P_Paralela.Futura;
            for (int a = 0; a < ultima.size(); a++) {
                View rowProcuracion = getLayoutInflater().inflate(R.layout.row_procuracion_ultima, null);
                TextView input_movimiento = (TextView) rowProcuracion.findViewById(R.id.input_movimiento);
                TextView input_fecha = (TextView) rowProcuracion.findViewById(R.id.input_fecha);
                TextView input_comentario = (TextView) rowProcuracion.findViewById(R.id.input_comentario);
                //comentario
                if(!TextUtils.isEmpty(ultima.get(a).sComentMov)) {
                    input_comentario.setText(ultima.get(a).sComentMov);
                    input_comentario.setVisibility(View.VISIBLE);
                }else{
                    input_comentario.setText("");
                    input_comentario.setVisibility(View.GONE);
                }

                // Same digit-stripping date conversion as the initial section: what is left is
                // parsed as epoch milliseconds.
                String fecha = ultima.get(a).dFechaMov.replaceAll("\\D", "");
                Long datetimestamp = Long.parseLong(fecha);
                Date date = new Date(datetimestamp);
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                String dateFormatted = formatter.format(date);
                input_fecha.setText(dateFormatted);
                input_fecha.setVisibility(View.VISIBLE);
                input_movimiento.setText(ultima.get(a).sDescMov);
                listadoUltima.addView(rowProcuracion);
            }
            //cargo futuras en caso de existir
            if(futura.size()>0) {
                LinearLayout  listadoSiguiente = (LinearLayout) boxparalela.findViewById(R.id.listadoSiguiente);
                for (int a = 0; a < futura.size(); a++) {
                    View rowProcuracionS = getLayoutInflater().inflate(R.layout.row_procuracion_siguiente, null);
                    TextView input_movimiento = (TextView) rowProcuracionS.findViewById(R.id.input_movimiento);
                    TextView input_comentario = (TextView) rowProcuracionS.findViewById(R.id.input_comentario);
                    //comentario
                    if(!TextUtils.isEmpty(futura.get(a).sComentMov)) {
                        input_comentario.setText(futura.get(a).sComentMov);
                        input_comentario.setVisibility(View.VISIBLE);
                    }else{
                        input_comentario.setText("");
                        input_comentario.setVisibility(View.GONE);
                    }
                    // The same event id 167 rule colors parallel future rows.
                    if(futura.get(a).iEvtId == 167){
                        input_movimiento.setTextColor(getResources().getColor(R.color.colorPrimary3));
                    }
                    input_movimiento.setText(futura.get(a).sDescMov);
                    listadoSiguiente.addView(rowProcuracionS);
                }
            }
            //inserto recorrido
            ListaProcuracion.addView(boxparalela);
        }
    }

    public void cargarVencimientos(){
        // Appends rows without clearing the list first; onResume draws them only while listadoVenc
        // has no children.
        if(miExp.vencimientos.size()>0){
            vencimientos = miExp.vencimientos;
            boxVencimientos.setVisibility(View.VISIBLE);
            for (int i = 0; i < vencimientos.size(); i++) {
                ExpVencimiento itemV = vencimientos.get(i);
                View rowVencimiento = getLayoutInflater().inflate(R.layout.row_vencimientos,
                        null);
                TextView input_movimiento = (TextView) rowVencimiento.findViewById(R.id.input_movimiento);
                TextView input_fecha = (TextView) rowVencimiento.findViewById(R.id.input_fecha);
                 // A null Esta_x0020_Vencido hides the date and greys the description; "SI" after
                 // trimming gives a red date, and any other value a green one.
                 if(itemV.Esta_x0020_Vencido!=null){
                   if(itemV.Esta_x0020_Vencido.trim().equals("SI")){
                       input_fecha.setTextColor(Color.parseColor("#a31818"));
                   }else{
                       input_fecha.setTextColor(Color.parseColor("#199c1d"));
                   }
                    input_fecha.setText(itemV.Fecha_x0020_Vencimiento);
                 }else{
                     input_fecha.setVisibility(View.GONE);
                     input_movimiento.setTextColor(Color.parseColor("#888888"));
                 }
                input_movimiento.setText(itemV.Descripcion);
                listadoVenc.addView(rowVencimiento);
            }
        }
    }

    /**
     * Opens Movimientos with the case file under the same "exped" key used for
     * SeleccionProcuracion.
     */
    public void abroUltimosMovimientos(){
        Intent intencionMovimientos = new Intent(this, Movimientos.class);
        intencionMovimientos.putExtra("exped", miExp);
        startActivity(intencionMovimientos);
    }

    /**
     * Hides the keyboard, rejects blank text, sends the event from a worker thread, then toasts
     * the server's "Mensaje" and redraws procuration on the UI thread.
     */
    public void guardarEvento() {
        //oculto el teclado
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(observacionSiguiente.getWindowToken(), 0);
        //obtengo el input
        String eveTxt = observacionSiguiente.getText().toString().trim();
        //verifico el input
        if (!eveTxt.isEmpty()) {
            // Each single quote becomes a double quote before sending, e.g. d'Alba is sent as
            // d"Alba.
            if(eveTxt.contains("'")){
                eveTxt = eveTxt.replaceAll("'", "\"");
            }
            final ProgressDialog dialog = ProgressDialog.show(this, "Guardando..", "Obteniendo datos..", true);
            dialog.show();
            // The text is copied into a final local so the anonymous Runnable can capture it.
            final String finalEveTxt = eveTxt;
            Runnable myRun = new Runnable() {
                @Override
                public void run() {
                    // guardarEventoSiguiente runs off the UI thread; its JSONObject reply is read
                    // only inside the UI Runnable below.
                    final JSONObject respuesta = miExp.guardarEventoSiguiente(finalEveTxt, us_id);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            try {
                                // A reply without a "Mensaje" key throws JSONException, which
                                // shows the fallback toast and skips the redraw.
                                Toast.makeText(c, respuesta.getString("Mensaje"), Toast.LENGTH_LONG).show();
                                // Rebuilds the procuration boxes from miExp's current lists,
                                // clearing the old ones first.
                                cargarProcuracion();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(c, "No se pudo confirmar la operacion.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            };
            Thread T = new Thread(myRun);
            T.start();
        } else {
            // Blank or whitespace-only text is rejected here and nothing is sent.
            Toast.makeText(c, "Debe ingresar la descripci\u00f3n del evento.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The action-bar up arrow enabled in onCreate arrives as android.R.id.home; finishing
            // returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An empty message is replaced with a generic error text before the long Toast is shown.
     */
    public void errorAlert(String msj){
        if(msj.isEmpty()){
            msj = "Ha ocurrido un error. ";
        }
        Toast.makeText(this, msj, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty override: pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
