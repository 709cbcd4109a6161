/*
 * Read-only holder for one reply. It has the same fields as ContenedorComentario minus replies,
 * and the same package-private constructor and getOwner.
 */
package com.dranovel.myantdiary;

public class ContenedorRespuesta {

    private String id;
    private String texto;
    private String fecha;
    private String user;
    private String user_id;
    private boolean owner;

    ContenedorRespuesta(String id, String texto, String fecha, String user, String user_id, boolean owner) {
        this.id = id;
        this.texto = texto;
        this.fecha = fecha;
        this.user = user;
        this.user_id = user_id;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public String getTexto() {
        return texto;
    }

    public String getFecha() {
        return fecha;
    }

    public String getUser() {
        return user;
    }

    public String getUser_id() {
        return user_id;
    }

    boolean getOwner() {
        return owner;
    }
}
