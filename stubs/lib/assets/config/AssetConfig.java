// Stand-in for unknown outside code: asset configuration choice used by the chart database.
package lib.assets.config;

/** Asset configuration choice. */
public enum AssetConfig {
    DEFAULT
}
