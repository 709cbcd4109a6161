/*
 * Read-only holder for one notification. The constructor stores five Strings, and getters return
 * them; getValor is the only package-private getter.
 */
package com.dranovel.myantdiary;

public class ContenedorNotificacion {

    private String titulo;
    private String text;
    private String fecha;
    private String type;
    private String valor;

    ContenedorNotificacion(String titulo, String text, String fecha, String type, String valor) {
        this.titulo = titulo;
        this.text = text;
        this.fecha = fecha;
        this.type = type;
        this.valor = valor;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public String getText() {
        return this.text;
    }

    public String getFecha() {
        return this.fecha;
    }

    public String getType() {
        return this.type;
    }

    String getValor() {
        return this.valor;
    }
}
