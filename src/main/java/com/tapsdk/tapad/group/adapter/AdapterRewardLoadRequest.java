/*
 * Builds immutable reward load requests. A Builder collects the common request, the self-render
 * flag and the reward amount and name. build passes the builder to the private constructor, which
 * copies those fields once and fixes the remaining ones itself.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * A reward load: the common request, whether the core renders the ad itself, and the reward.
 * No accepted image size, reward extra or user id is set, so those read 0 and "".
 */
public final class AdapterRewardLoadRequest {
    private final AdapterLoadRequest common;
    private final boolean selfRendered;
    private final int acceptedImageWidthPx;
    private final int acceptedImageHeightPx;
    private final int rewardAmount;
    private final String rewardName;
    private final String rewardExtra;
    private final String userId;

    /**
     * Reads the builder only here, so changing the builder after build leaves this request as it
     * is.
     */
    private AdapterRewardLoadRequest(Builder builder) {
        common = builder.common;
        selfRendered = builder.selfRendered;
        acceptedImageWidthPx = 0;
        acceptedImageHeightPx = 0;
        rewardAmount = builder.rewardAmount;
        rewardName = builder.rewardName;
        rewardExtra = "";
        userId = "";
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public boolean isSelfRendered() {
        return selfRendered;
    }

    public int getAcceptedImageWidthPx() {
        return acceptedImageWidthPx;
    }

    public int getAcceptedImageHeightPx() {
        return acceptedImageHeightPx;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardExtra() {
        return rewardExtra;
    }

    public String getUserId() {
        return userId;
    }

    public static final class Builder {
        /**
         * Each builder starts from a freshly built default common request, so getCommon returns a
         * non-null value unless setCommon is given null.
         */
        private AdapterLoadRequest common = new AdapterLoadRequest.Builder().build();
        private boolean selfRendered;
        private int rewardAmount;
        /**
         * Starts as "", and setReward turns a null name into "", so getRewardName gives "" rather
         * than null.
         */
        private String rewardName = "";

        public Builder setCommon(AdapterLoadRequest common) {
            this.common = common;
            return this;
        }

        public Builder setSelfRendered(boolean selfRendered) {
            this.selfRendered = selfRendered;
            return this;
        }

        /**
         * The amount is stored as given, with no range check. For example, setReward(10, null)
         * gives amount 10 and name "".
         */
        public Builder setReward(int amount, String name) {
            rewardAmount = amount;
            rewardName = name == null ? "" : name;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current fields, so one builder can give
         * several requests.
         */
        public AdapterRewardLoadRequest build() {
            return new AdapterRewardLoadRequest(this);
        }
    }
}
