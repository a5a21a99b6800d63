package kd.mpscmm.msplan.business.custom.ext;

/**
 * Extension point deciding whether the plan order's BOM and unfold date are mandatory.
 */
public interface IIsCheckBomAndMaterialMustInput {

    /**
     * Returns whether the BOM and the unfold BOM date must be entered.
     */
    Boolean isCheckBomMustInput();
}
