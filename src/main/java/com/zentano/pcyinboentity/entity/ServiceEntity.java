/*
 * Holds one service a seller offers, with its id, name, description and optional price list,
 * converted from the protobuf ServiceItem and sent through Android parcels. The isSellerDetail
 * flag decides whether prices are filled: in other contexts they stay null. Services are equal
 * when their ids match, which lets lists and sets treat two copies of one service as a single
 * entry.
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

public class ServiceEntity implements Parcelable {
    public int serviceId;
    public String serviceName;
    public String description;
    public List<PriceEntity> prices;

    /**
     * Reads fields in write order. createTypedArrayList rebuilds each price through
     * PriceEntity.CREATOR, and a list written as null reads back as null.
     */
    protected ServiceEntity(Parcel in) {
        serviceId = in.readInt();
        serviceName = in.readString();
        description = in.readString();
        prices = in.createTypedArrayList(PriceEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceId);
        dest.writeString(serviceName);
        dest.writeString(description);
        dest.writeTypedList(prices);
    }

    public static final Creator<ServiceEntity> CREATOR = new Creator<ServiceEntity>() {
        @Override
        public ServiceEntity createFromParcel(Parcel in) {
            return new ServiceEntity(in);
        }

        @Override
        public ServiceEntity[] newArray(int size) {
            return new ServiceEntity[size];
        }
    };

    public ServiceEntity() {
    }

    /**
     * Returns null for null input. In a detail view the price list may still be null when the
     * proto has no prices, since createFromProtoList returns null for an empty list.
     */
    public static ServiceEntity createFromProto(boolean isSellerDetail, PcTypes.ServiceItem serviceItem) {
        if (serviceItem == null) {
            return null;
        }

        ServiceEntity serviceEntity = new ServiceEntity();
        serviceEntity.serviceId = serviceItem.getServiceIdValue();
        serviceEntity.serviceName = serviceItem.getServiceName();
        serviceEntity.description = serviceItem.getDescription();
        serviceEntity.prices = isSellerDetail ? PriceEntity.createFromProtoList(serviceItem.getPricesList()) : null;

        return serviceEntity;
    }

    /**
     * Returns null for null or empty input; the flag is passed to every item.
     */
    public static List<ServiceEntity> createFromProtoList(boolean sellerDetail,
                                                          List<PcTypes.ServiceItem> serviceItemList) {
        if (serviceItemList == null || serviceItemList.isEmpty()) {
            return null;
        }

        List<ServiceEntity> serviceEntityList = new ArrayList<>();
        for (PcTypes.ServiceItem serviceItem : serviceItemList) {
            ServiceEntity serviceEntity = ServiceEntity.createFromProto(sellerDetail, serviceItem);
            if (serviceEntity != null) {
                serviceEntityList.add(serviceEntity);
            }
        }

        return serviceEntityList;
    }

    /**
     * Only serviceId is compared; name, description and prices are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServiceEntity)) {
            return false;
        }

        ServiceEntity oldObj = (ServiceEntity) obj;

        return this.serviceId == oldObj.serviceId;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal services give equal hashes.
        return Objects.hash(this.serviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
