/*
 * Holds share settings in nullable fields and supplies defaults for the message, the modal title,
 * the strategy (LINK) and the fallback image (0). The settings can be reported in three ways:
 * toString gives a readable dump, writeTo puts named parameters into a sink, and appendTo writes
 * space-separated name=value text. createShare hands only the url and data, along with a referral
 * code, to a new Share.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

class ImmutableShareConfig implements DebugValue {
    String recordingId;
    String fallbackImageAsset;
    String message;
    String modalTitle;
    Integer fallbackImage;
    Uri url;
    Map<String, Object> data;
    SharingStrategy strategy;

    public String getMessage() {
        return message == null ? "Check out this game I'm playing!" : message;
    }

    /**
     * 0 means no fallback image resource, and writeTo and appendTo rely on it to choose between
     * the bitmap and path fallbacks.
     */
    public int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage;
    }

    public String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    public Uri getUrl() {
        return url;
    }

    public SharingStrategy getStrategy() {
        return strategy == null ? SharingStrategy.LINK : strategy;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getModalTitle() {
        return modalTitle == null ? "Share GIF" : modalTitle;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("ShareConfig(");
        // toString prints the raw fields, so unset ones appear as null rather than as their getter
        // defaults.
        s.append("recordingId=").append(recordingId)
         .append(",strategy=").append(strategy == null ? "null" : strategy.name())
         .append(",fallbackImageAsset=").append(fallbackImageAsset == null ? "null" : fallbackImageAsset)
         .append(",fallbackImage=").append(fallbackImage)
         .append(",url=").append(url == null ? "null" : url)
         .append(",data=");
        if (data == null) {
            s.append("null");
        } else {
            s.append("(");
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                s.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            }
            // The loop leaves a comma after every entry, and the last one is removed. For example,
            // entries a=1 and b=2 print as (a=1,b=2), while an empty map prints ().
            if (!data.isEmpty()) {
                s = s.deleteCharAt(s.length() - 1);
            }
            s.append(")");
        }
        s.append(",modalTitle=");
        if (modalTitle == null) {
            s.append("null");
        } else {
            s.append("\"").append(modalTitle).append("\"");
        }
        s.append(")");

        return s.toString();
    }

    Share createShare(ReferralCode referralCode) {
        return new Share(url, data, referralCode);
    }

    @Override
    public void writeTo(ParameterSink sink, String name) {
        // A null map is reported as size 0.
        sink.put(name + ".dataSize", data != null ? data.size() : 0);
        String fallbackPath = getFallbackImageAsset();
        // A non-zero fallback resource takes precedence over an asset path. With neither set, no
        // fallback keys are written.
        if (getFallbackImage() != 0) {
            sink.put(name + ".fallback", "bitmap");
        } else if (fallbackPath != null) {
            sink.put(name + ".fallback", "path");
            sink.put(name + ".fallbackExt", Utils.getFileExtension(fallbackPath));
        }
        // message and modalTitle are written raw and may be null, while strategy goes through the
        // getter and so falls back to LINK.
        sink.put(name + ".message", message);
        sink.put(name + ".modalTitle", modalTitle);
        sink.put(name + ".strategy", getStrategy().toString());
        if (url != null) {
            sink.put(name + ".url", url.toString());
        }
    }

    @Override
    public void appendTo(StringBuilder s, String name) {
        String fallbackPath = getFallbackImageAsset();

        s.append(name).append(".dataSize=").append(data != null ? data.size() : 0).append(" ");
        s.append(name).append(".fallback=");
        // Unlike writeTo, the .fallback= label is always written. When neither fallback is set its
        // value is empty, for example "share.fallback= share.message=...".
        if (getFallbackImage() != 0) {
            s.append("bitmap");
        } else if (fallbackPath != null) {
            s.append("path").append(" ").append(name).append(".fallbackExt=").append(Utils.getFileExtension(fallbackPath));
        }
        s.append(" ").append(name).append(".message=");
        InstrumentationEvent.appendValue(s, message);
        s.append(" ").append(name).append(".modalTitle=");
        InstrumentationEvent.appendValue(s, modalTitle);
        // A missing url is passed to appendValue as null rather than being left out, so the .url=
        // key is always present.
        s.append(" ").append(name).append(".strategy=").append(getStrategy().toString()).append(" ").append(name).append(".url=");
        InstrumentationEvent.appendValue(s, url != null ? url.toString() : null);
    }
}
