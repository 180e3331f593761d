/*
 * Test helper: the result object the system hands to MediaBrowserServiceCompat.onLoadChildren;
 * it keeps the items the service sends (the constructor and the hook are package-private).
 */
package androidx.media;

import android.support.v4.media.MediaBrowserCompat;
import java.util.List;

public final class LoadedChildren extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {
    public List<MediaBrowserCompat.MediaItem> items;

    public LoadedChildren() {
        super("car media test");
    }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
        items = result;
    }
}
