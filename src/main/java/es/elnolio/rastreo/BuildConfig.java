package es.elnolio.rastreo;

/*
 * Clase generada por Gradle.
 * SERVIDOR es la base del servidor y termina en "/".
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "es.elnolio.rastreo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "2.2";

    public static final String SERVIDOR = "https://servidor.example/rastreo/";
}
