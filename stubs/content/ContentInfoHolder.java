/* Stand-in for androidx.core's ContentInfoCompat (outside code): holds the built content's wrapper. */
package content;

public final class ContentInfoHolder {
    public final ContentSource wrapper;

    public ContentInfoHolder(ContentSource wrapper) {
        this.wrapper = wrapper;
    }
}
