/* Stand-in for androidx.core's ContentInfoCompat internals (outside code). */
package content;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentSource {
    ClipData getClip();

    int getFlags();

    int getSource();

    ContentInfo getContentInfo();
}
