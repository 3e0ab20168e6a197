/* Stand-in for androidx.core's accessibility internals (outside code): a node callback. */
package accessibility;

public interface Callback {
}
