/*
 * Holds one document entry; toString returns its description, sDocDes.
 */
package com.example.nbellosi.procuracion.Models;

public class Documento {

    public int iDocId;
    public int iItem;
    public String sDocDes;
    public String dFechaIng;

    @Override
    public String toString() {
        return this.sDocDes;
    }
}
