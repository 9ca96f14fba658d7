package co.garlador.garlador;

import android.net.Uri;

/** Options for Garlador.start(). */
public class GarladorConfig {
  private Uri customBaseUrl;
  private String customApiUrl;
  private String clientName;
  private String clientVersion;
  private boolean optIn = true;

  public GarladorConfig() {
  }

  /** Replaces the link base url built from the app key's domain. */
  public GarladorConfig customBaseUrl(Uri customBaseUrl) {
    this.customBaseUrl = customBaseUrl;
    return this;
  }

  /** Points the SDK at another service address. */
  public GarladorConfig customApiUrl(String customApiUrl) {
    this.customApiUrl = customApiUrl;
    return this;
  }

  public GarladorConfig clientName(String clientName) {
    this.clientName = clientName;
    return this;
  }

  public GarladorConfig clientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
    return this;
  }

  /** Whether link clicks and tracker events go to the service; true by default. */
  public GarladorConfig optIn(boolean optIn) {
    this.optIn = optIn;
    return this;
  }

  public Uri getCustomBaseUrl() {
    return customBaseUrl;
  }

  public String getCustomApiUrl() {
    return customApiUrl;
  }

  public String getClientName() {
    return clientName;
  }

  public String getClientVersion() {
    return clientVersion;
  }

  public boolean getOptIn() {
    return optIn;
  }
}
