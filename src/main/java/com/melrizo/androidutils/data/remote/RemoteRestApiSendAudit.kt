/*
 * Defers sending one Audit: construction captures the owner and the audit, and each invoke sends
 * it with the ApiSecure's base URL, key and secret through owner.remoteApi.sendAudit.
 */
package com.melrizo.androidutils.data.remote

import com.melrizo.androidutils.data.entity.Audit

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
internal class RemoteRestApiSendAudit(private val owner: RemoteRestApi, private val audit: Audit) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        // Invoking the same instance twice makes two sendAudit calls with the same audit object,
        // since nothing here guards against repeats; the result is returned untyped.
        return owner.remoteApi.sendAudit(
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret,
            audit)
    }
}
