/*
 * Decides whether a failed APK download should be retried: it logs the current position, advances
 * a shared IntRef and answers true while that index still points into the url list.
 */
package com.melrizo.androidutils.data.repository

import kotlin.jvm.internal.Ref
import logging.Logger

@Suppress(
    "ReplaceManualRangeWithIndicesCalls",
    "RemoveRedundantCallsOfConversionMethods",
    "CascadeIf",
    "USELESS_CAST",
    "NAME_SHADOWING",
    "UNUSED_ANONYMOUS_PARAMETER",
    "USELESS_IS_CHECK",
    "UNCHECKED_CAST",
    "ClassName",
    "LocalVariableName",
    "FunctionName",
    "KotlinConstantConditions",
    "unused",
    "UNREACHABLE_CODE",
    "UNUSED_VARIABLE",
    "LiftReturnOrAssignment",
    "RemoveExplicitTypeArguments",
    "IfThenToElvis",
    "KDocUnresolvedReference",
    "VariableNeverRead",
    "LY_NAME",
    "FunctionParameterNaming",
    "DEPRECATION_ERROR",
    "UnnecessaryVariable",
    "DuplicatedCode",
    "UNUSED_LAMBDA_EXPRESSION",
    "PropertyName",
    "Reformat",
    "RemoveCurlyBracesFromTemplate",
    "InvalidPackageDeclaration"
)
/**
 * The IntRef is held by reference, so each increment made here is seen by every other holder of
 * that same IntRef.
 */
internal class InstallRepositoryImplDownloadMelriZoApk3(
    private val owner: InstallRepositoryImpl,
    private val index: Ref.IntRef,
    private val urls: List<String>
) :
    (Int, Throwable) -> Boolean {
    // Retries with the next url while any is left
    override fun invoke(code: Int, throwable: Throwable): Boolean {
        Logger.log("InstallRepository", "downloadMelriZoApk error index: ${index.element}")
        // Logging before the increment reports the index that failed; with three urls, a failure
        // at 0 returns true (index becomes 1), and a failure at 2 returns false (index becomes 3).
        index.element++
        return index.element < urls.size
    }
}
