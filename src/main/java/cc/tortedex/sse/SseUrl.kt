package cc.tortedex.sse

import kotlin.jvm.JvmInline

/**
 * Wrapper around a [String] used to represent a URL.
 */
@JvmInline
value class SseUrl(val value: String)
