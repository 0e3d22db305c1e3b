/*
 * Plain stand-in for libv2ray, the gomobile binding of the Xray core, which is not served here:
 * the callback interface the app hands to Libv2ray.newCoreController.
 */
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(p0: Long, p1: String?): Long
}
