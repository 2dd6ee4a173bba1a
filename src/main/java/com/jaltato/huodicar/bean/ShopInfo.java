package com.jaltato.huodicar.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商城商品/门店信息, filled from NodeStoreApi (Search and getStoreInfo) and passed to the shop
 * detail screen as a Parcelable.
 */
public class ShopInfo implements Parcelable {
    /** Commoditytype: 2 整车, 3 配件, 4 附近门店, 6 车型, 7 广告 */
    public int type = -1;
    /** Id */
    public int id = -1;
    /** Name */
    public String name;
    /** StoreCover / CoverSrc */
    public String image;
    /** Present: 价格 */
    public String money;
    /** Details */
    public String details;
    /** WebAddress */
    public String link;
    /** StoreAddress */
    public String storeAddress;
    /** 第一张 Photos url */
    public String photoUrl;

    public ShopInfo() {
    }

    protected ShopInfo(Parcel in) {
        type = in.readInt();
        id = in.readInt();
        name = in.readString();
        image = in.readString();
        money = in.readString();
        details = in.readString();
        link = in.readString();
        storeAddress = in.readString();
        photoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(money);
        dest.writeString(details);
        dest.writeString(link);
        dest.writeString(storeAddress);
        dest.writeString(photoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShopInfo> CREATOR = new Creator<ShopInfo>() {
        @Override
        public ShopInfo createFromParcel(Parcel in) {
            return new ShopInfo(in);
        }

        @Override
        public ShopInfo[] newArray(int size) {
            return new ShopInfo[size];
        }
    };
}
