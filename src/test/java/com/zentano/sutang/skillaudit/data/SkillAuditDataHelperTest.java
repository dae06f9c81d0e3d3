/*
 * Tests SkillAuditDataHelper's static store directly. The first test checks that getApplyContent
 * is null before any setter runs and afterwards maps each stored field into the ApplyContent
 * proto. The second checks the picker lists the dialogs use: month and day columns, and height and
 * weight columns whose entries concatenate into parsable numbers.
 */
package com.zentano.sutang.skillaudit.data;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcyinboentity.entity.CityBean;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.pcyinboentity.entity.PriceEntity;
import com.zentano.pcyinboentity.entity.ServiceEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The seller application store: what ApplyBeSeller sends, and the picker columns whose joins the
 * birthday, height and weight dialogs parse.
 */
@RunWith(RobolectricTestRunner.class)
public class SkillAuditDataHelperTest {

    @Test
    public void applyContentIsNullUntilSomethingIsStoredThenCarriesIt() {
        assertNull(SkillAuditDataHelper.getApplyContent());

        SkillAuditDataHelper.setNickname("小酥");
        SkillAuditDataHelper.setAge(22);
        SkillAuditDataHelper.setHeight(165);
        SkillAuditDataHelper.setBirthday("3月15日");
        SkillAuditDataHelper.setProvince("广东");
        SkillAuditDataHelper.setCity("深圳");
        LabelEntity label = new LabelEntity();
        label.text = "爱笑";
        SkillAuditDataHelper.setLabelList(Arrays.asList(label));
        UserPhotoEntity photo = new UserPhotoEntity();
        photo.photoUrl = "https://oss/p1.jpg";
        photo.localPath = "/sdcard/p1.jpg";
        // The same photo object listed four times still yields four photos, so the count follows
        // the list size.
        SkillAuditDataHelper.setPhotoList(Arrays.asList(photo, photo, photo, photo));
        UserServiceEntity skill = new UserServiceEntity();
        skill.service = new ServiceEntity();
        skill.service.serviceId = 3;
        skill.state = 1;
        skill.price = new PriceEntity();
        skill.price.price = 50;
        skill.price.unit = 1;
        SkillAuditDataHelper.setSkillList(Arrays.asList(skill));

        PcProfile.ApplyContent content = SkillAuditDataHelper.getApplyContent();
        assertEquals("小酥", content.getNickname());
        assertEquals(22, content.getAge());
        assertEquals(165, content.getHeight());
        assertEquals("3月15日", content.getBirth());
        // Province and city are checked through their concatenation.
        assertEquals("广东深圳", content.getProvince() + content.getCity());
        assertEquals("爱笑", content.getLabels().getLabels(0).getText());
        assertEquals(4, content.getPhotosCount());
        // The proto carries photoUrl; localPath is not what gets sent.
        assertEquals("https://oss/p1.jpg", content.getPhotos(0).getPhoto());
        assertEquals(3, content.getServices(0).getServiceId());
        assertEquals(1, content.getServices(0).getState());
        assertEquals(50, content.getServices(0).getPrice().getPrice());
        // the stored skills come back for the skill screen's second visit
        assertEquals(50, SkillAuditDataHelper.getSkillList().get(0).price.price);
    }

    @Test
    public void pickerColumnsJoinIntoTheValuesTheDialogsParse() {
        List<CityBean> months = SkillAuditDataHelper.getMonths();
        List<List<CityBean>> days = SkillAuditDataHelper.getDays();
        // One day list per month, 12 of each.
        assertEquals(12, months.size());
        assertEquals(12, days.size());
        // the month column ends with "月", which the birthday row splits on
        assertEquals("2月29日", months.get(1).name + days.get(1).get(days.get(1).size() - 1).name);
        // The twelfth month has 31 days.
        assertEquals(31, days.get(11).size());

        // The first entry of column one joined with entry 75 of column two parses to 175.
        String height = SkillAuditDataHelper.getList1(SkillAuditDataHelper.HEIGHT_ARRAY_1).get(0).name
                + SkillAuditDataHelper.getList2(SkillAuditDataHelper.HEIGHT_ARRAY_2).get(0).get(75).name;
        assertEquals(175, Integer.parseInt(height));
        // The first entry joined with entry 5 parses to 5, so the first column's leading entry
        // adds no value to the number.
        String weight = SkillAuditDataHelper.getList1(SkillAuditDataHelper.WEIGHT_ARRAY_1).get(0).name
                + SkillAuditDataHelper.getList2(SkillAuditDataHelper.WEIGHT_ARRAY_2).get(0).get(5).name;
        assertEquals(5, Integer.parseInt(weight));
        // getList3 puts the unit it is given as the first entry of its first nested column.
        assertEquals("cm", SkillAuditDataHelper.getList3("cm").get(0).get(0).get(0).name);
    }
}
