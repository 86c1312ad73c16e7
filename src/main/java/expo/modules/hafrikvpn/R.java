package expo.modules.hafrikvpn;

public final class R {
  private R() {}
}
