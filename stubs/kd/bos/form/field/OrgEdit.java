// Stand-in for the platform's class: the editor of an org field, whose picker may list leaf orgs only.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean onlyDisplayOrgLeaves;

    public void setIsOnlyDisplayOrgLeaves(boolean onlyDisplayOrgLeaves) {
        this.onlyDisplayOrgLeaves = onlyDisplayOrgLeaves;
    }

    public boolean isOnlyDisplayOrgLeaves() {
        return onlyDisplayOrgLeaves;
    }
}
