/*
 * Plain stand-in for libv2ray, the gomobile binding of the Xray core, which is not served here:
 * the package-level functions the app calls. initCoreEnv names the directory the core reads its
 * geo files from.
 */
package libv2ray

object Libv2ray {
    @Volatile
    internal var assetDir: String = ""
        private set

    @JvmStatic
    fun initCoreEnv(envPath: String, key: String) {
        assetDir = envPath
    }

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}
