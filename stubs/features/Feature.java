/* Stand-in for the Play services common library (outside code): a feature that a service reports. */
package features;

public final class Feature {
    public final String name;
    private final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
