package es.valdelix.feature.unidades;

public final class R {
  private R() {}
}
