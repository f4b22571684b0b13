/*
 * On class load the companion sets defaultIndex to 0, then builds a StackTraceElement with class
 * "_COROUTINE." plus CoroutineBoundary's simple name and method "_", and resolves two class names
 * with literal fallbacks; all of these live only as locals inside init.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import boundary.CoroutineBoundary
import kotlin.coroutines.jvm.internal.BaseContinuationImpl

/**
 * Builds the artificial boundary frame and resolves the class names used in
 * coroutine stack traces; only [defaultIndex] is kept.
 */
abstract class CoroutineDebugConfig {
    companion object {
        @JvmField
        val defaultIndex: Int

        init {
            defaultIndex = 0

            val exception = Exception()
            val className = CoroutineBoundary::class.java.simpleName

            val firstLine = "_COROUTINE.".plus(className)
            // A fresh Exception's first frame is this initializer, so the artificial element
            // borrows this file's name and line number.
            val stackElement = exception.stackTrace[0]
            val firstElement = StackTraceElement(firstLine, "_", stackElement.fileName, stackElement.lineNumber)

            val baseContinuationImplClassName = kotlin.runCatching { BaseContinuationImpl::class.java.canonicalName }
                .getOrDefault("kotlin.coroutines.jvm.internal.BaseContinuationImpl")

            val esoteric = kotlin.runCatching { CoroutineDebugConfig::class.java.canonicalName }
                .getOrDefault("kotlinx.coroutines.internal.StackTraceRecoveryKt")
        }
    }
}
