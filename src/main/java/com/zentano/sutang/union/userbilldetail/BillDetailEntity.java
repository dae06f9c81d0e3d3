/*
 * Plain public-field holder for one bill row: service, income, time, detail id and service entity.
 */
package com.zentano.sutang.union.userbilldetail;

import com.zentano.pcyinboentity.entity.UserServiceEntity;

public class BillDetailEntity {
    public int serviceId;
    public float income;
    public long time;
    public long billDetailId;
    public UserServiceEntity serviceEntity;
}
