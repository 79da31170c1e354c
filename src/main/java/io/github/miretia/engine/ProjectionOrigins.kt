/*
 * Reduces the bundled Capacitor config to the one origin the WebView serves from. Defaults are
 * used when the asset file or its server block is missing. Malformed JSON, or a URL without a
 * scheme or host, raises an exception instead.
 */
package io.github.miretia.engine

import android.content.Context
import java.io.FileNotFoundException
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * WebView projection origins, derived from the Capacitor server configuration
 * or falling back to the localhost defaults.
 */
internal object ProjectionOrigins {
  val defaults: Set<String> = setOf("https://localhost", "http://localhost")

  fun configured(context: Context): Set<String> {
    val text =
      try {
        context.assets
          .open("capacitor.config.json")
          .bufferedReader()
          .use { it.readText() }
      } catch (_: FileNotFoundException) {
        return defaults
      }
    return configured(JSONObject(text))
  }

  fun configured(configuration: JSONObject): Set<String> {
    val server = configuration.optJSONObject("server") ?: return defaults
    val scheme =
      server
        .optString("androidScheme", "https")
        .takeIf {
          it !in setOf("file", "ftp", "ftps", "ws", "wss", "about", "blob", "data")
        } ?: "https"
    val hostname = server.optString("hostname", "localhost")
    val origin = URI(server.optString("url", "$scheme://$hostname"))
    val originScheme = requireNotNull(origin.scheme).lowercase(Locale.ROOT)
    val originHost = requireNotNull(origin.host).lowercase(Locale.ROOT)
    val defaultPort =
      (originScheme == "https" && origin.port == 443) ||
        (originScheme == "http" && origin.port == 80)
    // The origin is rebuilt from scheme, host and port only, so any path or query in a configured
    // url is discarded.
    return setOf(
      URI(
        originScheme,
        null,
        originHost,
        if (defaultPort) -1 else origin.port,
        null,
        null,
        null,
      ).toString(),
    )
  }
}
