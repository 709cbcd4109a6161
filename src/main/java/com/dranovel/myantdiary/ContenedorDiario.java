/*
 * Read-only holder for one diary's values, set once by the constructor and exposed only through
 * getters. All eleven fields are Strings, counts and dates included.
 */
package com.dranovel.myantdiary;

/**
 * The class itself is package-private, so its public constructor and getters are only usable from
 * inside com.dranovel.myantdiary.
 */
class ContenedorDiario {

    private String id_diario;
    private String usuario;
    private String titulo;
    private String especie;
    private String fecha_creado;
    private String fecha_actualizado;
    private String imagen;
    private String likes;
    private String visitas;
    private String seguidores;
    private String dias;

    /**
     * Parameter order differs from field order: titulo comes before usuario here, the reverse of
     * the declarations. Because every parameter is a String, a caller that mixes up the two still
     * compiles and ends with the title and the user swapped.
     */
    public ContenedorDiario(String id_diario, String titulo, String usuario, String especie, String fecha_creado, String fecha_actualizado, String imagen, String likes, String visitas, String seguidores, String dias) {
        this.id_diario = id_diario;
        this.usuario = usuario;
        this.titulo = titulo;
        this.especie = especie;
        this.fecha_creado = fecha_creado;
        this.fecha_actualizado = fecha_actualizado;
        this.imagen = imagen;
        this.likes = likes;
        this.visitas = visitas;
        this.seguidores = seguidores;
        this.dias = dias;
    }

    public String getId_diario() {
        return this.id_diario;
    }

    public String getUsuario() {
        return this.usuario;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public String getEspecie() {
        return this.especie;
    }

    public String getFecha_creado() { return this.fecha_creado; }

    public String getFecha_actualizado() {
        return this.fecha_actualizado;
    }

    public String getImagen() {
        return this.imagen;
    }

    public String getLikes() { return this.likes; }

    public String getVisitas() {
        return this.visitas;
    }

    public String getSeguidores() {
        return this.seguidores;
    }

    public String getDias() {
        return this.dias;
    }
}
