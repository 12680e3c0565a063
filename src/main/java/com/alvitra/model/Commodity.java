/*
 * Models a shop item that is parsed from a JSON object and passed between Android components as a
 * Parcelable. The JSON constructor fills each field with org.json opt defaults (0, false or empty
 * string for an absent key) and always creates both picture lists. It takes the coupon type from
 * the membership level that DoctorProfile.getInstance() reports at that moment. Only part of the
 * state crosses a parcel, and writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvitra.model.setmeal.CommonCollect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commodity extends CommonCollect implements Parcelable{
    /**
     * Kind of entry the object stands for. The JSON constructor sets COMMODITY unless the
     * two-argument constructor overrides it, and the type-only constructor leaves every item field
     * at its default.
     */
    public enum CommodityType{
        EMPTY,
        TITLE,
        COMMODITY,
        RECOMMEND,
    }
    /**
     * Parceled as its ordinal and decoded with values()[ordinal], so writer and reader rely on the
     * same constant order. Reordering or inserting constants changes which constant an int maps
     * to, and an int outside 0..2 makes the lookup throw ArrayIndexOutOfBoundsException.
     */
    public enum CouponType implements Parcelable {
        SHOP,
        DOC,
        NONE;

        public static final Parcelable.Creator<CouponType> CREATOR = new Parcelable.Creator<CouponType>() {
            @Override
            public CouponType createFromParcel(Parcel in) {
                return CouponType.values()[in.readInt()];
            }

            @Override
            public CouponType[] newArray(int size) {
                return new CouponType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Not read from JSON or parcels. It changes only through setPosition, as text does through
     * setText.
     */
    int position;
    CommodityType type;
    long pk; // 商品id
    String name; // 商品名称
    String title; // 商品标题
    String description; // 商品描述
    int sequence; // 显示排序序号
    int amount; // 积分
    int originalAmount;
    boolean isEnable; // 上下架状态
    long publishTs; // 上下架时间
    boolean isFreeShipping; // 是否免邮
    boolean isRecommend;// 是否推荐
    int rewardAmount; // 加入购物车所需金币数
    int inventory; // 商品库存
    ArrayList<String> carouselPicUrls;// 商品轮播图片
    ArrayList<String> detailPicUrls;// 商品详情图片
    String text;
    boolean isFavorite;
    long favoriteTs;
    CouponType couponType;
    String usp;// 商品卖点
    /**
     * Absent from the JSON payload. It is set through setSelectNum and carried across parcels.
     */
    int selectNum;//购物车中数量
    
    public Commodity(){
        
    }

    public Commodity(CommodityType type) {
        this.type = type;
    }
    /**
     * Parses as the one-argument constructor does, then replaces the COMMODITY type it set, for
     * example with RECOMMEND.
     */
    public Commodity(JSONObject json, CommodityType type) {
        this(json);
        this.type = type;
    }

    public Commodity(JSONObject json) {
        type = CommodityType.COMMODITY;
        pk = json.optLong("pk");
        name = json.optString("name");
        title = json.optString("title");
        description = json.optString("description");
        sequence = json.optInt("sequence");
        amount = json.optInt("amount");
        originalAmount = json.optInt("original_amount");
        isEnable = json.optBoolean("is_enable");
        publishTs = json.optLong("publish_ts");
        inventory = json.optInt("inventory");
        isFreeShipping = json.optBoolean("is_free_shipping");
        isRecommend = json.optBoolean("is_recommend");
        rewardAmount = json.optInt("reward_amount");
        // isNull is true both for a missing key and for an explicit JSON null. In either case usp
        // stays null instead of holding a string form of the null value.
        if (json.isNull("usp")) {
            usp = null;
        } else {
            usp = json.optString("usp", null);
        }
        // Both lists are created even when the key is absent or not an array, so they come out
        // empty rather than null. The detail key is spelled detail_pics_urls, unlike
        // carousel_pic_urls.
        JSONArray acrouse = json.optJSONArray("carousel_pic_urls");
        carouselPicUrls = new ArrayList<String>();
        if (acrouse != null && acrouse.length() > 0) {
            for (int i = 0; i < acrouse.length(); i++) {
                carouselPicUrls.add(acrouse.optString(i));
            }
        }
        JSONArray detail = json.optJSONArray("detail_pics_urls");
        detailPicUrls = new ArrayList<String>();
        if (detail != null && detail.length() > 0) {
            for (int i = 0; i < detail.length(); i++) {
                detailPicUrls.add(detail.optString(i));
            }
        }
        isFavorite = json.optBoolean("is_favorite");
        favoriteTs = json.optLong("favorite_ts");
        // Only the SNR and GEN levels read coupon_type. Any other level, including null, yields
        // NONE, because equals is called on the constant. The value is trimmed and upper-cased, so
        // " doc" becomes DOC, while an absent key gives "" and an unknown value such as "vip"
        // gives NONE.
        if (DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())
        		|| DoctorProfile.MembershipLavel.GEN.equals(DoctorProfile.getInstance().getMembershipLevel())) {
        	 String couponTypeStr = json.optString("coupon_type").trim().toUpperCase(); 
             if(CouponType.DOC.name().equals(couponTypeStr)) {
            	couponType = CouponType.DOC;
            } else if(CouponType.SHOP.name().equals(couponTypeStr)) {
            	couponType = CouponType.SHOP;
            } else {
            	couponType = CouponType.NONE;
            }
		}
        else {
        	couponType = CouponType.NONE;
        }
        
    }

    public CommodityType getType() {
        return type;
    }

    public void setType(CommodityType type) {
        this.type = type;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(int originalAmount) {
        this.originalAmount = originalAmount;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public long getPublishTs() {
        return publishTs;
    }

    public void setPublishTs(long publishTs) {
        this.publishTs = publishTs;
    }

    public boolean isFreeShipping() {
        return isFreeShipping;
    }

    public void setFreeShipping(boolean freeShipping) {
        isFreeShipping = freeShipping;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    public void setRecommend(boolean recommend) {
        isRecommend = recommend;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public ArrayList<String> getCarouselPicUrls() {
        return carouselPicUrls;
    }

    public void setCarouselPicUrls(ArrayList<String> carouselPicUrls) {
        this.carouselPicUrls = carouselPicUrls;
    }

    public ArrayList<String> getDetailPicUrls() {
        return detailPicUrls;
    }

    public void setDetailPicUrls(ArrayList<String> detailPicUrls) {
        this.detailPicUrls = detailPicUrls;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public long getFavoriteTs() {
        return favoriteTs;
    }

    public void setFavoriteTs(long favoriteTs) {
        this.favoriteTs = favoriteTs;
    }

	public CouponType getCouponType() {
		return couponType;
	}

	public void setCouponType(CouponType couponType) {
		this.couponType = couponType;
	}

	public String getUsp() {
		return usp;
	}

	public void setUsp(String usp) {
		this.usp = usp;
	}

	public int getSelectNum() {
		return selectNum;
	}

	public void setSelectNum(int selectNum) {
		this.selectNum = selectNum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes eleven fields in the order the Parcel constructor reads them. type, position, title,
	 * description, sequence, originalAmount, publishTs, isFreeShipping, isRecommend,
	 * detailPicUrls, text and favoriteTs are not written, so a copy rebuilt from a parcel holds
	 * their Java defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pk);
        dest.writeString(this.name);
        dest.writeByte(isFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(isEnable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rewardAmount);
        dest.writeInt(this.amount);
        dest.writeInt(this.inventory);
        dest.writeString(this.usp);
        dest.writeInt(this.selectNum);
        // A null list is written as null, and createStringArrayList returns null for it, so a null
        // carouselPicUrls survives the round trip.
        dest.writeStringList(this.carouselPicUrls);
        // writeParcelable records the class before the ordinal, and readParcelable uses
        // CouponType's class loader to find its CREATOR. A null couponType is written as null and
        // read back as null.
        dest.writeParcelable(this.couponType, flags);
	}

	/**
	 * Called by CREATOR. Each read must match the type and position of the corresponding write in
	 * writeToParcel.
	 */
	protected Commodity(Parcel in) {
        this.pk = in.readLong();
        this.name = in.readString();
        this.isFavorite = in.readByte() != 0;
        this.isEnable = in.readByte() != 0;
        this.rewardAmount = in.readInt();
        this.amount = in.readInt();
        this.inventory = in.readInt();
        this.usp = in.readString();
        this.selectNum = in.readInt();
        this.carouselPicUrls = in.createStringArrayList();
        this.couponType = in.readParcelable(CouponType.class.getClassLoader());
    }

    public static final Parcelable.Creator<Commodity> CREATOR = new Parcelable.Creator<Commodity>() {
        @Override
        public Commodity createFromParcel(Parcel source) {
            return new Commodity(source);
        }

        @Override
        public Commodity[] newArray(int size) {
            return new Commodity[size];
        }
    };
}
