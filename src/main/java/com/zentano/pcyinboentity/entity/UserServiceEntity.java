/*
 * Holds one service a user offers, with its state and price, and converts it between protobuf
 * messages, Android parcels and lists. createFromProto builds an entity from an incoming
 * UserServiceItem and hands the nested service and price to ServiceEntity and PriceEntity.
 * toApplyServiceProto builds an outgoing ApplyService from the service id and price, and always
 * sets the state to open. The parcel constructor and writeToParcel must read and write the fields
 * in the same order.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static com.zentano.pcyinboentity.util.IEntityUtils.USER_SERVICE_STATE_OPEN;

public class UserServiceEntity implements Parcelable {

    public ServiceEntity service;
    public int state;
    public PriceEntity price;

    public UserServiceEntity() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: service, state, price; reordering either
     * side shifts every later field.
     */
    protected UserServiceEntity(Parcel in) {
        service = in.readParcelable(ServiceEntity.class.getClassLoader());
        state = in.readInt();
        price = in.readParcelable(PriceEntity.class.getClassLoader());
    }

    public static final Creator<UserServiceEntity> CREATOR = new Creator<UserServiceEntity>() {
        @Override
        public UserServiceEntity createFromParcel(Parcel in) {
            return new UserServiceEntity(in);
        }

        @Override
        public UserServiceEntity[] newArray(int size) {
            return new UserServiceEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(service, flags);
        dest.writeInt(state);
        dest.writeParcelable(price, flags);
    }

    /**
     * Returns null, not an empty list, for null or empty input; otherwise one entity per non-null
     * item, so three items with one null give a two-element list.
     */
    public static List<UserServiceEntity> createFromProtoList(boolean isBackground, List<PcTypes.UserServiceItem> serviceItemList) {
        if (serviceItemList == null || serviceItemList.isEmpty()) {
            return null;
        }

        List<UserServiceEntity> userServiceEntityList = new ArrayList<>();
        UserServiceEntity item;
        for (PcTypes.UserServiceItem serviceItem : serviceItemList) {
            item = createFromProto(isBackground, serviceItem);
            if (item != null) {
                userServiceEntityList.add(item);
            }
        }

        return userServiceEntityList;
    }

    public static UserServiceEntity createFromProto(boolean isBackground, PcTypes.UserServiceItem serviceItem) {
        if (serviceItem == null) {
            return null;
        }

        UserServiceEntity serviceEntity = new UserServiceEntity();
        // The isBackground flag is used only here, where it is passed on to ServiceEntity.
        serviceEntity.service = ServiceEntity.createFromProto(isBackground, serviceItem.getService());
        serviceEntity.state = serviceItem.getState();
        serviceEntity.price = PriceEntity.createFromProto(serviceItem.getPrice());
        return serviceEntity;
    }

    public static PcProfile.ApplyService toApplyServiceProto(UserServiceEntity serviceEntity){
        // A missing entity or service yields the default ApplyService rather than null, so
        // toApplyServiceProtos adds one message for every input element.
        if (serviceEntity == null || serviceEntity.service == null) {
            return PcProfile.ApplyService.getDefaultInstance();
        }
        PcProfile.ApplyService.Builder builder = PcProfile.ApplyService.newBuilder();
        builder.setServiceId(serviceEntity.service.serviceId);
        // The entity's own state is not sent; every applied service is marked
        // USER_SERVICE_STATE_OPEN, which is 1.
        builder.setState(USER_SERVICE_STATE_OPEN);
        builder.setPrice(PriceEntity.toProto(serviceEntity.price));
        return builder.build();
    }

    public static List<PcProfile.ApplyService> toApplyServiceProtos(List<UserServiceEntity> serviceList) {
        // Unlike createFromProtoList, null or empty input gives an empty list here, and the output
        // always has the same size as the input.
        List<PcProfile.ApplyService> serviceProtoList = new ArrayList<>();
        if (serviceList == null || serviceList.isEmpty()) {
            return serviceProtoList;
        }

        for (UserServiceEntity item : serviceList) {
            serviceProtoList.add(toApplyServiceProto(item));
        }
        return serviceProtoList;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserServiceEntity)) {
            return false;
        } else {
            UserServiceEntity serviceEntity = (UserServiceEntity) o;
            // Equality uses only service and price, with null-safe checks; two entities that
            // differ only in state are equal.
            return (service == null ? serviceEntity.service == null : service.equals(serviceEntity.service))
                    && (price == null ? serviceEntity.price == null : price.equals(serviceEntity.price));
        }
    }

    /**
     * Objects.hash needs API 19; it hashes the same two fields that equals compares, so equal
     * entities get equal hashes.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(service, price);
    }
}
