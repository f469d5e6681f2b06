package es.valdelix.feature.mapa;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_collar = 2131099656;
    public static int ic_descargar = 2131099657;
    public static int ic_mi_posicion = 2131099660;
    public static int ic_sol = 2131099661;
    public static int ic_ver_todo = 2131099662;
  }
}
