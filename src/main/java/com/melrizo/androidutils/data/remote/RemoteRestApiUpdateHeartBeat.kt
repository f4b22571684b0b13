/*
 * Sends a heartbeat for one device id: the id is captured at construction and each invoke calls
 * owner.remoteApi.updateHeartBeat with the ApiSecure's URL, key and secret.
 */
package com.melrizo.androidutils.data.remote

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
internal class RemoteRestApiUpdateHeartBeat(private val owner: RemoteRestApi, private val deviceId: String) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        // No payload object is passed, only the id and credentials, with the id placed before the
        // base URL as in RemoteRestApiUpdateDevice; the result comes back as Any? for the caller
        // to interpret.
        return owner.remoteApi.updateHeartBeat(
            deviceId,
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret)
    }
}
