package co.garlador.garlador;

/** The code a share link carries. */
public class ReferralCode {
  private final String code;

  ReferralCode(String code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return code;
  }
}
