/*
 * Represents a payment account with bank, Alipay and WeChat identifiers, or, when built from a
 * JSON wrapper, a holder of such accounts parsed from its "payments" array. Instances travel as
 * Parcelables, so writeToParcel and the CREATOR must keep the same field order, with the list
 * first. setPayment refreshes a subset of fields from different JSON keys than the list
 * constructor uses. A wrapper's own account fields stay at their defaults, and the list entries
 * have a null list of their own.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Payment implements Parcelable {
	public static final Parcelable.Creator<Payment> CREATOR = new Creator<Payment>() {  
		  
        @Override  
        public Payment[] newArray(int size) {  
            return null;  
        }  
  
        @Override  
        public Payment createFromParcel(Parcel source) {    
        	Payment payment = new Payment();
        	payment.mList = source.readArrayList(FileTraversal.class.getClassLoader());    
        	payment.pk = source.readLong();
        	payment.mHolderName = source.readString();
        	payment.mBankCode = source.readString();
        	payment.mBranchName = source.readString();
        	payment.mCardId = source.readString();
        	payment.mAlipayId = source.readString();
        	payment.wechatWalletId = source.readString();
        	// Booleans travel as ints, so any non-zero value reads back as true.
        	payment.isInWhiteList = source.readInt() != 0;
        	payment.mEnable = source.readInt() != 0;
        	// Position is parcelled even though no constructor or JSON parser here sets it; only
        	// setPosition does.
        	payment.mPosition = source.readInt();
        	payment.mType = source.readString();
        	payment.mPhoneNum = source.readString();
            return payment;
        }  
    };

	private long pk;
	private String mHolderName;
	private String mBankCode;
	private String mBranchName;
	private String mCardId;
	private String mAlipayId;
	private String wechatWalletId;
    private boolean isInWhiteList;

	private boolean mEnable;
	private List<Payment> mList;
	private int mPosition;
    private String mType;
    private String mPhoneNum;
	// 自动提现开关，0,关闭，1,打开
	public static int AUTO_STAUT_TIXIAN_OPEN = 1;
	public static int AUTO_STAUT_TIXIAN_CLOSE = 0;

	/**
	 * Leaves isInWhiteList false, wechatWalletId null, position 0 and the list null.
	 */
	public Payment(long pk, String bankCode, String branchName, String cardId,
				   String holderName, String alipayId, boolean enable, String type, String phoneNum) {
		this.pk = pk;
		mBankCode = bankCode;
		mBranchName = branchName;
		mCardId = cardId;
		mHolderName = holderName;
		mAlipayId = alipayId;
		mEnable = enable;
        mType = type;
        mPhoneNum = phoneNum;
	}

	public Payment() {
	}

	/**
	 * Requires a "payments" array in wrap. Each element becomes one Payment, with its "default"
	 * flag stored as enable and absent string keys read as empty strings.
	 */
	public Payment(JSONObject wrap) {

		JSONArray objects = wrap.optJSONArray("payments");
		List<Payment> payments = new ArrayList<Payment>();
		for (int i = 0; i < objects.length(); i++) {
			JSONObject obj = objects.optJSONObject(i);
			payments.add(new Payment(obj.optLong("pk"), obj
					.optString("bank_code"), obj.optString("branch_name"), obj
					.optString("card_id"), obj.optString("holder_name"), obj
					.optString("alipay_id"), obj.optBoolean("default"),obj
                    .optString("type"),obj
                    .optString("phone_num")));
		}
		mList = payments;
	}

	/**
	 * A null obj leaves every field unchanged. Otherwise all five fields are overwritten, with ""
	 * for any absent key, so earlier values are lost. The bank name lands in the bank-code field,
	 * so getBankCode returns it afterwards.
	 */
	public void setPayment(JSONObject obj){
		if(obj!=null){
			mType = obj.optString("payment_type");
			mBankCode = obj.optString("bank_name");
			mCardId = obj.optString("card_id");
			mAlipayId = obj.optString("alipay_id");
			wechatWalletId = obj.optString("wechat_id");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the list followed by this account's own fields.
		dest.writeList(mList);
		// Must follow the list directly, because createFromParcel reads pk right after
		// readArrayList.
		dest.writeLong(pk);
		dest.writeString(mHolderName);
		dest.writeString(mBankCode);
		dest.writeString(mBranchName);
		dest.writeString(mCardId);
		dest.writeString(mAlipayId);
		dest.writeString(wechatWalletId);
		// Booleans are written as 1 or 0 to match the != 0 checks on read.
		dest.writeInt(isInWhiteList ? 1 : 0);
		dest.writeInt(mEnable ? 1 : 0);
		dest.writeInt(mPosition);
		dest.writeString(mType);
		dest.writeString(mPhoneNum);
	}

	public long getPk() {
		return pk;
	}

	public String getBankCode() {
		return mBankCode;
	}

	public String getBranchName() {
		return mBranchName;
	}

	public String getCardId() {
		return mCardId;
	}

	public String getHolderName() {
		return mHolderName;
	}

	public String getAlipayId() {
		return mAlipayId;
	}

	public String getWechatWalletId() {
		return wechatWalletId;
	}

	public boolean isInWhiteList() {
		return isInWhiteList;
	}

	public boolean isEnable() {
		return mEnable;
	}

	public int getPosition() {
		return mPosition;
	}

    public String getType() {
        return mType;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public List<Payment> getList() {
		return mList;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}

	public void setBankCode(String mBankCode) {
		this.mBankCode = mBankCode;
	}

	public void setBranchName(String mBranchName) {
		this.mBranchName = mBranchName;
	}

	public void setCardId(String mCardId) {
		this.mCardId = mCardId;
	}

	public void setHolderName(String mHolderName) {
		this.mHolderName = mHolderName;
	}

	public void setAlipayId(String mAlipayId) {
		this.mAlipayId = mAlipayId;
	}

	public void setEnable(boolean mEnable) {
		this.mEnable = mEnable;
	}

	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

    public void setType(String mType) {
        this.mType = mType;
    }

    public void setPhoneNum(String mPhoneNum) {
        this.mPhoneNum = mPhoneNum;
    }

    public void setList(List<Payment> mList) {
		this.mList = mList;
	}

	/**
	 * Returns the same static CREATOR instance used for unparcelling.
	 */
	public static Parcelable.Creator<Payment> getCreator() {
		return CREATOR;
	}
}
