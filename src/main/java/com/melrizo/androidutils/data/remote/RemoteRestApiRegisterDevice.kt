/*
 * Packages a device registration request as an (ApiSecure) -> Any? value, so the device UUID is
 * bound now and the server address and credentials are bound only when it is invoked.
 */
package com.melrizo.androidutils.data.remote

import com.melrizo.androidutils.data.entity.DeviceUUID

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
internal class RemoteRestApiRegisterDevice(private val owner: RemoteRestApi, private val deviceUuid: DeviceUUID) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        // Reads owner.remoteApi at each call rather than at construction, so whatever the owner
        // holds at that moment is used; arguments follow the order base URL, key, secret, payload.
        return owner.remoteApi.registerDevice(
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret,
            deviceUuid)
    }
}
