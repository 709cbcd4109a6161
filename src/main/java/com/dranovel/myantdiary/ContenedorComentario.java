/*
 * Read-only holder for one comment's values: the constructor sets all seven fields, and the class
 * has only getters, no setters. Every value except owner is a String, replies included.
 */
package com.dranovel.myantdiary;

public class ContenedorComentario {

    private String id;
    private String texto;
    private String fecha;
    private String user;
    private String user_id;
    private boolean owner;
    private String replies;

    /**
     * Package-private, so instances can only be built from inside com.dranovel.myantdiary.
     */
    ContenedorComentario(String id, String texto, String fecha, String user, String user_id, boolean owner, String replies) {
        this.id = id;
        this.texto = texto;
        this.fecha = fecha;
        this.user = user;
        this.user_id = user_id;
        this.owner = owner;
        this.replies = replies;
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

    String getReplies() {
        return replies;
    }
}
