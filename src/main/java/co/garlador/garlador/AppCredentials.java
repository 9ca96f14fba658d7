package co.garlador.garlador;

/** The public app key, "<link domain>:<app id>". */
class AppCredentials {
  private final String domain;
  private final String appId;

  private AppCredentials(String domain, String appId) {
    this.domain = domain;
    this.appId = appId;
  }

  /** Splits the key at its last ':'; throws IllegalArgumentException for an empty or malformed key. */
  static AppCredentials from(String key) {
    int colon = key == null ? -1 : key.lastIndexOf(':');
    if (colon <= 0 || colon == key.length() - 1) {
      throw new IllegalArgumentException("Malformed app key: " + key);
    }
    return new AppCredentials(key.substring(0, colon), key.substring(colon + 1));
  }

  String getDomain() {
    return domain;
  }

  String getAppId() {
    return appId;
  }
}
