/*
 * Collects the absolute endpoint URLs the package uses for its server calls, plus the standard
 * HTTP status codes as named ints. Every URL repeats the same scheme, host and versioned path
 * prefix, so moving to another server or API version means editing each string. Because these are
 * static final literals, Java treats them as compile-time constants and copies their values into
 * the classes that use them, so a changed value reaches a caller only after that caller is
 * recompiled.
 */
package com.dranovel.myantdiary;

public class Constants {

    /**
     * Fields with no access modifier are package-private and reachable only from classes in
     * com.dranovel.myantdiary; URL_LOGOUT on the next line is the only public one.
     */
    static final String URL_LOGIN = "https://app.example/api/v2/auth/login";
    public static final String URL_LOGOUT = "https://app.example/api/v2/auth/logout";
    static final String URL_REGISTER = "https://app.example/api/v2/auth/signup";
    /**
     * Ends with a slash, as do URL_GET_INVITE, URL_GET_FIRST_DAY, URL_GET_DAY_COUNT,
     * URL_BUSCAR_COMENTARIOS, URL_BUSCAR_RESPUESTAS and URL_GET_TOPIC_SUBSCRIBERS; text
     * concatenated onto any of these becomes a new path segment, and text that itself starts with
     * a slash would give a double slash.
     */
    static final String URL_VERIFY_CODE = "https://app.example/api/v2/password/find/";
    static final String URL_CHANGE_PASSWORD = "https://app.example/api/v2/password/reset";
    static final String URL_GET_USER = "https://app.example/api/v2/auth/user";

    /**
     * Holds the same string as URL_GET_AVATAR, but the two are separate constants, so editing one
     * leaves the other on the old path.
     */
    static final String URL_EDITAR_AVATAR = "https://app.example/api/v2/account/avatar";
    static final String URL_GET_AVATAR = "https://app.example/api/v2/account/avatar";
    static final String URL_ELIMINAR_CUENTA = "https://app.example/api/v2/account/delete";
    static final String URL_EDITAR_DESCRIPCION = "https://app.example/api/v2/account/description";
    static final String URL_SET_COUNTRY = "https://app.example/api/v2/account/country";
    static final String URL_GUARDAR_IDIOMA = "https://app.example/api/v2/account/lang";
    static final String URL_GUARDAR_CUENTA = "https://app.example/api/v2/account/save";
    static final String URL_ENVIAR_UID = "https://app.example/api/v2/account/updateuid";
    static final String URL_TOGGLE_USER_FOLLOW = "https://app.example/api/v2/account/follow";
    static final String URL_GET_FOLLOWERS = "https://app.example/api/v2/account/followers";
    static final String URL_LOGIN_ANTIGUO = "https://app.example/api/v2/auth/login-antiguo";
    static final String URL_GET_USER_PANEL = "https://app.example/api/v2/account/panel";
    static final String URL_GET_LAST_LEVEL = "https://app.example/api/v2/account/last-level";
    static final String URL_GET_USER_POINTS = "https://app.example/api/v2/account/points";
    static final String URL_NOTIFICACIONES = "https://app.example/api/v2/account/notifications";
    static final String URL_BUSCAR_FOLLOWS = "https://app.example/api/v2/account/list_follows";
    static final String URL_GET_INVITE = "https://app.example/api/v2/refer/";

    static final String URL_BUSCAR_NOTICIAS = "https://app.example/api/v2/news/list";

