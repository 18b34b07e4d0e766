/*
 * Callback that hands a chosen MovProcuracion to its implementer.
 */
package com.example.nbellosi.procuracion.Models;

public interface selectedEvent{
        void onSelectedData(MovProcuracion movimiento);
}
