/*
 * Maps gift amounts to images and wraps one gift transaction parsed from JSON. Static helpers turn
 * an amount into a drawable id, a two-layer animated image, a level picture or an animation frame
 * array. The bands 80, 200, 800, 2000 and 5000 recur in two helpers. The animation helpers instead
 * switch on exact amounts or use lower bounds of 6, 16, 66, 166 and 666, so a change to the levels
 * must be made in each place. GiftType maps status codes to display text.
 */
package com.alvitra.model;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.alvitra.R;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;

import org.json.JSONObject;

public class Gift {

    /**
     * Six coin frames in playback order, exposed directly rather than copied on access.
     */
    public static final int[] animCoinsDrawable = {
            R.drawable.coins_01,
            R.drawable.coins_02,
            R.drawable.coins_03,
            R.drawable.coins_04,
            R.drawable.coins_05,
            R.drawable.coins_06};
    /**
     * All six apple tables hold 17 frames numbered 01 to 17. getAnimAppleDrawable picks one by
     * amount and hands out a copy.
     */
    private static final int[] anim1AppleDrawable = {
            R.drawable.a1_apple_01,
            R.drawable.a1_apple_02,
            R.drawable.a1_apple_03,
            R.drawable.a1_apple_04,
            R.drawable.a1_apple_05,
            R.drawable.a1_apple_06,
            R.drawable.a1_apple_07,
            R.drawable.a1_apple_08,
            R.drawable.a1_apple_09,
            R.drawable.a1_apple_10,
            R.drawable.a1_apple_11,
            R.drawable.a1_apple_12,
            R.drawable.a1_apple_13,
            R.drawable.a1_apple_14,
            R.drawable.a1_apple_15,
            R.drawable.a1_apple_16,
            R.drawable.a1_apple_17
    };
    private static final int[] anim2AppleDrawable = {
            R.drawable.a2_apple_01,
            R.drawable.a2_apple_02,
            R.drawable.a2_apple_03,
            R.drawable.a2_apple_04,
            R.drawable.a2_apple_05,
            R.drawable.a2_apple_06,
            R.drawable.a2_apple_07,
            R.drawable.a2_apple_08,
            R.drawable.a2_apple_09,
            R.drawable.a2_apple_10,
            R.drawable.a2_apple_11,
            R.drawable.a2_apple_12,
            R.drawable.a2_apple_13,
            R.drawable.a2_apple_14,
            R.drawable.a2_apple_15,
            R.drawable.a2_apple_16,
            R.drawable.a2_apple_17
    };
    private static final int[] anim3AppleDrawable = {
            R.drawable.a3_apple_01,
            R.drawable.a3_apple_02,
            R.drawable.a3_apple_03,
            R.drawable.a3_apple_04,
            R.drawable.a3_apple_05,
            R.drawable.a3_apple_06,
            R.drawable.a3_apple_07,
            R.drawable.a3_apple_08,
            R.drawable.a3_apple_09,
            R.drawable.a3_apple_10,
            R.drawable.a3_apple_11,
            R.drawable.a3_apple_12,
            R.drawable.a3_apple_13,
            R.drawable.a3_apple_14,
            R.drawable.a3_apple_15,
            R.drawable.a3_apple_16,
            R.drawable.a3_apple_17
    };
    private static final int[] anim4AppleDrawable = {
            R.drawable.a4_apple_01,
            R.drawable.a4_apple_02,
            R.drawable.a4_apple_03,
            R.drawable.a4_apple_04,
            R.drawable.a4_apple_05,
            R.drawable.a4_apple_06,
            R.drawable.a4_apple_07,
            R.drawable.a4_apple_08,
            R.drawable.a4_apple_09,
            R.drawable.a4_apple_10,
            R.drawable.a4_apple_11,
            R.drawable.a4_apple_12,
            R.drawable.a4_apple_13,
            R.drawable.a4_apple_14,
            R.drawable.a4_apple_15,
            R.drawable.a4_apple_16,
            R.drawable.a4_apple_17
    };
    private static final int[] anim5AppleDrawable = {
            R.drawable.a5_apple_01,
            R.drawable.a5_apple_02,
            R.drawable.a5_apple_03,
            R.drawable.a5_apple_04,
            R.drawable.a5_apple_05,
            R.drawable.a5_apple_06,
            R.drawable.a5_apple_07,
            R.drawable.a5_apple_08,
            R.drawable.a5_apple_09,
            R.drawable.a5_apple_10,
            R.drawable.a5_apple_11,
            R.drawable.a5_apple_12,
            R.drawable.a5_apple_13,
            R.drawable.a5_apple_14,
            R.drawable.a5_apple_15,
            R.drawable.a5_apple_16,
            R.drawable.a5_apple_17
    };
    private static final int[] anim6AppleDrawable = {
            R.drawable.a6_apple_01,
            R.drawable.a6_apple_02,
            R.drawable.a6_apple_03,
            R.drawable.a6_apple_04,
            R.drawable.a6_apple_05,
            R.drawable.a6_apple_06,
            R.drawable.a6_apple_07,
            R.drawable.a6_apple_08,
            R.drawable.a6_apple_09,
            R.drawable.a6_apple_10,
            R.drawable.a6_apple_11,
            R.drawable.a6_apple_12,
            R.drawable.a6_apple_13,
            R.drawable.a6_apple_14,
            R.drawable.a6_apple_15,
            R.drawable.a6_apple_16,
            R.drawable.a6_apple_17
    };
    private String giftName;//礼物名称
    private long giftPK;//礼物主键
    private int giftAmount;//礼物数值
    private long giftExpiredTs;//礼物过期时间
    private String status;//礼物状态

