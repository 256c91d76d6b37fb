package pro.zalvidor.claudectl.agent

import kotlinx.coroutines.delay

/**
 * Suspends without blocking the thread and can be cancelled; zero or negative millis returns at
 * once.
 */
internal suspend fun waitFor(millis: Long) = delay(millis)
