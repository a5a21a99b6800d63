package kd.mpscmm.msplan.business.custom.ext;

/**
 * Default of the extension point: the BOM and the unfold BOM date are mandatory.
 */
public class IsCheckBomAndMaterialMustInputImpl implements IIsCheckBomAndMaterialMustInput {

    /**
     * Always true.
     */
    @Override
    public Boolean isCheckBomMustInput() {
        return Boolean.TRUE;
    }
}