    /**
     * A null json throws NullPointerException on the first opt call. Missing keys read as empty
     * strings and zeros, so an absent gift_expired_ts is 0, and giftTsIsAvailable(0) is false
     * whenever the current timestamp is positive.
     */
    public Gift(JSONObject json) {
        this.giftName = json.optString("gift_name");
        this.giftPK = json.optLong("gift_id");
        this.giftAmount = json.optInt("gift_amount");
        this.giftExpiredTs = json.optLong("gift_expired_ts");
        this.status = json.optString("gift_transaction_status");
        this.systemMessageContent = json.optString("system_message_content");
    }

    /**
     * Has no setter, so the JSON constructor is the only place it gets a value.
     */
    private String systemMessageContent;

    public String getSystemMessageContent() {
        return systemMessageContent;
    }

    /**
     * True only when giftTs is strictly later than now, so an equal timestamp counts as expired.
     * giftTs must use the same unit and epoch as DateTimeUtil.getNowTS.
     */
    public static boolean giftTsIsAvailable(long giftTs) {
        return (giftTs - DateTimeUtil.getNowTS()) > 0;
    }

    /**
     * Maps an amount to one of six still images by half-open bands: below 80 gives gifts_1_l,
     * 80-199 gifts_2_l, 200-799 gifts_3_l, 800-1999 gifts_4_l, 2000-4999 gifts_5_l, and 5000 and
     * up gifts_6_l. For example, 166 is below 200 and gives gifts_2_l. Zero and negative amounts
     * fall into the first band.
     */
    public static int getGiftImageId(final int giftAmount) {
        int imageId = 0;
        if (giftAmount < 80) {
            imageId = R.drawable.gifts_1_l;
        } else if (giftAmount < 200) {
            imageId = R.drawable.gifts_2_l;
        } else if (giftAmount < 800) {
            imageId = R.drawable.gifts_3_l;
        } else if (giftAmount < 2000) {
            imageId = R.drawable.gifts_4_l;
        } else if (giftAmount < 5000) {
            imageId = R.drawable.gifts_5_l;
        } else {
            imageId = R.drawable.gifts_6_l;
        }
        return imageId;

    }

