// Stands in for Glide's VideoDecoder.MediaInitializer.
package media

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

interface DataSourceInitializer {
    fun setExtractorSource(extractor: MediaExtractor, source: Any?)
    fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any?)
}
