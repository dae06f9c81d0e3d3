/*
 * Carries a label's text and color between the protobuf Label type, the UserLabel message and
 * Android parcels. The list builder maps each proto label through createFromLabel. toUserLabel
 * goes the other way, packing a list of entities into one UserLabel. Two labels count as equal
 * when their text matches, whatever their color.
 */
package com.zentano.pcyinboentity.entity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LabelEntity implements Parcelable {
    public String text;
    public String color;

    public LabelEntity() {
    }


    /**
     * Returns null, not an empty list, for null or empty input, so callers must check for null.
     */
    public static List<LabelEntity> createFromLabelList(List<PcTypes.Label> protoList) {
        if (protoList == null || protoList.isEmpty()) {
            return null;
        }

        List<LabelEntity> labelEntities = new ArrayList<>();
        for (PcTypes.Label label : protoList) {
            LabelEntity entity = createFromLabel(label);
            if (entity != null) {
                labelEntities.add(entity);
            }
        }
        return labelEntities;
    }

    public static LabelEntity createFromLabel(PcTypes.Label label) {
        if (label == null) {
            return null;
        }

        LabelEntity labelEntity = new LabelEntity();
        labelEntity.text = label.getText();
        labelEntity.color = label.getColor();

        return labelEntity;
    }

    /**
     * Returns null for a null or empty list. Every entity adds one Label, even one with both
     * fields empty. Null or empty fields are left unset and so keep the proto default.
     */
    public static PcTypes.UserLabel toUserLabel(List<LabelEntity> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        PcTypes.UserLabel.Builder userLabelBuilder = PcTypes.UserLabel.newBuilder();
        for (LabelEntity labelEntity : list) {
            PcTypes.Label.Builder builder = PcTypes.Label.newBuilder();
            if (!TextUtils.isEmpty(labelEntity.text)) {
                builder.setText(labelEntity.text);
            }
            if (!TextUtils.isEmpty(labelEntity.color)) {
                builder.setColor(labelEntity.color);
            }
            userLabelBuilder.addLabels(builder.build());
        }

        return userLabelBuilder.build();
    }

    /**
     * Must read the fields in the order writeToParcel writes them: text, then color.
     */
    protected LabelEntity(Parcel in) {
        text = in.readString();
        color = in.readString();
    }

    public static final Creator<LabelEntity> CREATOR = new Creator<LabelEntity>() {
        @Override
        public LabelEntity createFromParcel(Parcel in) {
            return new LabelEntity(in);
        }

        @Override
        public LabelEntity[] newArray(int size) {
            return new LabelEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(color);
    }

    /**
     * Only text is compared, so two labels that differ only in color are treated as duplicates in
     * sets and lists.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof LabelEntity)) {
            return false;
        }

        LabelEntity objLabel = (LabelEntity) obj;

        return TextUtils.equals(this.text, objLabel.text);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal labels give equal hashes.
        return Objects.hashCode(text);
    }
}
