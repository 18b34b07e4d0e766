/*
 * Builds one collapsible form for each pending procuration event of the ExpedienteLegal passed in
 * the intent, checks the forms and sends them as a single JSON request. onCreate picks the event
 * list, then generaVista inflates each form and tags both the form and its MovProcuracion with a
 * generated view id. It then wires date pickers, the entity and document selectors and the list of
 * follow-up events. Choices made in spinners and lists are written straight into the
 * MovProcuracion objects, while typed text stays in the views until saving. The save menu item
 * runs validarFormularios, which calls guardarProcuracion only when every check passes; that
 * builds P_Nueva through generarJson and posts it with GrabaProcuracion.
 */
package com.example.nbellosi.procuracion.Views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nbellosi.procuracion.Models.Dependencia;
import com.example.nbellosi.procuracion.Models.Documento;
import com.example.nbellosi.procuracion.Models.ExpedienteLegal;
import com.example.nbellosi.procuracion.Models.MovProcuracion;
import com.example.nbellosi.procuracion.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CargaProcuracion extends AppCompatActivity {

    /**
     * Container for every form; generaVista empties it before adding one form per event, so its
     * children are exactly the current forms.
     */
    LinearLayout formulariosLista;
    ExpedienteLegal miExp;
    /**
     * Events shown as forms, in form order; the key passed to the loader methods below is an index
     * into this list.
     */
    ArrayList<MovProcuracion> procuracionNueva;
    /**
     * Each inflated form is appended here in the same order it is added to formulariosLista.
     */
    ArrayList<View> vistasFormularios = new ArrayList<>();

    String barS = "";

    /**
     * Today's date, read once in onCreate; every date picker in the activity opens on mYear,
     * mMonth and mDay.
     */
    Calendar mcurrentDate;
    /**
     * Parses the text the date pickers write, so generarJson can turn it into epoch milliseconds;
     * text in any other shape throws ParseException there.
     */
    DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

    int mYear;
    int mMonth;
    int mDay;

    /**
     * Request body filled by generarJson and sent by guardarProcuracion; generarJson replaces it
     * with an empty object when building fails.
     */
    JSONObject P_Nueva = new JSONObject();

    /**
     * Ids of text fields that must be non-empty on every form; validarFormularios checks each one
     * for each event.
     */
    int[] defaults = {
            R.id.foja,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carga_procuracion);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        formulariosLista = (LinearLayout) findViewById(R.id.formulariosLista);

        // The file must arrive as a Serializable extra under "exped", since miExp is dereferenced
        // right away.
        miExp = (ExpedienteLegal) getIntent().getSerializableExtra("exped");
        // entidadAprocurar picks the events: 0 takes the initial procuration's new events, 3 takes
        // those plus the first new event of the parallel one, and any other value takes only the
        // parallel one's new events.
        if (miExp.entidadAprocurar == 0) {
            procuracionNueva = miExp.P_Inicial.Nueva;
        } else if (miExp.entidadAprocurar == 3) {
            // procuracionNueva refers to the same list object as P_Inicial.Nueva, so the parallel
            // event is appended to that list too; P_Paralela.Nueva must hold at least one element
            // here.
            procuracionNueva = miExp.P_Inicial.Nueva;
            procuracionNueva.add(miExp.P_Paralela.Nueva.get(0));
        } else {
            procuracionNueva = miExp.P_Paralela.Nueva;
        }

        // Captured before generaVista so that the pickers it wires already have a start date.
        mcurrentDate = Calendar.getInstance();
        mYear = mcurrentDate.get(Calendar.YEAR);
        mMonth = mcurrentDate.get(Calendar.MONTH);
        mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        // Runs only after procuracionNueva is chosen, because it builds one form per element.
        generaVista();

        // Keeps the soft keyboard closed when the screen opens.
        CargaProcuracion.this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Rebuilds every form from procuracionNueva. Each form is added to formulariosLista before the
     * loader methods run, because they find the form through findViewById with the id stored in
     * the event.
     */
    private void generaVista() {
        // Clears old forms so that a second call does not duplicate them.
        formulariosLista.removeAllViews();
        for (int i = 0; i < procuracionNueva.size(); i++) {
            final View formulario = getLayoutInflater().inflate(R.layout.form_procuracion, null);
            MovProcuracion itemProc = procuracionNueva.get(i);

            // The generated id goes on both the form root and itemProc.idView. Every later lookup
            // of this form, while building, validating or saving, goes through that id.
            int idView = View.generateViewId();
            formulario.setId(idView);   //cargo id generado al layout de form
            itemProc.idView = idView;

            // The header bar; tapping it opens or closes this form's body (R.id.linear).
            final LinearLayout box_titulo = (LinearLayout) formulario.findViewById(R.id.expanded_description);

            final TextView titulo = (TextView) formulario.findViewById(R.id.collapsed_title);
            titulo.setText(itemProc.sDescMov);

            // Accordion behaviour: a tap closes every other open form and toggles this one,
            // turning the arrow to -90 when open and 90 when closed and swapping the header
            // background to match.
            box_titulo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vform) {

                    // The header's parent is the form root, whose generated id tells the tapped
                    // form apart from the others in the loop below.
                    ViewGroup parent = (ViewGroup) vform.getParent();
                    LinearLayout v = (LinearLayout) parent.findViewById(R.id.linear);
                    int idClick = parent.getId();

                    // The grandparent is formulariosLista, so its children are all the forms.
                    ViewGroup parentTotal = (ViewGroup) vform.getParent().getParent();
                    int childs = parentTotal.getChildCount();
                    for (int h = 0; h < childs; h++) {
                        View formu = parentTotal.getChildAt(h).findViewById(R.id.linear);
                        int idFor = parentTotal.getChildAt(h).getId();
                        LinearLayout titul = (LinearLayout) parentTotal.getChildAt(h).findViewById(R.id.expanded_description);
                        // Only open forms other than the tapped one are closed here; the tapped
                        // one is handled after the loop so that a second tap can close it.
                        if (formu.getVisibility() == View.VISIBLE && idFor != idClick) {
                            formu.setVisibility(View.GONE);
                            titul.findViewById(R.id.flecha).setRotation(90);
                            parentTotal.getChildAt(h).findViewById(R.id.expanded_description).setBackground(getResources().getDrawable(R.drawable.title_form_proc_close));
                        }
                    }
                    if (v.getVisibility() == View.GONE) {
                        v.setVisibility(View.VISIBLE);
                        vform.findViewById(R.id.flecha).setRotation(-90);
                        box_titulo.setBackground(getResources().getDrawable(R.drawable.title_form_proc_open));

                    } else {
                        v.setVisibility(View.GONE);
                        vform.findViewById(R.id.flecha).setRotation(90);
                        box_titulo.setBackground(getResources().getDrawable(R.drawable.title_form_proc_close));
                    }

                }
            });

            //inicializo DATEPICKER
            if (itemProc.iEvtId != 22 && itemProc.iEvtId != 104) {
                // Events other than 22 and 104 get a provision date picker; validarFormularios and
                // generarJson use the same test to decide whether to read fecha_proveido.
                final EditText fechaP = (EditText) formulario.findViewById(R.id.fecha_proveido);
                // Not focusable, so no keyboard opens and the text can only come from the picker,
                // in the format the formatter field expects.
                fechaP.setFocusable(false);
                fechaP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerDialog mDatePicker = new DatePickerDialog(CargaProcuracion.this, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                                // DatePicker months start at zero, hence +1; day and month are
                                // padded to two digits, so month index 2 and day 5 give "05/03/"
                                // followed by the year, matching dd/MM/yyyy.
                                int monthDisplay = selectedmonth + 1;
                                String mes;
                                String dia;
                                if (monthDisplay < 10) mes = "0" + monthDisplay;
                                else mes = String.valueOf(monthDisplay);
                                if (selectedday < 10) dia = "0" + selectedday;
                                else dia = String.valueOf(selectedday);
                                String miFecha = dia + "/" + mes + "/" + selectedyear;
                                fechaP.setText(miFecha);

                            }
                        }, mYear, mMonth, mDay);
                        mDatePicker.setTitle("Fecha Proveido");
                        mDatePicker.show();
                    }
                });
            } else {
                // For events 22 and 104 the whole provision date row is hidden.
                formulario.findViewById(R.id.fProv).setVisibility(View.GONE);
            }
            vistasFormularios.add(formulario);
            // Attaching the form now is what lets the loader calls below find it by idView.
            formulariosLista.addView(formulario);

            // Events that generate a parallel procuration get a recoloured title and an entity
            // spinner; the chosen entity's iUdId goes into the event, and validation needs it to
            // be non-zero.
            if (procuracionNueva.get(i).generaParalela) {
                titulo.setTextColor(getResources().getColor(R.color.colorPrimary2));
                LinearLayout box = (LinearLayout) formulario.findViewById(R.id.selectParalela);
                final Spinner selectEntidades = (Spinner) box.findViewById(R.id.select_entidades);
                final ArrayList<Dependencia> todasEntidades = Dependencia.listadoEntidades();
                ArrayAdapter<Dependencia> sArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, todasEntidades);
                selectEntidades.setAdapter(sArrayAdapter);
                // Copy of the loop index for the listener, which runs after the loop has ended.
                final int finalPos = i;
                selectEntidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        procuracionNueva.get(finalPos).iUdId = todasEntidades.get(position).iUdId;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        Toast.makeText(CargaProcuracion.this, "Seleccione un documento", Toast.LENGTH_SHORT).show();
                    }
                });
                box.setVisibility(View.VISIBLE);
            }

            // Event 22 with no document yet gets a document selector first and its follow-ups only
            // after a choice; with a document already set, its field box and follow-ups are built
            // now. Every other event goes straight to the follow-up list.
            if (procuracionNueva.get(i).iEvtId == 22) {
                if (procuracionNueva.get(i).iDocId == 0) {
                    cargaSelectDocumento(procuracionNueva.get(i).iUsId, i);
                } else {
                    cargaBoxDocumento(i);
                    cargarListaSiguientes(i);
                }

            } else {
                cargarListaSiguientes(i);
            }
            // Event 104 without a document also gets the list of free presentations, in addition
            // to the follow-ups built above.
            if (procuracionNueva.get(i).iEvtId == 104 && procuracionNueva.get(i).iDocId == 0) {
                cargaListaPresentaDoc(i);
            }
        }
        // With a single form there is nothing to pick among, so it starts open with the arrow and
        // header in the open state.
        if (procuracionNueva.size() == 1) {
            findViewById(procuracionNueva.get(0).idView).findViewById(R.id.linear).setVisibility(View.VISIBLE);
            findViewById(procuracionNueva.get(0).idView).findViewById(R.id.flecha).setRotation(-90);
            findViewById(procuracionNueva.get(0).idView).findViewById(R.id.expanded_description).setBackground(getResources().getDrawable(R.drawable.title_form_proc_open));
        }

    }

    /**
     * Adds a spinner of the documents BuscaDocIngreso returns for idUsuario to the form at key.
     * Position 0 is a prompt with id 0, so iDocId stays 0 until a real document is picked and
     * validation reports it missing.
     */
    private void cargaSelectDocumento(int idUsuario, final int key) {

        // Labels and ids are kept in two lists with matching indexes, so a spinner position maps
        // to its document id.
        final ArrayList<String> listaDocumentos = new ArrayList<>();
        final ArrayList<Integer> idDocs = new ArrayList<>();

        JSONArray jaRes = miExp.BuscaDocIngreso(idUsuario);

        // A JSONException stops the loop; documents read before the failing entry are kept.
        try {

            for (int i = 0; i < jaRes.length(); i++) {
                JSONObject jsonDoc = jaRes.getJSONObject(i);
                idDocs.add(jsonDoc.getInt("iDocId"));
                listaDocumentos.add(jsonDoc.getString("sDocDes"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The prompt and its id 0 are both inserted at the front, keeping the two lists aligned.
        listaDocumentos.add(0, "Seleccione el doumento a ingresar..");
        idDocs.add(0, 0);

        View relativeSelect = getLayoutInflater().inflate(R.layout.select_view, null);
        final Spinner selectIngresaDoc = (Spinner) relativeSelect.findViewById(R.id.SpinnerDoc);
        (relativeSelect.findViewById(R.id.refe)).setVisibility(View.GONE);
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listaDocumentos);
        selectIngresaDoc.setAdapter(mArrayAdapter);
        // On selection the chosen id goes into the event, the document box is rebuilt, which
        // empties obligatorios and the dynamic fields, and the follow-up list is reloaded. Picking
        // the prompt again sets iDocId back to 0 and still rebuilds the box.
        selectIngresaDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int idD = idDocs.get(position);
                procuracionNueva.get(key).iDocId = idD;
                cargaBoxDocumento(key);
                procuracionNueva.get(key).cargaSiguientes();
                cargarListaSiguientes(key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(CargaProcuracion.this, "Seleccione un documento", Toast.LENGTH_SHORT).show();
            }
        });

        // Marks the selector as required; any later cargaBoxDocumento call clears this list again.
        procuracionNueva.get(key).obligatorios.add(R.id.SpinnerDoc);
        LinearLayout boxDocumento = (LinearLayout) findViewById(procuracionNueva.get(key).idView).findViewById(R.id.documentoLayout);
        LinearLayout formEvento = (LinearLayout) findViewById(procuracionNueva.get(key).idView).findViewById(R.id.box_form_doc);
        // The wrapper takes the same id as the spinner inside it.
        relativeSelect.setId(R.id.SpinnerDoc);
        // Index 0 puts the selector above the fixed document fields.
        formEvento.addView(relativeSelect, 0);
        boxDocumento.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a single-choice list of the documents BuscaPresentacionLibre returns for the form at
     * key; when none come back nothing is shown and iDocId stays 0. A tap stores the chosen
     * document's iDocId and reloads the follow-ups.
     */
    private void cargaListaPresentaDoc(final int key) {
        final ArrayList<Documento> presentaDoc = miExp.BuscaPresentacionLibre();
        if (presentaDoc.size() > 0) {
            View boxLista = findViewById(procuracionNueva.get(key).idView).findViewById(R.id.boxPresentaDoc);
            ListView listaChoicePresenta = (ListView) findViewById(procuracionNueva.get(key).idView).findViewById(R.id.ListaPresentaDoc);
            // Each row shows the Documento's toString text.
            ArrayAdapter<Documento> arAdp = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, presentaDoc);
            listaChoicePresenta.setAdapter(arAdp);
            listaChoicePresenta.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listaChoicePresenta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    procuracionNueva.get(key).iDocId = presentaDoc.get(position).iDocId;
                    procuracionNueva.get(key).cargaSiguientes();
                    cargarListaSiguientes(key);
                }
            });

            procuracionNueva.get(key).obligatorios.add(R.id.ListaPresentaDoc);
            boxLista.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the document part of the form at key: the entry date picker and one input per field
     * in oDocumentoAlta's lCampoArmado. Each input takes its field's iCamId as view id, which
     * validarFormularios and generarJson use to find it. It can run again after another document
     * is picked, so it starts by emptying the dynamic box and obligatorios.
     */
    private void cargaBoxDocumento(final int key) {

        final LinearLayout boxDocumento = (LinearLayout) findViewById(procuracionNueva.get(key).idView).findViewById(R.id.documentoLayout);
        final LinearLayout boxDocumentoFijo = (LinearLayout) boxDocumento.findViewById(R.id.box_form_doc);
        final LinearLayout boxFormDocumento = (LinearLayout) boxDocumento.findViewById(R.id.box_form_dinamico);
        boxFormDocumento.removeAllViews();

        // After this only fecha_ingreso is added; both callers run cargarListaSiguientes next,
        // which adds listaSiguientes back when there are follow-ups.
        procuracionNueva.get(key).obligatorios.clear();

        final EditText fechaI = (EditText) boxDocumentoFijo.findViewById(R.id.fecha_ingreso);
        fechaI.setVisibility(View.VISIBLE);
        // Not focusable, so the date can only be set through the picker.
        fechaI.setFocusable(false);
        fechaI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog mDatePicker = new DatePickerDialog(CargaProcuracion.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        int monthDisplay = selectedmonth + 1;
                        String mes;
                        String dia;
                        if (monthDisplay < 10) mes = "0" + monthDisplay;
                        else mes = String.valueOf(monthDisplay);
                        if (selectedday < 10) dia = "0" + selectedday;
                        else dia = String.valueOf(selectedday);
                        String miFecha = dia + "/" + mes + "/" + selectedyear;
                        fechaI.setText(miFecha);

                    }
                }, mYear, mMonth, mDay);
                mDatePicker.setTitle("Fecha Ingreso");
                mDatePicker.show();
            }
        });
        procuracionNueva.get(key).obligatorios.add(R.id.fecha_ingreso);
        // oDocumentoAlta is read only after cargaDocumento; if lCampoArmado is missing, the
        // JSONException is caught below and the box shows just the entry date.
        procuracionNueva.get(key).cargaDocumento();
        JSONObject oDocumentoAlta = procuracionNueva.get(key).oDocumentoAlta;
        try {
            JSONArray campos = oDocumentoAlta.getJSONArray("lCampoArmado");
            JSONArray selectData;

            if (campos.length() > 0) {
                for (int i = 0; i < campos.length(); i++) {
                    final JSONObject campoK = campos.getJSONObject(i);
                    // A positive iTabId means the value comes from a lookup table and is shown as
                    // a spinner; otherwise the field is a text input.
                    if (campoK.getInt("iTabId") > 0) {

                        //BUSCO EN BASE
                        View relativeSelect = getLayoutInflater().inflate(R.layout.select_view, null);
                        Spinner selectView = (Spinner) relativeSelect.findViewById(R.id.SpinnerDoc);
                        TextView referencia = (TextView) relativeSelect.findViewById(R.id.refe);
                        // The spinner, not its wrapper, takes the field's iCamId, so lookups by
                        // that id return the Spinner that generarJson expects.
                        selectView.setId(campoK.getInt("iCamId"));
                        referencia.setText(campoK.getString("sCamDesUsu"));
                        selectData = miExp.BuscaTabla(campoK.getInt("iTabId"));
                        ArrayList<String> items = new ArrayList<>();
                        final ArrayList<Integer> idsDetalle = new ArrayList<>();
                        for (int idx = 0; idx < selectData.length(); idx++) {
                            JSONObject json_data = selectData.getJSONObject(idx);
                            idsDetalle.add(json_data.getInt("iDetId"));
                            // Each entry's text is sCodTxt followed directly by sNombre.
                            String name = json_data.getString("sCodTxt") + json_data.getString("sNombre");
                            items.add(name);
                        }
                        // getItemId returns the row's iDetId, so getSelectedItemId in generarJson
                        // gives the chosen detail id instead of the position.
                        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items) {
                            @Override
                            public long getItemId(int position) {
                                return idsDetalle.get(position);
                            }
                        };
                        selectView.setAdapter(mArrayAdapter);

                        boxFormDocumento.addView(relativeSelect);


                    } else {
                        EditText input = new EditText(this);

                        // Labels longer than 35 characters go in a separate TextView ending with a
                        // colon above the input, whose top padding is removed; shorter ones become
                        // the input's hint.
                        if ((campos.getJSONObject(i)).getString("sCamDesUsu").length() > 35) {
                            TextView label = new TextView(this);
                            label.setText((campos.getJSONObject(i)).getString("sCamDesUsu") + ":");
                            label.setPadding(5, 30, 5, 0);
                            boxFormDocumento.addView(label);
                            input.setPadding(input.getPaddingLeft(), 0,
                                    input.getPaddingRight(), input.getPaddingBottom());
                        } else {
                            input.setHint((campos.getJSONObject(i)).getString("sCamDesUsu"));
                        }
                        InputFilter[] filterArray = new InputFilter[1];
                        // Caps the input at iLongitud characters; date fields replace this cap
                        // with 10, the length of dd/MM/yyyy.
                        filterArray[0] = new InputFilter.LengthFilter(campoK.getInt("iLongitud"));
                        input.setFilters(filterArray);
                        input.setId(campoK.getInt("iCamId"));
                        int tipo = -1;
                        // Maps the one-letter sCamTipo to a code from 0 to 7; an unknown letter
                        // leaves -1, which the next switch treats as plain text.
                        switch (campoK.getString("sCamTipo")) {
                            case "f":
                                tipo = 0;
                                break;
                            case "n":
                                tipo = 1;
                                break;
                            case "e":
                                tipo = 2;
                                break;
                            case "h":
                                tipo = 3;
                                break;
                            case "x":
                                tipo = 4;
                                break;
                            case "r":
                                tipo = 5;
                                break;
                            case "b":
                                tipo = 6;
                                break;
                            case "c":
                                tipo = 7;
                                break;
                        }
                        // Code 0 opens a date picker, 1, 2, 6 and 7 take numbers, 3 takes an email
                        // address, 4 plain text and 5 multi-line text of at least three lines.
                        switch (tipo) {
                            case 0:
                                input.setInputType(InputType.TYPE_CLASS_DATETIME);
                                filterArray[0] = new InputFilter.LengthFilter(10);
                                input.setFilters(filterArray);
                                input.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_calendar), null);
                                // Not focusable, so the date text can only come from the picker.
                                input.setFocusable(false);
                                final EditText opc = input;
                                input.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DatePickerDialog mDatePicker = new DatePickerDialog(CargaProcuracion.this, new DatePickerDialog.OnDateSetListener() {
                                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                                                int monthDisplay = selectedmonth + 1;
                                                String mes;
                                                String dia;
                                                if (monthDisplay < 10) mes = "0" + monthDisplay;
                                                else mes = String.valueOf(monthDisplay);
                                                if (selectedday < 10) dia = "0" + selectedday;
                                                else dia = String.valueOf(selectedday);
                                                String miFecha = dia + "/" + mes + "/" + selectedyear;
                                                opc.setText(miFecha);
                                            }
                                        }, mYear, mMonth, mDay);
                                        mDatePicker.setTitle("Seleccionar fecha");
                                        mDatePicker.show();
                                    }
                                });
                                break;
                            case 1:
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 2:
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 3:
                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case 4:
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                            case 5:
                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
                                input.setMinLines(3);
                                break;
                            case 6:
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 7:
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            default:
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                        }
                        boxFormDocumento.addView(input);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error stops building the remaining fields; those already added stay and the
            // box is still shown.
            e.printStackTrace();
        }
        boxDocumento.setVisibility(View.VISIBLE);

    }

    /**
     * Reloads the follow-up events of the event at key and shows them as a multiple-choice list,
     * marking listaSiguientes as required; with no follow-ups the box is hidden and the
     * requirement dropped.
     */
    private void cargarListaSiguientes(int key) {
        final View formView = findViewById(procuracionNueva.get(key).idView);
        procuracionNueva.get(key).cargaSiguientes();
        if (procuracionNueva.get(key).getSiguientes().size() > 0) {
            ListView listaSiguientes = (ListView) findViewById(procuracionNueva.get(key).idView).findViewById(R.id.listaSiguientes);
            ArrayAdapter<MovProcuracion> adapter = new ArrayAdapter<>(this, R.layout.lista_eventos_multiple_choice, android.R.id.text1, procuracionNueva.get(key).getSiguientes());
            listaSiguientes.setAdapter(adapter);
            // Gives the list a fixed height that fits all rows.
            setListViewHeightBasedOnItems(listaSiguientes);
            formView.findViewById(R.id.boxListV).setVisibility(View.VISIBLE);
            procuracionNueva.get(key).obligatorios.add(R.id.listaSiguientes);
        } else {
            formView.findViewById(R.id.boxListV).setVisibility(View.GONE);
            // remove gets an Integer so the id is removed as a value; a plain int would be taken
            // as a list index.
            if (procuracionNueva.get(key).obligatorios.contains(R.id.listaSiguientes))
                procuracionNueva.get(key).obligatorios.remove(Integer.valueOf(R.id.listaSiguientes));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_save holds the guardar item handled below.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
            case R.id.guardar:
                // Saving happens inside validarFormularios only when every check passes.
                validarFormularios();

                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks each form, raising one flag per kind of error, then shows a single dialog listing
     * each kind found, or saves when none is found. Each checked text field first gets the ok
     * background and then the error background and red hint if empty, so fields fixed since the
     * last attempt lose their error look.
     */
    private void validarFormularios() {
        boolean error = false;
        boolean errorEntidadParalela = false;
        boolean errorSeleccionDoc = false;
        boolean camposIncompletos = false;
        boolean errorSiguientes = false;
        String msjError = "";
        for (int i = 0; i < procuracionNueva.size(); i++) {
            MovProcuracion itemMov = procuracionNueva.get(i);
            // A form that generates a parallel procuration needs an entity picked.
            if (itemMov.generaParalela && itemMov.iUdId == 0) {
                errorEntidadParalela = true;
                error = true;

            }
            // Events 22 and 104 both need a chosen document.
            if (itemMov.iEvtId == 22 && itemMov.iDocId == 0) {
                errorSeleccionDoc = true;
                error = true;
            }
            if (itemMov.iEvtId == 104 && itemMov.iDocId == 0) {
                errorSeleccionDoc = true;
                error = true;
            }
            // The entry date and the document's required fields are checked only for event 22 once
            // a document is chosen.
            if (itemMov.iEvtId == 22 && itemMov.iDocId > 0) {
                EditText fecha_ingreso = (EditText) findViewById(itemMov.idView).findViewById(R.id.fecha_ingreso);
                String ff = fecha_ingreso.getText().toString().trim();
                fecha_ingreso.setBackground(getResources().getDrawable(R.drawable.ok));
                if (ff.length() == 0) {
                    fecha_ingreso.setBackground(getResources().getDrawable(R.drawable.error));
                    fecha_ingreso.setHintTextColor(getResources().getColor(R.color.rojo3));
                    camposIncompletos = true;
                    error = true;
                }
                // Required fields are read only when oDocumentoAlta holds an "oDocumento" key.
                if (itemMov.oDocumentoAlta.has("oDocumento")) {
                    try {
                        JSONArray campos = itemMov.oDocumentoAlta.getJSONArray("lCampoArmado");
                        if (campos.length() > 0) {
                            for (int u = 0; u < campos.length(); u++) {
                                JSONObject camp = campos.getJSONObject(u);
                                if (camp.getBoolean("bObligatorio")) {
                                    View vistaCam = findViewById(itemMov.idView).findViewById(camp.getInt("iCamId"));
                                    // Only text inputs are tested here.
                                    if (vistaCam instanceof EditText) {
                                        final EditText ve = (EditText) vistaCam;
                                        String valor = ve.getText().toString().trim();
                                        ve.setBackground(getResources().getDrawable(R.drawable.ok));
                                        if (valor.length() == 0) {
                                            ve.setBackground(getResources().getDrawable(R.drawable.error));
                                            ve.setHintTextColor(getResources().getColor(R.color.rojo3));
                                            camposIncompletos = true;
                                            error = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The fields in defaults are required on every form, whatever its event.
            for (int ob = 0; ob < defaults.length; ob++) {
                EditText campo = (EditText) findViewById(itemMov.idView).findViewById(defaults[ob]);
                String texto = campo.getText().toString().trim();
                campo.setBackground(getResources().getDrawable(R.drawable.ok));
                if (texto.length() == 0) {
                    campo.setBackground(getResources().getDrawable(R.drawable.error));
                    campo.setHintTextColor(getResources().getColor(R.color.rojo3));
                    camposIncompletos = true;
                    error = true;
                }
            }
            // Same rule as in generaVista: only events other than 22 and 104 have a provision
            // date.
            if (itemMov.iEvtId != 22 && itemMov.iEvtId != 104) {
                EditText campo = (EditText) findViewById(itemMov.idView).findViewById(R.id.fecha_proveido);
                String texto = campo.getText().toString().trim();
                campo.setBackground(getResources().getDrawable(R.drawable.ok));
                if (texto.length() == 0) {
                    campo.setBackground(getResources().getDrawable(R.drawable.error));
                    campo.setHintTextColor(getResources().getColor(R.color.rojo3));
                    camposIncompletos = true;
                    error = true;
                }
            }
            // At least one follow-up must be checked. The checked-position array can hold entries
            // whose value is false, so each value is tested: checking row 2 and then unchecking it
            // leaves key 2 with false, size 1 and ok false, which is an error.
            if (itemMov.getSiguientes().size() > 0) {
                ListView LS = (ListView) findViewById(itemMov.idView).findViewById(R.id.listaSiguientes);
                SparseBooleanArray checkedItems = LS.getCheckedItemPositions();
                if (checkedItems.size() > 0) {
                    boolean ok = false;
                    for (int ll = 0; ll < checkedItems.size(); ll++) {
                        if (checkedItems.valueAt(ll)) {
                            ok = true;
                        }
                    }
                    if (!ok) {
                        errorSiguientes = true;
                        error = true;
                    }
                } else {
                    errorSiguientes = true;
                    error = true;
                }
            }
        }

        // Each kind of error adds one bullet line, whatever the number of forms that raised it.
        if (error) {
            if (errorEntidadParalela)
                msjError += "\n\u2022 Falta seleccionar entidad para procuración paralela. \n";
            if (errorSeleccionDoc) msjError += "\n\u2022 Falta seleccionar documento. \n";
            if (camposIncompletos)
                msjError += "\n\u2022 Debe completar todos los campos obligatorios. \n";
            if (errorSiguientes) msjError += "\n\u2022 Falta seleccionar evento Siguiente. \n";
            AlertDialog.Builder alertaForm = new AlertDialog.Builder(CargaProcuracion.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            alertaForm.setTitle("Formulario incompleto");
            alertaForm.setMessage(msjError).show();

        } else {
            guardarProcuracion();
        }
    }

    /**
     * Builds the request, sends it with GrabaProcuracion and shows the reply's Mensaje. A reply
     * with TipoMensaje "M" counts as success: cancelling that dialog opens VistaProcuracion and
     * closes this screen. Any other reply is shown under an Error title and the form stays open.
     */
    private void guardarProcuracion() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard before sending.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        generarJson();

        // P_Nueva is empty when generarJson failed: it then drops what it had put.
        if (P_Nueva.length() > 0) {
            JSONObject jres = miExp.GrabaProcuracion(P_Nueva);
            final AlertDialog.Builder alertaForm = new AlertDialog.Builder(CargaProcuracion.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

            try {
                // If the reply has Mensaje but no TipoMensaje, getString throws and the catch
                // below skips the dialog.
                if (jres.has("Mensaje") && jres.getString("TipoMensaje").equals("M")) {

                    alertaForm.setTitle("¡Listo!");

                    // The dialog has no buttons, so leaving the screen happens only when it is
                    // cancelled.
                    alertaForm.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            findViewById(R.id.formulariosLista).setVisibility(View.GONE);
                            Intent intent = new Intent(CargaProcuracion.this, VistaProcuracion.class);
                            // CLEAR_TOP finishes the activities above VistaProcuracion when it is
                            // already in the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            CargaProcuracion.this.finish();
                        }
                    });

                    alertaForm.setMessage(jres.getString("Mensaje")).show();
                } else {
                    alertaForm.setTitle("Error");
                    alertaForm.setMessage(jres.getString("Mensaje")).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "No se pueden obtener los datos ingresados.", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Fills P_Nueva with the file's Co_Id, Tr_Id and Ctp_Id and a procuracion array. For each
     * event it adds the event's toJson with the form's dates, comment, foja and document values,
     * then one FUT entry per checked follow-up, or a single "SIN EVENTO PROXIMO" FUT entry when
     * the event has no follow-ups. On any JSONException P_Nueva becomes an empty object, which
     * guardarProcuracion treats as failure.
     */
    private void generarJson() {
        try {
            P_Nueva.put("Co_Id", miExp.co_id);
            P_Nueva.put("Tr_Id", miExp.tr_id);
            P_Nueva.put("Ctp_Id", miExp.ctp_id);

            JSONArray JAprocuracion = new JSONArray();

            for (int i = 0; i < procuracionNueva.size(); i++) {
                MovProcuracion evento = procuracionNueva.get(i);
                View formEvt = findViewById(evento.idView);
                // toJson gives the base object; the values read from the form are put on top of
                // it.
                JSONObject mov = evento.toJson();

                if (evento.iEvtId != 22 && evento.iEvtId != 104) {
                    try {
                        EditText obF = (EditText) formEvt.findViewById(R.id.fecha_proveido);
                        String fechaP = obF.getText().toString().trim();
                        // The dd/MM/yyyy text becomes epoch milliseconds wrapped as "/Date(ms)/",
                        // so 1000 ms gives "/Date(1000)/". On a ParseException dFechaprov is not
                        // written here, and the rest of the event is still added.
                        Date mDate = formatter.parse(fechaP);
                        long FP = mDate.getTime();
                        String ffpp = "/Date(" + FP + ")/";
                        mov.put("dFechaprov", ffpp);
                        System.out.println(ffpp);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                EditText coment = (EditText) formEvt.findViewById(R.id.comentarios);
                String comentario = coment.getText().toString().trim();
                mov.put("sComentMov", comentario);
                EditText foja = (EditText) formEvt.findViewById(R.id.foja);
                String fojaS = foja.getText().toString().trim();
                mov.put("sFoja", fojaS);

                // Only events carrying oDocumentoAlta get a docAlta object, with the entry date,
                // iDocId and field values.
                if (evento.oDocumentoAlta != null) {
                    JSONObject docAlta = new JSONObject();
                    try {
                        EditText obFi = (EditText) formEvt.findViewById(R.id.fecha_ingreso);
                        String fing = obFi.getText().toString().trim();
                        Date mDate = formatter.parse(fing);
                        long FI = mDate.getTime();
                        String ffii = "/Date(" + FI + ")/";
                        docAlta.put("dFechaIng", ffii);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    docAlta.put("iDocId", evento.iDocId);

                    // getJSONArray throws when lCampoArmado is missing, and the catch at the end
                    // then empties the whole request.
                    if (evento.oDocumentoAlta.getJSONArray("lCampoArmado").length() > 0) {
                        JSONArray camposValores = new JSONArray();
                        JSONArray camposDoc = evento.oDocumentoAlta.getJSONArray("lCampoArmado");
                        for (int c = 0; c < camposDoc.length(); c++) {
                            JSONObject campoValor = new JSONObject();
                            JSONObject campoDoc = camposDoc.getJSONObject(c);
                            // Looks the field up by iCamId inside this form only; when no EditText
                            // or Spinner is found, sValor stays "".
                            View vistaCampo = formEvt.findViewById(campoDoc.getInt("iCamId"));
                            String value = "";
                            if (vistaCampo instanceof EditText) {
                                value = ((EditText) vistaCampo).getText().toString().trim();
                            } else if (vistaCampo instanceof Spinner) {
                                // The adapter's item ids are the BuscaTabla rows' iDetId, so
                                // sValor for a lookup field is the chosen row's detail id.
                                value = String.valueOf(((Spinner) vistaCampo).getSelectedItemId());
                            }

                            campoValor.put("iCamId", campoDoc.getInt("iCamId"));
                            campoValor.put("sValor", value);
                            camposValores.put(campoValor);
                        }

                        docAlta.put("lcamposvalores", camposValores);
                    }
                    mov.put("oDocumentoAlta", docAlta);

                }
                JAprocuracion.put(mov);
                // Follow-ups are added right after their parent event, so each event is followed
                // by its FUT entries.
                if (evento.getSiguientes().size() > 0) {
                    ListView LS = (ListView) formEvt.findViewById(R.id.listaSiguientes);
                    SparseBooleanArray checkedItems = LS.getCheckedItemPositions();
                    if (checkedItems.size() > 0) {
                        for (int ll = 0; ll < checkedItems.size(); ll++) {
                            if (checkedItems.valueAt(ll)) {
                                // keyAt gives the adapter position of a checked row; that
                                // MovProcuracion is marked FUT and takes the parent's iUdId and
                                // iUsId before being serialised.
                                MovProcuracion miSelec = (MovProcuracion) LS.getAdapter().getItem(checkedItems.keyAt(ll));
                                miSelec.sTipoMov = "FUT";
                                miSelec.iUdId = evento.iUdId;
                                miSelec.iUsId = evento.iUsId;
                                JSONObject fut = miSelec.toJson();
                                JAprocuracion.put(fut);

                            }
                        }
                    }
                } else {
                    // With no follow-ups the event still gets one FUT entry, carrying the parent's
                    // iUdId and iUsId.
                    MovProcuracion sinEvtProx = new MovProcuracion();
                    sinEvtProx.iUdId = evento.iUdId;
                    sinEvtProx.sDescMov = "SIN EVENTO PROXIMO";
                    sinEvtProx.sTipoMov = "FUT";
                    sinEvtProx.iUsId = evento.iUsId;
                    JSONObject sig = sinEvtProx.toJson();
                    JAprocuracion.put(sig);
                }
            }

            // put replaces existing keys, so a second call overwrites the values of an earlier
            // one.
            P_Nueva.put("procuracion", JAprocuracion);

        } catch (JSONException e) {
            e.printStackTrace();
            P_Nueva = new JSONObject();
        }

    }

    /**
     * Sets the list height to the sum of its rows' measured heights plus dividers and padding, so
     * every row shows at once without scrolling inside the list. Nothing changes when the list has
     * no adapter.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is built fresh with no recycled view and measured at most 320 dp wide
                // with unbounded height.
                View item = listAdapter.getView(itemPos, null, listView);
                // Converts 320 dp to pixels: at density 2.0 that is 640 px.
                float px = 320 * (listView.getResources().getDisplayMetrics().density);
                item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // More than five rows add 50 px: six rows of 100 px measure 650 px before dividers and
            // padding.
            if (numberOfItems > 5) totalItemsHeight = totalItemsHeight + 50;
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            // Asks for a new layout pass so the new height takes effect.
            listView.requestLayout();

        }

    }
}
