/*
 * Adapts downloadFile to a one-argument function: apkName, fixed at construction, and the constant
 * file name are passed together with the URL handed to each call.
 */
package com.melrizo.androidutils.data.repository

import downloader.downloadFile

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
 * Invoked once per candidate URL. The target name melrizo_player.apk is fixed, so every retry
 * writes under the same name.
 */
internal class InstallRepositoryImplDownloadMelriZoApk2(private val apkName: String) : (String) -> Any? {
    /**
     * Argument order is apkName first, the constant file name second and the URL third; whatever
     * downloadFile returns is passed back as Any? without being checked.
     */
    override fun invoke(it: String): Any? = downloadFile(apkName, "melrizo_player.apk", it)
}
