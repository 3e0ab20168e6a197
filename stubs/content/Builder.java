/* Stand-in for androidx.core's ContentInfoCompat internals (outside code). */
package content;

import android.net.Uri;
import android.os.Bundle;

public interface Builder {
    ContentInfoHolder build();

    void setExtras(Bundle extras);

    void setFlags(int flags);

    void setLinkUri(Uri linkUri);
}
