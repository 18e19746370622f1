/*
 * Exposes the channel's receiveCatching as an internal extension returning ChannelResult.
 */
package kotlinx.coroutines.channels

internal suspend fun <E> BufferedChannel<E>.receiveCatchingResult(): ChannelResult<E> =
    receiveCatching()
