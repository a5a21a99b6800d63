package kd.mpscmm.common.enums;

/**
 * Material attribute codes of a material plan.
 */
public enum MaterialAttrEnum {

    /** Made in house. */
    FABRICATEDPART("10030"),
    /** Bought from a supplier. */
    PURCHASEDPART("10040"),
    /** Processed by an outside party. */
    EXTERNALPROCESSINPART("10050");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored code of the attribute.
     */
    public String getValue() {
        return value;
    }
}
