/*
 * Wraps one end-of-connection call as a function object: the owner and the ConnectionEnd payload
 * are fixed at construction, while the base URL, key and secret come from the ApiSecure given to
 * each call.
 */
package com.melrizo.androidutils.data.remote

import com.melrizo.androidutils.data.entity.ConnectionEnd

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
internal class RemoteRestApiEndConnection(
    private val owner: RemoteRestApi,
    private val connectionEnd: ConnectionEnd
) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        // Whatever endConnection returns is passed back unchanged as Any?, so callers must cast it
        // themselves; exceptions from the call are not caught here.
        return owner.remoteApi.endConnection(
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret,
            connectionEnd
        )
    }
}
