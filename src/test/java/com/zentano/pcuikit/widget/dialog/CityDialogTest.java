/*
 * Builds a two-level province and city picker dialog from small in-test lists and checks what its
 * submit listener receives. createDialog wires the submit and no-data listeners into shared fields
 * and loads the lists; showCities shows the dialog with a preselection and idles the main looper
 * so the fragment is attached and getView works. The tests cover a preselected pair, turning the
 * province wheel, a province with an empty city list, and an empty province list, which must
 * report no data instead of showing.
 */
package com.zentano.pcuikit.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.widget.pickerview.listener.OnNoDataListener;
import com.zentano.pcuikit.widget.pickerview.listener.OnSubmitListener;
import com.zentano.pcuikit.widget.pickerview.wheel.WheelView;
import com.zentano.pcyinboentity.entity.CityBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CityDialogTest {
    private FragmentActivity activity;
    /**
     * Gets all three submitted items in order, including nulls, so tests can assert which levels
     * were left empty.
     */
    private final List<CityBean> chosen = new ArrayList<>();
    private boolean noData;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private CityDialog<CityBean> createDialog(List<CityBean> provinces, List<List<CityBean>> cities) {
        CityDialog<CityBean> dialog = new CityDialog.Builder(activity)
                .setSubmitListener(new OnSubmitListener<CityBean>() {
                    @Override
                    public void onSubmit(CityBean item1, CityBean item2, CityBean item3) {
                        // Arrays.asList keeps null entries, so an unused third wheel shows up as a
                        // null at index 2.
                        chosen.addAll(Arrays.asList(item1, item2, item3));
                    }
                })
                .setNoDataListener(new OnNoDataListener() {
                    @Override
                    public void onNoData() {
                        noData = true;
                    }
                })
                .create();
        // The lists are loaded before show, because show uses them to find the preselected
        // positions.
        dialog.setDatas(provinces, cities);
        return dialog;
    }

    /**
     * Two provinces, the second with three cities, so the city wheel's length changes when the
     * province changes.
     */
    private CityDialog<CityBean> showCities(String province, String city) {
        List<CityBean> provinces = Arrays.asList(new CityBean("北京"), new CityBean("广东"));
        List<List<CityBean>> cities = Arrays.asList(
                Arrays.asList(new CityBean("北京")),
                Arrays.asList(new CityBean("广州"), new CityBean("深圳"), new CityBean("珠海")));
        CityDialog<CityBean> dialog = createDialog(provinces, cities);
        // The passed names carry a suffix the data names lack; the asserts on submit show the
        // preselection still finds them.
        dialog.show(activity.getSupportFragmentManager(), "city", province, city);
        // Idling runs the pending fragment transaction; before it the dialog has no view.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void submitReturnsPreselectedProvinceAndCity() {
        CityDialog<CityBean> dialog = showCities("广东省", "深圳市");

        dialog.getView().findViewById(R.id.vOk).performClick();

        assertEquals("广东", chosen.get(0).name);
        assertEquals("深圳", chosen.get(1).name);
        // Only two levels of data are given, so the third item is null.
        assertNull(chosen.get(2));
    }

    @Test
    public void turningTheProvinceWheelSwitchesTheCityList() {
        CityDialog<CityBean> dialog = showCities("广东省", "珠海市");
        View view = dialog.getView();
        WheelView cityWheel = view.findViewById(R.id.vOptions2);
        // 珠海 is the third city of 广东, so the preselected index is 2.
        assertEquals(2, cityWheel.getCurrentItem());

        ((WheelView) view.findViewById(R.id.vOptions1)).setCurrentItem(0);
        // Turning the province wheel to 北京 swaps in its one-city list; the submit then yields 北京
        // as the city, so the old index 2 was not kept.
        assertEquals(1, cityWheel.getItemsCount());
        view.findViewById(R.id.vOk).performClick();

        assertEquals("北京", chosen.get(0).name);
        assertEquals("北京", chosen.get(1).name);
    }

    @Test
    public void provinceWithoutCitiesSubmitsNoCity() {
        List<CityBean> provinces = Arrays.asList(new CityBean("北京"), new CityBean("澳门"));
        List<List<CityBean>> cities = Arrays.asList(
                Arrays.asList(new CityBean("北京")), new ArrayList<CityBean>());
        CityDialog<CityBean> dialog = createDialog(provinces, cities);
        // A null city preselects nothing on the second wheel.
        dialog.show(activity.getSupportFragmentManager(), "city", "澳门", null);
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getView().findViewById(R.id.vOk).performClick();

        assertEquals("澳门", chosen.get(0).name);
        // The empty city list for 澳门 leaves the city slot null rather than failing.
        assertNull(chosen.get(1));
    }

    @Test
    public void noProvincesReportsNoDataInsteadOfShowing() {
        // The city list can be null here because no province is ever shown.
        CityDialog<CityBean> dialog = createDialog(new ArrayList<CityBean>(), null);

        dialog.show(activity.getSupportFragmentManager(), "city", null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(noData);
        // Not added means show returned without attaching the fragment at all.
        assertFalse(dialog.isAdded());
    }
}
