// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * An operation of a form, with its option variables.
 */
public class FormOperate {
    private final String operateKey;
    private final OperateOption option = new OperateOption();

    /** The operation of that key. */
    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation key. */
    public String getOperateKey() {
        return operateKey;
    }

    /** The option variables passed on with the operation. */
    public OperateOption getOption() {
        return option;
    }
}
