/*
 * Process-wide singleton that holds one UnionEntity, which callers set, read and clear. While none
 * is held, the id and manager lookups answer 0 and false. getYearMonth formats a yyyyMM number for
 * display.
 */
package com.zentano.sutang.union;

import com.zentano.pcyinboentity.entity.UnionEntity;

public class UnionManager {
    private static UnionManager sInstance;

    /**
     * The held union. It is null until setUnionEntity is called and again after clear, so readers
     * must allow for null or use the defaulting getters below.
     */
    private UnionEntity mUnionEntity;

    public boolean test = true;

    private UnionManager() {
    }

    /**
     * Created lazily on first call. The second null check inside the class lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static UnionManager getInstance() {
        if (sInstance == null) {
            synchronized (UnionManager.class) {
                if (sInstance == null) {
                    sInstance = new UnionManager();
                }
            }
        }
        return sInstance;
    }

    private void test() {
        mUnionEntity = new UnionEntity();
        mUnionEntity.unionId = 2;
        mUnionEntity.unionName = "囧神";
        mUnionEntity.unionRole = 1;
    }

    private void testNormal() {
        mUnionEntity = new UnionEntity();
        mUnionEntity.unionId = 2;
        mUnionEntity.unionName = "囧神";
        mUnionEntity.unionRole = 2;
        mUnionEntity.state = 2;
    }

    public UnionEntity getUnion() {
        return mUnionEntity;
    }

    /**
     * Returns 0 when no union is held, so callers can't tell "no union" apart from a union whose
     * id is 0.
     */
    public long getUnionId() {
        return mUnionEntity == null ? 0 : mUnionEntity.unionId;
    }

    public void setUnionEntity(UnionEntity unionEntity) {
        this.mUnionEntity = unionEntity;
    }

    public void updateUnion() {
    }

    /**
     * Returns false rather than failing when no union is held; otherwise the entity's own
     * isManager decides.
     */
    public boolean isManager() {
        return mUnionEntity == null ? false : mUnionEntity.isManager();
    }

    /**
     * For 202403, 202403 / 100 gives 2024 and 202403 % 100 gives 3, so the result is "2024-3"; the
     * month is not zero-padded.
     */
    public String getYearMonth(long ms) {
        // splits a yyyyMM value into "yyyy-M"
        return (int) (ms / 100) + "-" + (int) (ms % 100);
    }

    public void clear() {
        mUnionEntity = null;
    }
}
