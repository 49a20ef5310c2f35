// Stand-in for Coil's Android asset fetcher (coil on the JVM has none): serves
// file:///android_asset/<path> from the running app's AssetManager. Coil finds it through
// ServiceLoader (stubs/resources/META-INF/services/coil3.util.FetcherServiceLoaderTarget).
package coil3.fetch

import android.app.ActivityThread
import coil3.ImageLoader
import coil3.Uri
import coil3.annotation.InternalCoilApi
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.request.Options
import coil3.util.FetcherServiceLoaderTarget
import okio.buffer
import okio.source

class AssetUriFetcher(private val path: String, private val options: Options) : Fetcher {
    /**
     * Only .svg gets a MIME type; Coil's Android fetcher derives one from any extension.
     */
    override suspend fun fetch() = SourceFetchResult(
        ImageSource(ActivityThread.currentApplication().assets.open(path).source().buffer(), options.fileSystem),
        if (path.endsWith(".svg")) "image/svg+xml" else null,
        DataSource.DISK,
    )

    class Factory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val path = data.path ?: return null
            if (data.scheme != "file" || !path.startsWith("/android_asset/")) return null
            return AssetUriFetcher(path.removePrefix("/android_asset/"), options)
        }
    }
}

@OptIn(InternalCoilApi::class)
class AssetUriServiceLoaderTarget : FetcherServiceLoaderTarget<Uri> {
    override fun factory() = AssetUriFetcher.Factory()
    override fun type() = Uri::class
}
