/*
 * Read-only holder for one offer's six String values. The constructor sets them once, and the
 * getters return them.
 */
package com.dranovel.myantdiary;

public class ContenedorOferta {

    private String id_oferta;
    private String tienda;
    private String titulo;
    private String logo;
    private String fecha_fin;
    private String role;

    /**
     * titulo comes before tienda in the parameters, the reverse of the field order. Since both are
     * Strings, a swapped call still compiles.
     */
    ContenedorOferta(String id_oferta, String titulo, String tienda, String logo, String fecha_fin, String role) {
        this.id_oferta = id_oferta;
        this.tienda = tienda;
        this.titulo = titulo;
        this.logo = logo;
        this.fecha_fin = fecha_fin;
        this.role = role;
    }

    String getId_oferta() {
        return id_oferta;
    }

    String getTienda() {
        return tienda;
    }

    public String getTitulo() {
        return titulo;
    }

    String getLogo() {
        return logo;
    }

    String getFecha_fin() {
        return fecha_fin;
    }

    String getRole() {
        return role;
    }
}
