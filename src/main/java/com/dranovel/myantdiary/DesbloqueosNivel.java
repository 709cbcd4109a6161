/*
 * Holds a fixed table of level unlocks and answers three queries on it: which limits a rise from
 * one level to another grants, whether a level allows a given amount of a kind, and the highest
 * amount a level allows. Within each tipo, the rows run in ascending level with ascending
 * cantidad. estaDesbloqueado and obtenerMaximoValor stop scanning early and depend on that order,
 * so a new row must be inserted at its place within its kind rather than appended at the end.
 */
package com.dranovel.myantdiary;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class DesbloqueosNivel {
    /**
     * Text and image rows start at level 1, while YouTube starts at 7 and both video kinds start
     * at 10; below a kind's first level, obtenerMaximoValor returns 0 for it.
     */
    private static final ArrayList<Desbloqueo> desbloqueos = new ArrayList<>(Arrays.asList(
            new Desbloqueo(1, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 1),
            new Desbloqueo(5, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 2),
            new Desbloqueo(12, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 3),
            new Desbloqueo(18, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 4),
            new Desbloqueo(27, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 5),
            new Desbloqueo(39, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 6),
            new Desbloqueo(50, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 7),
            new Desbloqueo(62, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 8),
            new Desbloqueo(74, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 9),
            new Desbloqueo(87, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 10),
            new Desbloqueo(99, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 11),

            new Desbloqueo(1, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 1),
            new Desbloqueo(5, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 2),
            new Desbloqueo(12, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 3),
            new Desbloqueo(19, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 4),
            new Desbloqueo(29, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 5),
            new Desbloqueo(42, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 6),
            new Desbloqueo(55, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 7),
            new Desbloqueo(67, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 8),
            new Desbloqueo(79, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 9),
            new Desbloqueo(99, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 10),

            new Desbloqueo(10, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, 1),
            new Desbloqueo(40, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, 2),
            new Desbloqueo(75, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, 3),
            new Desbloqueo(99, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, 4),

            new Desbloqueo(10, Desbloqueo.PESO_VIDEO, 30),
            new Desbloqueo(20, Desbloqueo.PESO_VIDEO, 50),
            new Desbloqueo(40, Desbloqueo.PESO_VIDEO, 75),
            new Desbloqueo(50, Desbloqueo.PESO_VIDEO, 100),
            new Desbloqueo(75, Desbloqueo.PESO_VIDEO, 150),
            new Desbloqueo(99, Desbloqueo.PESO_VIDEO, 200),

            new Desbloqueo(7, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 1),
            new Desbloqueo(24, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 2),
            new Desbloqueo(45, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 3),
            new Desbloqueo(78, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 4),
            new Desbloqueo(99, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 5)
    ));

    /**
     * Returns a five-slot array indexed by tipo. Each slot holds the last row of that kind whose
     * level lies in (nivelAnterior, nivelActual], or null if there is none, and because rows
     * ascend within a kind, that row is the highest one reached; if nivelActual is not above
     * nivelAnterior, every slot is null.
     */
    static Desbloqueo[] buscarDesbloqueados(int nivelAnterior, int nivelActual) {
        Desbloqueo[] desbloqueos = { null, null, null, null, null };

        for (Desbloqueo desbloqueo: DesbloqueosNivel.desbloqueos) {
            // Example from level 4 to 12: text rows 5 and 12 match, and 12 (cantidad 3) overwrites
            // 5; image row 12 gives 3, video and PESO_VIDEO rows 10 give 1 and 30MB, and YouTube
            // row 7 gives 1.
            if (desbloqueo.nivelDesbloqueo > nivelAnterior && desbloqueo.nivelDesbloqueo <= nivelActual) {
                // tipo is used directly as the index, so it must stay within 0 to 4.
                desbloqueos[desbloqueo.tipo] = desbloqueo;
            }
        }

        return desbloqueos;
    }

    /**
     * Scans the rows of one kind in ascending level. It returns true at the first row within nivel
     * whose cantidad covers the request, and false at the first row above nivel. Example for
     * images at nivel 20: cantidad 4 is true at row 19, while cantidad 5 reaches row 29 and gets
     * false.
     */
    static boolean estaDesbloqueado(int nivel, int tipo, int cantidad) {
        for (Desbloqueo desbloqueo: DesbloqueosNivel.desbloqueos) {
            if (desbloqueo.tipo == tipo) {
                if (desbloqueo.nivelDesbloqueo > nivel)
                    return false;
                else if (desbloqueo.cantidad >= cantidad)
                    return true;
            }
        }

        // Reached when tipo has no rows or every row is within nivel but none has enough cantidad,
        // such as text at nivel 99 asking for 12.
        return false;
    }

    /**
     * Returns the cantidad of the last row of this kind at or below nivel, or 0 if there is none.
     * Example: nivel 45 with PESO_VIDEO passes rows 10, 20 and 40, then stops at 50, returning 75.
     */
    static int obtenerMaximoValor(int nivel, int tipo) {
        int maximo = 0;
        for (Desbloqueo desbloqueo: DesbloqueosNivel.desbloqueos) {
            if (desbloqueo.tipo == tipo) {
                // Leaving the whole loop here loses nothing, since the later rows of this kind
                // only have higher levels.
                if (desbloqueo.nivelDesbloqueo > nivel)
                    break;
                else
                    maximo = desbloqueo.cantidad;
            }
        }

        return maximo;
    }
}
