/*
 * Builds a share configuration by chained setters, each of which sets one inherited field and
 * returns the same object. mergedOver then returns a separate copy in which any field left null is
 * filled from a default config; SharingManager uses it to apply its default before each share.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

/** What a share says and which recording it shares; unset fields take the defaults. */
public class ShareConfig extends ImmutableShareConfig {
  public ShareConfig() {
  }

  public ShareConfig recordingId(String recordingId) {
    this.recordingId = recordingId;
    return this;
  }

  public ShareConfig message(String message) {
    this.message = message;
    return this;
  }

  public ShareConfig modalTitle(String modalTitle) {
    this.modalTitle = modalTitle;
    return this;
  }

  public ShareConfig fallbackImage(int fallbackImage) {
    this.fallbackImage = fallbackImage;
    return this;
  }

  public ShareConfig fallbackImageAsset(String fallbackImageAsset) {
    this.fallbackImageAsset = fallbackImageAsset;
    return this;
  }

  public ShareConfig url(Uri url) {
    this.url = url;
    return this;
  }

  public ShareConfig data(Map<String, Object> data) {
    this.data = data;
    return this;
  }

  public ShareConfig strategy(SharingStrategy strategy) {
    this.strategy = strategy;
    return this;
  }

  /** A new config with each unset field taken from the defaults (which may be null). */
  ShareConfig mergedOver(ImmutableShareConfig defaults) {
    // The copy is shallow, so the data map and url are shared, but setting a field on this builder
    // later does not change the result.
    ShareConfig c = new ShareConfig();
    c.recordingId = recordingId;
    c.message = message;
    c.modalTitle = modalTitle;
    c.fallbackImage = fallbackImage;
    c.fallbackImageAsset = fallbackImageAsset;
    c.url = url;
    c.data = data;
    c.strategy = strategy;
    // Fields set here win: message "Hi" over a default "Hey" stays "Hi", while a null modalTitle
    // takes the default's title. With null defaults the result is a plain copy.
    if (defaults != null) {
      if (c.recordingId == null) c.recordingId = defaults.recordingId;
      if (c.message == null) c.message = defaults.message;
      if (c.modalTitle == null) c.modalTitle = defaults.modalTitle;
      if (c.fallbackImage == null) c.fallbackImage = defaults.fallbackImage;
      if (c.fallbackImageAsset == null) c.fallbackImageAsset = defaults.fallbackImageAsset;
      if (c.url == null) c.url = defaults.url;
      if (c.data == null) c.data = defaults.data;
      if (c.strategy == null) c.strategy = defaults.strategy;
    }
    return c;
  }
}
