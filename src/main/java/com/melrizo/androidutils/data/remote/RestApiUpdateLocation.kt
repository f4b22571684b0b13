/*
 * Posts a GoogleGeolocation for a device through the owner's googleLocationApi, binding the device
 * id and location at construction and the base URL, key and secret at each call.
 */
package com.melrizo.androidutils.data.remote

import com.melrizo.androidutils.data.entity.GoogleGeolocation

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
 * Its owner is a RestApi, not a RemoteRestApi like the other wrappers, and it goes through
 * googleLocationApi rather than remoteApi, so changes to remoteApi do not reach it.
 */
internal class RestApiUpdateLocation(
    private val owner: RestApi,
    private val deviceId: String,
    private val geolocation: GoogleGeolocation
) :
    (ApiSecure) -> Any? {
    override fun invoke(apiSecure: ApiSecure): Any? {
        return owner.googleLocationApi.updateLocation(
            deviceId,
            apiSecure.baseUrl,
            apiSecure.apiKey,
            apiSecure.apiSecret,
            geolocation
        )
    }
}
