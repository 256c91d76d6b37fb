package pro.zalvidor.claudectl.screen

/** Streaming quality tiers: source pixel format plus a minimum frame interval. */
enum class ScreenQuality(val format: PixelFormat, val minFrameIntervalMs: Long) {
    /**
     * 100 ms caps updates at 10 per second; ECONOMY's 250 ms caps them at 4.
     */
    NORMAL(PixelFormat.FULL, 100),
    ECONOMY(PixelFormat.ECONOMY, 250),
}
