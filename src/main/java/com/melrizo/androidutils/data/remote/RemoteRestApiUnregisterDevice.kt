/*
 * Holds a device UUID and, when called with an ApiSecure, asks owner.remoteApi to unregister that
 * device at the ApiSecure's base URL using its key and secret.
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
/**
 * Shares the (ApiSecure) -> Any? shape with the register, update and audit wrappers, so any of
 * them can be passed to the same code that supplies credentials; it mirrors
 * RemoteRestApiRegisterDevice with the opposite remote call.
 */
internal class RemoteRestApiUnregisterDevice(
    private val owner: RemoteRestApi,
    private val deviceUuid: DeviceUUID
) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        return owner.remoteApi.unregisterDevice(
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret,
            deviceUuid
        )
    }
}
