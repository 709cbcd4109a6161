/*
 * Read-only holder for one day entry. The constructor fills every field, and getters return them
 * unchanged. leido is the only int; counts such as visitas, likes and comentarios are kept as
 * Strings.
 */
package com.dranovel.myantdiary;

public class ContenedorDia {

    private String id_dia;
    private String titulo;
    private String fecha_creado;
    private String dia;
    private String visitas;
    private String likes;
    private String comentarios;
    private String dias;
    private int leido;

    /**
     * All arguments but leido are Strings, so swapping two of them at a call site, for example
     * visitas and likes, still compiles; id_dia comes first in the parameter list even though it
     * is assigned third.
     */
    ContenedorDia(String id_dia, String titulo, String fecha_creado, String dia, String visitas, String likes, String comentarios, String dias, int leido) {
        this.titulo = titulo;
        this.fecha_creado = fecha_creado;
        this.id_dia = id_dia;
        this.dia = dia;
        this.visitas = visitas;
        this.likes = likes;
        this.comentarios = comentarios;
        this.dias = dias;
        this.leido = leido;
    }

    /**
     * This getter and getLeido are package-private, while the other getters are public.
     */
    String getId_dia() {
        return id_dia;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getFecha_creado() {
        return fecha_creado;
    }

    public String getDia() {
        return dia;
    }

    public String getVisitas() {
        return visitas;
    }

    public String getLikes() {
        return likes;
    }

    public String getComentarios() {
        return comentarios;
    }

    public String getDias() {
        return dias;
    }

    int getLeido() {
        return leido;
    }
}
