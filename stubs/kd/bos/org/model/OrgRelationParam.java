// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.org.model;

/** The question for an org relation lookup: org, view types and direction. */
public class OrgRelationParam {
    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    /** The org asked about. */
    public Long getOrgId() {
        return orgId;
    }

    /** Sets the org asked about. */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The view type on the from side. */
    public String getFromViewType() {
        return fromViewType;
    }

    /** Sets the view type on the from side. */
    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    /** The view type on the to side. */
    public String getToViewType() {
        return toViewType;
    }

    /** Sets the view type on the to side. */
    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    /** The direction: "toorg" or "fromorg". */
    public String getDirectViewType() {
        return directViewType;
    }

    /** Sets the direction: "toorg" or "fromorg". */
    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
