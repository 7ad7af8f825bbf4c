package app.renvalix.health;

public final class R {

  private R() {}


}