    static final String URL_BUSCAR_DIARIOS = "https://app.example/api/v2/diary/list";
    static final String URL_BUSCAR_DIARIOS_FOLLOWS = "https://app.example/api/v2/diary/follows";
    static final String URL_BUSCAR_DIARIOS_USER = "https://app.example/api/v2/diary/user";
    static final String URL_BUSCAR_TENDENCIAS = "https://app.example/api/v2/diary/trends";
    static final String URL_BUSCAR_SUGERENCIAS = "https://app.example/api/v2/diary/suggestions";
    static final String URL_CREAR_DIARIO = "https://app.example/api/v2/diary/create";
    static final String URL_EDITAR_DIARIO = "https://app.example/api/v2/diary/edit";
    static final String URL_EDITAR_DIARIO_IMG = "https://app.example/api/v2/diary/editimg";
    static final String URL_TOGGLE_DIARIO_FOLLOW = "https://app.example/api/v2/diary/follow";
    static final String URL_ELIMINAR_DIARIO = "https://app.example/api/v2/diary/delete";
    static final String URL_GET_DIARIO = "https://app.example/api/v2/diary/get";
    static final String URL_GET_FIRST_DAY = "https://app.example/api/v2/day/first/";
    static final String URL_GET_DAY_COUNT = "https://app.example/api/v2/day/count/";
    static final String URL_BUSCAR_DIAS = "https://app.example/api/v2/day/list";
    static final String URL_BUSCAR_DIA = "https://app.example/api/v2/day/show";
    static final String URL_CREAR_DIA = "https://app.example/api/v2/day/create";
    static final String URL_EDITAR_DIA = "https://app.example/api/v2/day/edit";
    static final String URL_TOGGLE_DIA_LIKE = "https://app.example/api/v2/day/like";
    static final String URL_ELIMINAR_DIA = "https://app.example/api/v2/day/delete";
    static final String URL_VISITAR_DIA = "https://app.example/api/v2/day/visit";
    static final String URL_BUSCAR_COMENTARIOS = "https://app.example/api/v2/comment/list/";
    /**
     * These paths are distinct from URL_BUSCAR_DIA and URL_CREAR_DIA, and each constant can be
     * changed without touching its counterpart.
     */
    static final String URL_BUSCAR_DIA2 = "https://app.example/api/v2/day/show2";
    static final String URL_CREAR_DIA2 = "https://app.example/api/v2/day/create2";

    static final String URL_CREAR_COMENTARIO = "https://app.example/api/v2/comment/create";
    static final String URL_ELIMINAR_COMENTARIO = "https://app.example/api/v2/comment/delete";
    static final String URL_BUSCAR_RESPUESTAS = "https://app.example/api/v2/reply/list/";
    static final String URL_CREAR_RESPUESTA = "https://app.example/api/v2/reply/create";
    static final String URL_ELIMINAR_RESPUESTA = "https://app.example/api/v2/reply/delete";

    static final String URL_BUSCAR_OFERTAS = "https://app.example/api/v2/offers/list";
    static final String URL_BUSCAR_OFERTA = "https://app.example/api/v2/offers/show";
    /**
     * Lies under the account path even though it is declared among the offer URLs.
     */
    static final String URL_BUSCAR_USUARIOS = "https://app.example/api/v2/account/list";
    static final String URL_CREAR_OFERTA = "https://app.example/api/v2/offers/create";
    static final String URL_ELIMINAR_OFERTA = "https://app.example/api/v2/offers/delete";

    static final String URL_BUSCAR_NOTIFICACIONES = "https://app.example/api/v2/notification/list";
    static final String URL_GET_TOPIC_SUBSCRIBERS = "https://app.example/api/v2/topics/getsubscribers/";

    static final String URL_CREAR_RESETPASSWORD = "https://app.example/api/v2/password/create";

    static final String URL_ANUNCIO = "https://app.example/api/v2/anuncio";
    static final String URL_ANUNCIO_CLIC = "https://app.example/api/v2/anuncio/clic";

    static final String URL_CREATEUPDATE_DEVICETOKEN = "https://app.example/api/v2/device";

    static final String URL_REPORT = "https://app.example/api/v2/report/create";

    static final String URL_GET_ESTADO_SERVIDOR = "https://app.example/api/v2/server";

    /**
     * Success codes from the HTTP standard: 200 OK and 201 Created.
     */
    static final int ESTADO_SERVIDOR_CORRECTO = 200;
    static final int ESTADO_SERVIDOR_CREADO = 201;

    /**
     * Client error codes from the HTTP standard: 400 Bad Request, 401 Unauthorized, 403 Forbidden
     * and 404 Not Found.
     */
    static final int ESTADO_SERVIDOR_ERROR_SINTAXIS = 400;
    static final int ESTADO_SERVIDOR_ERROR_AUTORIZACION = 401;
    static final int ESTADO_SERVIDOR_ERROR_RECHAZADO = 403;
    static final int ESTADO_SERVIDOR_ERROR_NOENCONTRADO = 404;
    /**
     * Server error codes: 500 Internal Server Error and 503 Service Unavailable.
     */
    static final int ESTADO_SERVIDOR_ERROR_INTERNO = 500;
    static final int ESTADO_SERVIDOR_ERROR_MANTENIMIENTO = 503;
}
