/*
 * Constants of the asset drawback (资产退还) bill: the codes of its business status field
 * (fbizstatus), as stored in t_fa_assetdrawback.
 */
package kd.fi.fa.business.constants;

public class FaAssetDrawback {

    /** 资产退还单业务状态 */
    public enum BizStatusEnum {
        /** 暂存 */
        TEMPORARY("A"),
        /** 已提交 */
        SUBMITTED("B");

        private final String value;

        BizStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
