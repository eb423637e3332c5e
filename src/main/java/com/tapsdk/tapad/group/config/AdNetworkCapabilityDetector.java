package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Reads what each network's adapter says of itself through the static probes of its manager
 * holder. An adapter that is absent, or whose SDK is missing, gives a capability that is not
 * eligible; detect never returns null.
 */
public final class AdNetworkCapabilityDetector {

    private AdNetworkCapabilityDetector() {
    }

    public static String getManagerHolderClassName(AdNetworkType networkType) {
        switch (networkType) {
            case AD_TAP:
                return "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder";
            case AD_CSJ:
                return "com.tapsdk.tapad.lib_csjadapter.TapCSJManagerHolder";
            case AD_GDT:
                return "com.tapsdk.tapad.lib_gdtadapter.TapGDTManagerHolder";
            case AD_BD:
                return "com.tapsdk.tapad.lib_bdadapter.TapBDManagerHolder";
            default:
                return "";
        }
    }

    public static Capability detect(AdNetworkType networkType) {
        Capability capability = new Capability(networkType);
        Class<?> holder;
        try {
            holder = Class.forName(getManagerHolderClassName(networkType));
        } catch (Throwable absent) {
            return capability;
        }
        capability.classPresent = true;
        // Each probe is read on its own: an SDK missing at run time fails only the probes that
        // touch it.
        Object supported = probe(holder, "dirichletPlatformSupported");
        capability.platformSupported = Boolean.TRUE.equals(supported);
        capability.pinnedPartnerVersion = String.valueOf(probe(holder, "dirichletPinnedPartnerVersion"));
        Object actual = probe(holder, "dirichletActualPartnerVersion");
        capability.actualPartnerVersion = actual == null ? "" : actual.toString();
        capability.sdkPresent = actual != null;
        Object partnerRule = probe(holder, "dirichletPartnerVersionRule");
        capability.partnerVersionRule = partnerRule instanceof Integer ? (Integer) partnerRule : 1;
        Object adapterRule = probe(holder, "dirichletAdapterVersionRule");
        capability.adapterVersionRule = adapterRule instanceof Integer ? (Integer) adapterRule : 1;
        Object mask = probe(holder, "dirichletCapabilityMask");
        capability.capabilityMask = mask instanceof Integer ? (Integer) mask : 0;
        return capability;
    }

    private static Object probe(Class<?> holder, String name) {
        try {
            Method method = holder.getMethod(name);
            return method.invoke(null);
        } catch (Throwable failed) {
            return null;
        }
    }

    /**
     * What one network's adapter supports. Its registry fact decides whether the registry may
     * start it.
     */
    public static final class Capability {
        public final AdNetworkType networkType;
        boolean classPresent;
        boolean sdkPresent;
        boolean platformSupported;
        String pinnedPartnerVersion = "";
        String actualPartnerVersion = "";
        int partnerVersionRule;
        int adapterVersionRule;
        int capabilityMask;

        Capability(AdNetworkType networkType) {
            this.networkType = networkType;
        }

        /** The partner SDK's own version, "" when its SDK is missing. */
        public String getActualPartnerVersion() {
            return actualPartnerVersion;
        }

        /**
         * A pinned partner version (rule 1) must match the SDK's own version unless the media
         * lifts the limit.
         */
        public JSONObject toRegistryFact(boolean sdkVersionNoLimited, String coreSdkVersion) {
            boolean versionAccepted = partnerVersionRule == 0
                    || sdkVersionNoLimited
                    || pinnedPartnerVersion.equals(actualPartnerVersion);
            JSONObject fact = new JSONObject();
            try {
                fact.put("network_type", networkType.getValue())
                        .put("network_name", networkType.getName())
                        .put("class_present", classPresent)
                        .put("sdk_present", sdkPresent)
                        .put("platform_supported", platformSupported)
                        .put("pinned_partner_version", pinnedPartnerVersion)
                        .put("actual_partner_version", actualPartnerVersion)
                        .put("partner_version_rule", partnerVersionRule)
                        .put("adapter_version_rule", adapterVersionRule)
                        .put("capability_mask", capabilityMask)
                        .put("sdk_version_no_limited", sdkVersionNoLimited)
                        .put("sdk_version", coreSdkVersion)
                        .put("eligible", classPresent && sdkPresent && platformSupported && versionAccepted);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            return fact;
        }
    }
}
