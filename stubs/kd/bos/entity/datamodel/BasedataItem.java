// Stand-in for the platform's class: one basedata reference an import looks up (entity, key, value).
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {
    private final String entityNumber;
    private final String searchKey;
    private final String searchValue;

    public BasedataItem(String entityNumber, String searchKey, String searchValue) {
        this.entityNumber = entityNumber;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getSearchValue() {
        return searchValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasedataItem && Objects.equals(entityNumber, ((BasedataItem) o).entityNumber)
                && Objects.equals(searchKey, ((BasedataItem) o).searchKey) && Objects.equals(searchValue, ((BasedataItem) o).searchValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, searchKey, searchValue);
    }
}
