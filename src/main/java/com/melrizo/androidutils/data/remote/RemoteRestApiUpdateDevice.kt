/*
 * Binds a device id and an UpdateDevice body for a later update call, taking the endpoint and
 * credentials from the ApiSecure supplied at invoke time and returning the raw result.
 */
package com.melrizo.androidutils.data.remote

import com.melrizo.androidutils.data.entity.UpdateDevice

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
internal class RemoteRestApiUpdateDevice(
    private val owner: RemoteRestApi,
    private val deviceId: String,
    private val device: UpdateDevice
) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        // Unlike the register, unregister and audit wrappers, the device id goes first, ahead of
        // the base URL; this order must stay in step with the updateDevice signature.
        return owner.remoteApi.updateDevice(
            deviceId,
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret,
            device)
    }
}
