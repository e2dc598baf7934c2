package ch.zalledor.opengym;

/**
 * Registers the plugins that only this flavour ships.
 */
final class FlavorPlugins {
    private FlavorPlugins() {}

    /**
     * For this flavour the only extra registration is InstallPlugin.
     */
    static void register(MainActivity activity) {
        activity.registerFlavorPlugin(InstallPlugin.class);
    }
}
