/*
 * Produces log summaries that hide content: a gives only a string's length, and b gives only a
 * URL's scheme, host and port.
 */
package com.dralanix.uniwebview.internal.obfuscated;

import java.net.URI;

import kotlin.text.StringsKt;

public abstract class G {

  public static String a(String value) {
    if (value != null) {
      // Example: "hello" gives "5 chars".
      return value.length() + " chars";
    }
    return "null";
  }

  public static String b(String url) {
    // Keeps only scheme, host and port so the rest of the URL never reaches the log.
    if (url != null && !StringsKt.isBlank(url)) {
      try {
        URI uri = new URI(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
          return "redacted";
        }
        String host = uri.getHost();
        if (host == null) {
          return scheme + "://redacted";
        }
        // A URL with port 8080 keeps ":8080"; with no port, getPort is -1 and the result ends at
        // the host.
        return scheme + "://" + host + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
      } catch (Exception e) {
        return "redacted";
      }
    }
    return "unavailable";
  }
}
