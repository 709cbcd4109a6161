package com.dranovel.myantdiary;

/**
 * Holder for one user profile; only seguido changes after construction, when the user is followed
 * or unfollowed. seguido and seguidos are distinct fields.
 * Only nivel is numeric; the counts are strings.
 */
public class ContenedorUsuario {

    private String id_usuario;
    private String logo;
    private String username;
    private String seguido;
    private String seguidores;
    private String descripcion;
    private String diarios;
    private String seguidos;
    private int nivel;

    /**
     * Nine positional arguments, eight of them String. The compiler cannot catch a reordering, so
     * keep call sites in this exact order.
     */
    ContenedorUsuario(String id_usuario, String logo, String username, String seguido, String seguidores, String descripcion, String diarios, String seguidos, int nivel) {
        this.id_usuario = id_usuario;
        this.logo = logo;
        this.username = username;
        this.seguido = seguido;
        this.seguidores = seguidores;
        this.descripcion = descripcion;
        this.diarios = diarios;
        this.seguidos = seguidos;
        this.nivel = nivel;
    }

    String getId_usuario() {
        return id_usuario;
    }

    String getLogo() {
        return logo;
    }

    public String getUsername() {
        return username;
    }

    String getSeguido() {
        return seguido;
    }

    void setSeguido(String seguido) {
        this.seguido = seguido;
    }

    public String getSeguidores() {
        return seguidores;
    }

    String getDescripcion() {
        return descripcion;
    }

    public String getDiarios() {
        return diarios;
    }

    public String getSeguidos() {
        return seguidos;
    }

    int getNivel() {
        return nivel;
    }
}
