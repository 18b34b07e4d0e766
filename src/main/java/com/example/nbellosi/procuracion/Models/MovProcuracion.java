/*
 * One movement of a procuración as sent to and received from the API, with helpers that load its
 * document structure and its possible next events through static calls on ExpedienteLegal.
 */
package com.example.nbellosi.procuracion.Models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MovProcuracion implements Serializable{
    //Comun tanto para Movimiento genérico como para Juzgado + Evento + Documento
    public String dFechaMov;
    public String sTipoMov, sComentMov, sDescMov, sFoja, dFechaProv;
    public int iUsId, iDocId, iEvtId,iEvId,  iUdId, idView;
    public String sDescUdId;
    /**
     * Being transient, oDocumentoAlta and validacion are skipped by serialization and come back
     * null in a deserialized copy.
     */
    public transient JSONObject oDocumentoAlta; //Si tiene documento lo deja inicializado en la carga de mov se debe tomar de ahi
    public ArrayList<Integer> obligatorios = new ArrayList<Integer>();
    public Boolean generaParalela = false;
    public transient JSONObject validacion;


    private ArrayList<MovProcuracion> siguientes = new ArrayList<MovProcuracion>();

    public ArrayList<MovProcuracion> getSiguientes() {
        return siguientes;
    }

    /**
     * Overwrites oDocumentoAlta with the BuscaEstructura reply for iDocId; an empty object means
     * nothing came back or the lookup failed.
     */
    public void cargaDocumento(){
        this.oDocumentoAlta = ExpedienteLegal.BuscaEstructura(this.iDocId);
    }

    public void cargaSiguientes(){
        // With iEvtId 12, iUdId 4 and iDocId 0 the request path becomes
        // "Procuracion/BuscaProxima/12/4/0".
        String miParamSig= this.iEvtId+"/"+this.iUdId+"/"+this.iDocId;
        this.setSiguientes(ExpedienteLegal.ProcuracionListaFuturosEventos(miParamSig));
    }

    public void setSiguientes(ArrayList<MovProcuracion> siguientes) {
        this.siguientes = siguientes;
    }

    @Override
    public String toString() {
        return this.sDescMov;
    }

    public Gson toGson(){
        Gson gson = new Gson();
        gson.toJson(this);
        return gson;
    }

    /**
     * Only these six fields are sent; comments, dates, foja and the lists are left out.
     */
    public JSONObject toJson(){
        JSONObject js = new JSONObject();
        try {
            js.put("iUdId",this.iUdId);
            js.put("iEvtId", this.iEvtId);
            js.put("iDocId",this.iDocId);
            js.put("sDescMov",this.sDescMov);
            js.put("iUsId",this.iUsId);
            js.put("sTipoMov",this.sTipoMov);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }
}
