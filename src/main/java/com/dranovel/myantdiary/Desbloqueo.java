/*
 * Describes one level-gated limit: from level nivelDesbloqueo on, the limit of kind tipo becomes
 * cantidad. toString renders that limit as a Spanish sentence.
 */
package com.dranovel.myantdiary;

class Desbloqueo {

    /**
     * The kinds 0 to 4 double as indexes into the five-slot array of
     * DesbloqueosNivel.buscarDesbloqueados, so a new kind needs a new slot there.
     */
    static final int CANTIDAD_BLOQUE_TEXTO = 0;
    static final int CANTIDAD_BLOQUE_IMAGEN = 1;
    static final int CANTIDAD_BLOQUE_VIDEO = 2;
    static final int CANTIDAD_BLOQUE_YOUTUBE = 3;
    static final int PESO_VIDEO = 4;

    int nivelDesbloqueo;
    int tipo;
    int cantidad;

    Desbloqueo(int nivelDesbloqueo, int tipo, int cantidad) {
        this.nivelDesbloqueo = nivelDesbloqueo;
        this.tipo = tipo;
        this.cantidad = cantidad;
    }

    @Override
    public String toString() {
        // cantidad 1 picks the singular wording, and any other value, 0 included, picks the
        // plural; for example 3 with CANTIDAD_BLOQUE_IMAGEN gives "3 imágenes por post."
        switch (tipo) {
            case CANTIDAD_BLOQUE_TEXTO:
                if (cantidad == 1)
                    return cantidad + " bloque de texto por post.";
                else
                    return cantidad + " bloques de texto por post.";
            case CANTIDAD_BLOQUE_IMAGEN:
                if (cantidad == 1)
                    return cantidad + " imagen por post.";
                else
                    return cantidad + " imágenes por post.";
            case CANTIDAD_BLOQUE_VIDEO:
                if (cantidad == 1)
                    return cantidad + " video por post.";
                else
                    return cantidad + " videos por post.";
            case CANTIDAD_BLOQUE_YOUTUBE:
                if (cantidad == 1)
                    return cantidad + " video de YouTube por post.";
                else
                    return cantidad + " videos de YouTube por post.";
            // This kind has no singular/plural split: cantidad 30 reads "Máximo de 30MB por
            // video."
            case PESO_VIDEO:
                return "Máximo de " + cantidad + "MB por video.";

        }

        // Reached only when tipo is outside 0 to 4; the result is then Object's default
        // class-and-hash text.
        return super.toString();
    }
}
