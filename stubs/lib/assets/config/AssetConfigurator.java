// Stand-in for unknown outside code: holds an asset configuration choice.
package lib.assets.config;

/** Holds the {@link AssetConfig} it was made with. */
public class AssetConfigurator {

    private final AssetConfig config;

    public AssetConfigurator(AssetConfig config) {
        this.config = config;
    }
}
