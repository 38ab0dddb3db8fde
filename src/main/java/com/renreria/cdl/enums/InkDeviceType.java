/*
 * Lists the supported device types; each constant passes a display name, a brand label and a
 * permission string to the constructor, in that order, and keeps them in public fields.
 */
package com.renreria.cdl.enums;

/**
 * Representation of the type of an ink device, with its name, brand and permission.
 */
public enum InkDeviceType {
    MB_AUGMENTED_PAPER("Augmented Paper", "Mont Blanc", "CDL_OEM_MONTBLANC"),
    BAMBOO_SPARK("Bamboo Spark", "Renreria", "CDL_RENRERIA_HARDWARE"),
    BAMBOO_SLATE("Bamboo Slate", "Renreria", "CDL_RENRERIA_HARDWARE"),
    SKETCHPAD_PRO("Sketchpad Pro", "Renreria", "CDL_RENRERIA_HARDWARE"),
    INTUOS_PRO("Intuos Pro", "Renreria", "CDL_RENRERIA_HARDWARE"),
    PHU_111("PHU-111", "Renreria", "CDL_PHU_111");

    /**
     * A field, separate from Enum.name(): name() returns the constant identifier such as PHU_111,
     * while this field holds the display text such as "PHU-111".
     */
    public String name;
    public String brand;
    public String permission;

    InkDeviceType(String name, String brand, String permission) {
        this.name = name;
        this.brand = brand;
        this.permission = permission;
    }
}
