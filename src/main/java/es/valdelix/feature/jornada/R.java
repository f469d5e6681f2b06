package es.valdelix.feature.jornada;

public final class R {
  private R() {}
}
