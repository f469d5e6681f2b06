package es.valdelix.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
    }

    public static final class color {
        private color() {}
        public static int icono_fondo = 2130968580;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class style {
        private style() {}
        public static int Theme_Valdelix = 2131492874;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_ajustes = 2131099648;
        public static int ic_bandera = 2131099649;
        public static int ic_collar = 2131099656;
        public static int ic_launcher_foreground = 2131099658;
        public static int ic_mapa = 2131099659;
        public static int ic_zonas = 2131099663;
    }
}
