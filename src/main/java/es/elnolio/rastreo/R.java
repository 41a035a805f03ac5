package es.elnolio.rastreo;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_frente = 0x7f040006;
        // Icono de notificación de la barra de estado.
        public static int ic_notificacion = 0x7f040007;

        private drawable() {}
    }

    public static final class color {
        // Color de fondo del icono adaptativo.
        public static int fondo_icono = 0x7f020005;
        public static int azul = 0x7f020002;

        private color() {}
    }

    public static final class style {
        // Tema base de la app.
        public static int Tema = 0x7f0b0000;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class xml {
        public static int rutas_fotos = 0x7f0d0000;

        private xml() {}
    }
}
