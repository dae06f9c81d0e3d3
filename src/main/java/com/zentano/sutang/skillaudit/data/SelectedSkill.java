/*
 * Holds one chosen skill's state, price and unit as plain integers.
 */
package com.zentano.sutang.skillaudit.data;

public class SelectedSkill {
    public int state;
    public int price;
    public int unit;
}
