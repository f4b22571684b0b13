/*
 * Wraps installApk as a (String) -> Boolean function that installs the APK at the given path
 * through the owner's context and reports success as a Boolean.
 */
package com.melrizo.androidutils.data.repository

import installer.installApk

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
 * Only owner.context is read, at each call; the label is the literal "PackageInstaller" and the
 * Boolean from installApk is returned unchanged.
 */
internal class InstallRepositoryImplInstallApk1(private val owner: InstallRepositoryImpl) : (String) -> Boolean {
    /**
     * Passes null where InstallRepositoryImplInstallMelriZo1 passes the package name, and uses a
     * different label.
     */
    override fun invoke(apkPath: String): Boolean = owner.context.installApk("PackageInstaller", null, apkPath)
}
