package com.melrizo.androidutils.data.entity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import kotlin.text.StringsKt;

public final class SecureLinkPlacementKt {

    /**
     * Returns null when the value yields no JSON object or the region comes out empty. Otherwise
     * rev defaults to 0.
     */
    public static final PlacementCommand parsePlacementCommand(String value) {
        JSONObject placementValueObject = placementValueObject(value);
        if (placementValueObject == null) {
            return null;
        }
        String rawRegion = placementValueObject.optString("region", "");
        String region = StringsKt.trim((CharSequence) rawRegion).toString();
        // No command is ever built with an empty region.
        if (region.length() == 0) {
            return null;
        }
        Object revValue = placementValueObject.opt("rev");
        long rev = 0;
        // rev stays 0 when it is missing, when it is neither a number nor a string, or when toLongOrNull
        // gives null.
        if (revValue != null) {
            boolean isNumber = revValue instanceof Number;
            if (isNumber) {
                Number number = isNumber ? (Number) revValue : null;
                if (number != null) {
                    // A fractional number is cut toward zero, so 3.9 becomes 3.
                    rev = number.longValue();
                }
            } else if (revValue instanceof String) {
                Long parsed = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) revValue).toString());
                if (parsed != null) {
                    rev = parsed.longValue();
                }
            }
        }
        return new PlacementCommand(region, rev);
    }

    /**
     * 2 = outcome is moved, already_in_region or no_handshake; 4 = any other
     * outcome.
     */
    public static final int placementCommandStatus(PlacementResult placementResult) {
        String outcome = placementResult.getOutcome();
        // Each case checks equals, because matching hash codes alone do not prove the strings are
        // equal. A null outcome throws here.
        switch (outcome.hashCode()) {
            case -1997142279:
                return !outcome.equals(PlacementOutcome.NO_HANDSHAKE) ? 4 : 2;
            case 104087219:
                return !outcome.equals(PlacementOutcome.MOVED) ? 4 : 2;
            case 520818727:
                return !outcome.equals(PlacementOutcome.ALREADY_IN_REGION) ? 4 : 2;
            default:
                return 4;
        }
    }

    public static final String placementResultJson(PlacementResult placementResult) {
        try {
            JSONObject json = new JSONObject();
            json.put("outcome", placementResult.getOutcome());
            Object region = placementResult.getRegion();
            // A null region or vpnIp is written as JSON null so that the key stays in the output;
            // putting plain null would drop the key.
            Object jsonNull = JSONObject.NULL;
            if (region == null) {
                region = jsonNull;
            }
            json.put("region", region);
            Object vpnIp = placementResult.getVpnIp();
            if (vpnIp == null) {
                vpnIp = jsonNull;
            }
            json.put("vpnIp", vpnIp);
            json.put("handshake", placementResult.getHandshake());
            return json.toString();
        } catch (JSONException e) {
            // Lets the checked JSONException escape without a throws clause.
            throw SecureLinkPlacementKt.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Accepts an object, or a string holding one, and unwraps only one level. Returns null for
     * null input, for blank input, for other JSON types and on any exception.
     */
    private static final JSONObject placementValueObject(String json) {
        if (json == null || StringsKt.isBlank(json)) {
            return null;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            // the value may also be a JSON object encoded as a string
            Object inner = value instanceof String ? new JSONTokener((String) value).nextValue() : null;
            if (inner instanceof JSONObject) {
                return (JSONObject) inner;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed there,
        // and the cast is not checked at runtime. The RuntimeException return type lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
