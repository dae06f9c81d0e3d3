/*
 * Holds one price option of a service (price, unit, condition) and converts it to and from the
 * protobuf PriceItem and Android parcels. The list builder runs each item through createFromProto,
 * and toProto copies all three fields back. Two prices are equal when price and unit match, so
 * condition does not affect equality or the hash.
 */
package com.zentano.pcyinboentity.entity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PriceEntity implements Parcelable {
    public int price;
    public int unit;
    public int condition;

    /**
     * Reads the three ints in the same order writeToParcel writes them; changing one side alone
     * would mix up the fields.
     */
    protected PriceEntity(Parcel in) {
        price = in.readInt();
        unit = in.readInt();
        condition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(price);
        dest.writeInt(unit);
        dest.writeInt(condition);
    }

    public static final Creator<PriceEntity> CREATOR = new Creator<PriceEntity>() {
        @Override
        public PriceEntity createFromParcel(Parcel in) {
            return new PriceEntity(in);
        }

        @Override
        public PriceEntity[] newArray(int size) {
            return new PriceEntity[size];
        }
    };

    public PriceEntity() {

    }

    /**
     * Copies the values as they are, with no range check or unit conversion.
     */
    public static PriceEntity createFromProto(PcTypes.PriceItem priceItem) {
        if (priceItem == null) {
            return null;
        }

        PriceEntity priceEntity = new PriceEntity();
        priceEntity.price = priceItem.getPrice();
        priceEntity.unit = priceItem.getUnit();
        priceEntity.condition = priceItem.getCondition();

        return priceEntity;
    }

    /**
     * Returns null, not an empty list, for null or empty input.
     */
    public static List<PriceEntity> createFromProtoList(List<PcTypes.PriceItem> priceItemList) {
        if (priceItemList == null || priceItemList.isEmpty()) {
            return null;
        }

        List<PriceEntity> priceEntityList = new ArrayList<>();
        for (PcTypes.PriceItem priceItem : priceItemList) {
            PriceEntity priceEntity = PriceEntity.createFromProto(priceItem);
            if (priceEntity != null) {
                priceEntityList.add(priceEntity);
            }
        }

        return priceEntityList;
    }

    /**
     * condition is left out, so two prices with the same price and unit but different conditions
     * count as one entry in a set or in contains.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PriceEntity)) {
            return false;
        }

        PriceEntity oldObj = (PriceEntity) obj;

        return this.price == oldObj.price
                && this.unit == oldObj.unit;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, which keeps equal objects at equal
        // hashes.
        return Objects.hash(this.price, this.unit);
    }

    /**
     * Returns null for null input; otherwise all three fields are set on the builder, including
     * zeros.
     */
    public static PcTypes.PriceItem toProto(PriceEntity priceEntity) {
        if (priceEntity == null) {
            return null;
        }

        PcTypes.PriceItem.Builder builder = PcTypes.PriceItem.newBuilder();
        builder.setPrice(priceEntity.price);
        builder.setUnit(priceEntity.unit);
        builder.setCondition(priceEntity.condition);

        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
