/*
 * Groups the movements of one entity in a folder: Ultima and Futura are filled by
 * ExpedienteLegal.BusquedaProcuracion and guardarEventoSiguiente, while Nueva gathers the
 * movements of a new procuración.
 */
package com.example.nbellosi.procuracion.Models;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class Procuracion implements Serializable{
    public int idEntidad;
    public String descEntidad;
    public int validado = 0;
    //Movimientos de la ultima procuracion
    public ArrayList<MovProcuracion> Ultima = new ArrayList<MovProcuracion>();
    //Array para controlar los movimientos futuros del expediente
    public ArrayList<MovProcuracion> Futura = new ArrayList<MovProcuracion>();

    //Array para alimentar la nueva procuracion
    public ArrayList<MovProcuracion> Nueva = new ArrayList<MovProcuracion>();

    /**
     * The returned array holds only Nueva, one MovProcuracion.toJson object per element in list
     * order; Ultima and Futura are not included.
     */
    public JSONArray toJson() {
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        try {
            ow.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        JSONArray js = new JSONArray();
        for(int i=0; i<this.Nueva.size(); i++) {
            js.put(this.Nueva.get(i).toJson());
        }
        return js;
    }
}
