/*
 * Serializable record of one movement, with numeric ids, dates held as strings, a description and
 * an observation. toString returns evt_descripcion, and AdapterListMov reads these fields to fill
 * its rows.
 */
package com.example.nbellosi.procuracion.Models;

import java.io.Serializable;

public class ExpMovimiento implements Serializable {

    public int tr_id;
    public int ctp_id;
    public int ev_id;
    public int us_id;
    public int co_id;
    public int evt_id;
    public String ev_fecha_proveido;
    public String evt_descripcion;
    public String evc_observacion;
    public String ev_foja;
    public String evc_fecha;

    @Override
    public String toString() {
        return this.evt_descripcion;
    }
}