    /**
     * Pairs a still image id from getGiftImageId with an overlay: levels 1-2 get the star, 3-5 the
     * rotating light and 6 the highlight. Any other id, including 0, falls back to the star. The
     * case labels need the R.drawable ids to be compile-time constants.
     */
    public static int getGiftImageAnimId(final int giftImageId) {
        int imageId = 0;
        switch (giftImageId) {
            case R.drawable.gifts_1_l:
            case R.drawable.gifts_2_l: {
                imageId = R.drawable.anim_gift_star;
            }
            break;
            case R.drawable.gifts_3_l:
            case R.drawable.gifts_4_l:
            case R.drawable.gifts_5_l: {
                imageId = R.drawable.anim_gift_light_rotate;
            }
            break;
            case R.drawable.gifts_6_l: {
                imageId = R.drawable.anim_gift_high_light;
            }
            break;
            default: {
                imageId = R.drawable.anim_gift_star;
            }
            break;
        }
        return imageId;
    }

    /**
     * Builds a LayerDrawable, which draws index 0 first and index 1 over it. The overlay is chosen
     * by the exact amount, not through getGiftImageAnimId, so the two can disagree: 166 yields
     * gifts_2_l with the rotating light beneath it, while getGiftImageAnimId pairs gifts_2_l with
     * the star.
     */
    public static LayerDrawable getGiftAnimImage(final int giftAmount) {
        Drawable layers[] = new Drawable[2];
        final int giftImageId = getGiftImageId(giftAmount);
        switch (giftAmount) {
            case 1:
            case 6: {
                layers[0] = ResUtil.getDrawable(giftImageId);
                layers[1] = ResUtil.getDrawable(R.drawable.anim_gift_star);
            }
            break;
            // For these amounts the rotating light is the bottom layer and the gift picture sits
            // on top. In every other case the overlay is drawn above the gift.
            case 16:
            case 66:
            case 166: {
                layers[0] = ResUtil.getDrawable(R.drawable.anim_gift_light_rotate);
                layers[1] = ResUtil.getDrawable(giftImageId);
            }
            break;
            case 666: {
                layers[0] = ResUtil.getDrawable(giftImageId);
                layers[1] = ResUtil.getDrawable(R.drawable.anim_gift_high_light);
            }
            break;
            // Any unlisted amount, such as 80 or 1000, still gets a still image from the bands,
            // with the star on top.
            default: {
                layers[0] = ResUtil.getDrawable(giftImageId);
                layers[1] = ResUtil.getDrawable(R.drawable.anim_gift_star);
            }
            break;
        }
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * Matches exact amounts only, in pairs that share a level picture. For example, 6 and 80 both
     * give apples_level_2, 1 and 10 give apples_level_1, and 166000 and 2000000 give
     * apples_level_11. Any amount outside these 22 values, such as 7 or 100, returns null.
     */
    public static Drawable getAppleLevelImage(final int amount) {
        Drawable drawable = null;
        switch (amount) {
            case 80:
            case 6: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_2);
            }
            break;
            case 200:
            case 16: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_3);
            }
            break;
            case 800:
            case 66: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_4);
            }
            break;
            case 2000:
            case 166: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_5);
            }
            break;
            case 5000:
            case 666: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_6);
            }
            break;
            case 10000:
            case 1000: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_7);
            }
            break;
            case 80000:
            case 6000: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_8);
            }
            break;
            case 200000:
            case 16000: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_9);
            }
            break;
            case 800000:
            case 66000: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_10);
            }
            break;
            case 2000000:
            case 166000: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_11);
            }
            break;
            case 10:
            case 1: {
                drawable = ResUtil.getDrawable(R.drawable.apples_level_1);
            }
            break;
        }

        return drawable;
    }

    /**
     * Uses the same bands as getGiftImageId and returns the same id for every input, so the two
     * must be changed together to stay in agreement.
     */
    public static int getGiftImageResource(int giftRate) {
        int imageId = 0;
        if (giftRate < 80) {
            imageId = R.drawable.gifts_1_l;
        } else if (giftRate < 200) {
            imageId = R.drawable.gifts_2_l;
        } else if (giftRate < 800) {
            imageId = R.drawable.gifts_3_l;
        } else if (giftRate < 2000) {
            imageId = R.drawable.gifts_4_l;
        } else if (giftRate < 5000) {
            imageId = R.drawable.gifts_5_l;
        } else {
            imageId = R.drawable.gifts_6_l;
        }
        return imageId;
    }

    /**
     * Checks lower bounds from the highest down: 666 and up gives table 6, 166-665 table 5, 66-165
     * table 4, 16-65 table 3, 6-15 table 2, and anything lower, including 0 and negatives, table
     * 1. For example, 100 gives table 4. A clone is returned so a caller editing its array cannot
     * change the shared table.
     */
    public static int[] getAnimAppleDrawable(int amount) {
        if (amount >= 666) {
            return anim6AppleDrawable.clone();
        } else if (amount >= 166) {
            return anim5AppleDrawable.clone();
        } else if (amount >= 66) {
            return anim4AppleDrawable.clone();
        } else if (amount >= 16) {
            return anim3AppleDrawable.clone();
        } else if (amount >= 6) {
            return anim2AppleDrawable.clone();
        } else {
            return anim1AppleDrawable.clone();
        }
    }

    /**
     * Every ResourceType constant has a case, and a null type throws NullPointerException at the
     * switch.
     */
    public static int[] getArrayResource(ResourceType type) {
        int[] levels = null;
        switch (type) {
            case GIFT: {
                levels = ResUtil.getIntegerArray(R.array.GIFTS);
            }
            break;
            case ACHIEVEMENT: {
                levels = ResUtil.getIntegerArray(R.array.COUNT_FOR_LEVELS);
            }
            break;
            case TRANSFER: {
                levels = ResUtil.getIntegerArray(R.array.PRICES_FOR_PATIENT_TRANSFER);
            }
            break;
            case SILL: {
                levels = ResUtil.getIntegerArray(R.array.PRICES_FOR_VIRTUAL_PATIENT);
            }
            break;
        }
        return levels;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public long getGiftPK() {
        return giftPK;
    }

    /**
     * Takes an int although the field and the JSON read are long, so this setter cannot store a
     * key above Integer.MAX_VALUE.
     */
    public void setGiftPK(int giftPK) {
        this.giftPK = giftPK;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public long getGiftExpiredTs() {
        return giftExpiredTs;
    }

    public void setGiftExpiredTs(long giftExpiredTs) {
        this.giftExpiredTs = giftExpiredTs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Selects which integer array getArrayResource loads. A constant added here without a case
     * there leaves that method's result null.
     */
    public enum ResourceType {GIFT, ACHIEVEMENT, TRANSFER, SILL}

    ;

    /**
     * Links each three-letter status code to a display text.
     */
    public static enum GiftType {
        SENT("SNT", "礼物已发送"),
        PENDING("PEG", "礼物等待接收中"),
        RECEIVED("RCV", "礼物已接收"),
        RETURNED("RET", "礼物已退回");

        private String mStatus;
        private String mStatusDesc;

        GiftType(String status, String statusDesc) {
            this.mStatus = status;
            this.mStatusDesc = statusDesc;
        }

        public String getStatus() {
            return mStatus;
        }

        /**
         * Searches the four constants linearly and compares codes case-sensitively. An unknown
         * code or null gives an empty string, since equals(null) is false. It returns the
         * description, not the constant's name.
         */
        public static String getName(String status) {
            for (GiftType giftType : GiftType.values()) {
                if (giftType.mStatus.equals(status)) {
                    return giftType.mStatusDesc;
                }
            }
            return "";
        }
    }
}
