/*
 * Serializable record with an ev_id, dates held as strings, names, a vencido flag kept as a string
 * and a numeric Carpeta. toString returns Descripcion.
 */
package com.example.nbellosi.procuracion.Models;

import java.io.Serializable;

public class ExpVencimiento implements Serializable {

    public int ev_id;
    public String Juzgado_x002F_Sala;
    public String Descripcion;
    public String Fecha_x0020_Inicio;
    public String Fecha_x0020_Vencimiento;
    public String Nombre;
    public String Usuario;
    public String Esta_x0020_Vencido;
    public int Carpeta;

    @Override
    public String toString() {
        return this.Descripcion;
    }
}
