// Stand-in for Media3, which no reachable registry serves: the media an export is made of.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class Composition {
    public final MediaItem mediaItem;

    Composition(MediaItem mediaItem) { this.mediaItem = mediaItem; }
}
