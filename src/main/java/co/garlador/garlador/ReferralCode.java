package co.garlador.garlador;

/** The code a share link carries. */
public class ReferralCode {
  private final String code;

  ReferralCode(String code) {
    this.code = code;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ReferralCode && ((ReferralCode) o).code.equals(code);
  }

  @Override
  public int hashCode() {
    return code.hashCode();
  }

  @Override
  public String toString() {
    return code;
  }
}
