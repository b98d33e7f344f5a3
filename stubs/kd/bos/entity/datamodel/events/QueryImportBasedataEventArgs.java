// Stand-in for the platform's class: the basedata references of an import were looked up; a
// plug-in may add ids for the items that were not found.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Object source, Map<BasedataItem, List<Object>> searchResult) {
        super(source);
        this.searchResult = searchResult;
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
